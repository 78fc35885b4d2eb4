/*
 * Mutable per-target record that callers read and write directly: a pending-response count, a
 * per-key change map and a changed flag.
 */
package app.permission;

import changes.ChangeType;

import model.DocumentKey;

import java.util.HashMap;

/**
 * The bookkeeping of one watch target: responses it still awaits and its document changes.
 */
public final class TargetState {

    public int outstandingResponses;
    public final HashMap<DocumentKey, ChangeType> documentChanges = new HashMap<>();
    public boolean hasChanges;
}
