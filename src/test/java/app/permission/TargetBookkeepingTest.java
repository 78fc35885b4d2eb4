/*
 * Checks the watch-target bookkeeping of PermissionRequests: removing a document from a target,
 * the active-target checks and target reset. Every test starts with target 1 having a TargetData
 * and one remote key, rooms/a, while rooms/b is held only locally. mappings and pending are read
 * back as maps keyed by document.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import changes.ChangeType;

import model.DatabaseRef;
import model.Document;
import model.DocumentKey;

import targets.TargetData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TargetBookkeepingTest {

    private final DocumentKey remoteKey = new DocumentKey("rooms/a");
    private final DocumentKey localKey = new DocumentKey("rooms/b");
    private final TargetData data = new TargetData();
    private final TargetMetadataSource source = new TargetMetadataSource();
    private final PermissionRequests requests = new PermissionRequests(new DatabaseRef(), source);

    {
        source.targetData.put(1, data);
        source.keyIndex.getRemoteKeys(1).keys.add(remoteKey);
    }

    @Test
    public void removingARemoteDocumentIsRecorded() {
        Document document = new Document();

        // A new DocumentKey with the same path matches remoteKey because the record compares by
        // value.
        requests.removeDocumentFromTarget(1, new DocumentKey("rooms/a"), document);

        TargetState state = requests.getOrCreateTargetState(1);
        // Repeated calls return the same state object, so changes made through one call are seen
        // by later ones.
        assertSame(state, requests.getOrCreateTargetState(1));
        assertTrue(state.hasChanges);
        assertEquals(Map.of(remoteKey, ChangeType.REMOVED), state.documentChanges);
        assertEquals(Set.of(1), ((HashMap) requests.mappings).get(remoteKey));
        assertSame(document, ((HashMap) requests.pending).get(remoteKey));
    }

    @Test
    public void targetsAwaitingResponsesOrWithoutDataAreInactive() {
        assertTrue(requests.isActiveTarget(1));
        assertSame(data, requests.getActiveTargetData(1));
        assertNull(requests.getActiveTargetData(2));

        // One outstanding response makes target 1 inactive and hides its data.
        requests.getOrCreateTargetState(1).outstandingResponses = 1;
        assertFalse(requests.isActiveTarget(1));
        assertNull(requests.getActiveTargetData(1));

        // Removal on an inactive target records no change and no mapping.
        requests.removeDocumentFromTarget(1, remoteKey, new Document());
        assertTrue(requests.getOrCreateTargetState(1).documentChanges.isEmpty());
        assertTrue(((HashMap) requests.mappings).isEmpty());
    }

    @Test
    public void aKeyNotHeldRemotelyDropsItsChangeAndANullDocumentStoresNothing() {
        requests.getOrCreateTargetState(1).documentChanges.put(localKey, ChangeType.REMOVED);

        // rooms/b is not a remote key, so its earlier change is dropped, yet the key is still
        // mapped to target 1; the null document adds nothing to pending.
        requests.removeDocumentFromTarget(1, localKey, null);

        assertTrue(requests.getOrCreateTargetState(1).documentChanges.isEmpty());
        assertEquals(Set.of(1), ((HashMap) requests.mappings).get(localKey));
        assertTrue(((HashMap) requests.pending).isEmpty());
    }

    @Test
    public void resetMarksEveryRemoteKeyRemovedOnAFreshState() {
        TargetState old = requests.getOrCreateTargetState(1);
        old.documentChanges.put(localKey, ChangeType.REMOVED);

        // Reset installs a fresh state whose changes mark every remote key REMOVED; the old state
        // keeps its one entry, so reset replaces the state rather than clearing it.
        requests.resetTarget(1);

        TargetState state = requests.getOrCreateTargetState(1);
        assertEquals(Map.of(remoteKey, ChangeType.REMOVED), state.documentChanges);
        assertEquals(1, old.documentChanges.size());
    }

    @Test
    public void resetNeedsAnActiveState() {
        // Reset throws both before any state exists and with two responses outstanding; the second
        // case carries the message checked below.
        assertThrows(IllegalStateException.class, () -> requests.resetTarget(1));
        requests.getOrCreateTargetState(1).outstandingResponses = 2;
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> requests.resetTarget(1));
        assertEquals("Should only reset active targets", e.getMessage());
    }
}
