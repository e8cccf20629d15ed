/*
 * Keeps the latest settings snapshot and its mode index in one immutable record, swapped through a
 * volatile field. Readers therefore never pair a snapshot with an index built from another one,
 * and disconnecting replaces everything with an empty state.
 */
package dev.pridaria.flow.geometry;

import java.util.List;

/** Holds settings and the mode map derived from them under one atomic instance. */
public final class ClientSettingsState {
    private record State(
            BloodSettings.Snapshot snapshot, EntityModeIndex modes, boolean received, boolean disconnected) {}

    private volatile State state = empty(false);

    private static State empty(boolean disconnected) {
        BloodSettings.Snapshot value = BloodSettings.Snapshot.empty();
        return new State(value, new EntityModeIndex(value), false, disconnected);
    }

    public BloodSettings.Snapshot snapshot() {
        return state.snapshot();
    }

    public BloodSettings.Mode mode(String id) {
        return state.modes().mode(id);
    }

    public List<String> textureRules() {
        // Reads the field once so the flags and the snapshot agree. Null means nothing has arrived
        // yet while connected, and an empty list means disconnected.
        State current = state;
        return current.received()
                ? current.snapshot().textures()
                : current.disconnected() ? List.of() : null;
    }

    public boolean accept(BloodSettings.Snapshot next) {
        State before = state;
        // Once settings have been received, older revisions are rejected, but an equal revision is
        // still taken.
        if (before.received() && next.revision() < before.snapshot().revision())
            return false;
        // The result is true when texture rules arrive for the first time or change.
        boolean refresh = !before.received()
                || !next.textures().equals(before.snapshot().textures());
        // The mode index is rebuilt only when the modes or non-bleeding lists differ; otherwise
        // the existing one is reused.
        EntityModeIndex modes = next.modes().equals(before.snapshot().modes())
                        && next.nonBleeding().equals(before.snapshot().nonBleeding())
                ? before.modes()
                : new EntityModeIndex(next);
        state = new State(next, modes, true, false);
        return refresh;
    }

    public void disconnected() {
        state = empty(true);
    }
}
