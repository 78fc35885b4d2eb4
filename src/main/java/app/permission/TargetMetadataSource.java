/*
 * Holds, for each target id, the target's data and a set of the document keys held remotely, which
 * callers fill through getRemoteKeys and read back through a KeyIterator.
 */
package app.permission;

import collections.KeyIterator;

import model.DocumentKey;

import targets.TargetData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * What the caller knows of its watch targets: the data of each target and the document keys
 * each target holds remotely.
 */
public final class TargetMetadataSource {

    public final HashMap<Integer, TargetData> targetData = new HashMap<>();
    public final KeyIndex keyIndex = new KeyIndex();

    /**
     * The remote keys per target id; a target is given an empty set on first use.
     */
    public static final class KeyIndex {

        private final HashMap<Integer, RemoteKeys> remoteKeys = new HashMap<>();

        public RemoteKeys getRemoteKeys(int targetId) {
            // computeIfAbsent returns the same RemoteKeys for an id on every call, so keys added
            // through one call are seen by later ones.
            return remoteKeys.computeIfAbsent(targetId, id -> new RemoteKeys());
        }
    }

    public static final class RemoteKeys {

        public final Set<DocumentKey> keys = new HashSet<>();

        public KeyIterator iterator() {
            return new KeyIterator(keys.iterator());
        }
    }
}
