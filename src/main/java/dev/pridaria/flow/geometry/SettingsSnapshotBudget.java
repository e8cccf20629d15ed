/*
 * Totals the byte size of the settings sync packet from varint length prefixes, UTF-8 string
 * lengths and fixed-width fields for each part of a snapshot. Over-long strings or lists raise
 * IllegalArgumentException, and a total past the int range raises ArithmeticException from
 * Math.addExact. requireSyncFits checks the total against a 1 MiB limit.
 */
package dev.pridaria.flow.geometry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

/** Packet size accounting for a complete settings snapshot. */
public final class SettingsSnapshotBudget {
    public static final int MAX_SYNC_BYTES = 1_048_576;
    public static final int MAX_TEXT = 512;
    public static final int MAX_ENTITY_ID = 256;
    public static final int MAX_DEFAULTS = 16_384;

    private SettingsSnapshotBudget() {}

    /** Returns the encoded size of the settings sync payload. */
    public static int syncBytes(BloodSettings.Snapshot state) {
        Objects.requireNonNull(state);
        // The channel name is counted like any other string with a 32,767-character limit, then
        // the revision varint and two single bytes.
        int bytes = utf("bloodmarks:settings_sync", 32_767)
                + varBytes(state.revision()) + 1 + 1;
        bytes = Math.addExact(bytes, strings(state.colors()));
        bytes = Math.addExact(bytes, strings(state.nonBleeding()));
        bytes = Math.addExact(bytes, strings(state.modes()));
        bytes = Math.addExact(bytes, strings(state.textures()));
        // Checked before the count so its varint covers at most 16,384 entries.
        if (state.defaults().size() > MAX_DEFAULTS) {
            throw new IllegalArgumentException("Too many entity defaults");
        }
        bytes = Math.addExact(bytes, varBytes(state.defaults().size()));
        for (BloodSettings.EntityDefault value : state.defaults()) {
            // Each default costs its id string, a four-byte int and two single bytes.
            bytes = Math.addExact(bytes, utf(value.id(), MAX_ENTITY_ID) + Integer.BYTES + 1 + 1);
        }
        return bytes;
    }

    /** Throws when the snapshot's sync payload exceeds {@link #MAX_SYNC_BYTES}. */
    public static void requireSyncFits(BloodSettings.Snapshot state) {
        if (syncBytes(state) > MAX_SYNC_BYTES) {
            throw new IllegalArgumentException("Settings snapshot is too large to sync");
        }
    }

    private static int strings(List<String> values) {
        // Each list is capped at 4,096 entries.
        if (values.size() > 4096) throw new IllegalArgumentException("Too many settings rules");
        int bytes = varBytes(values.size());
        for (String value : values) bytes = Math.addExact(bytes, utf(value, MAX_TEXT));
        return bytes;
    }

    private static int utf(String value, int maxCharacters) {
        if (value.length() > maxCharacters) throw new IllegalArgumentException("Settings text is too long");
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        // Allows at most three UTF-8 bytes per character; a 512-character limit allows 1,536
        // bytes.
        if (length > maxCharacters * 3) {
            throw new IllegalArgumentException("Encoded settings text is too long");
        }
        return varBytes(length) + length;
    }

    /** Size of a value written as a variable-length integer, seven bits per byte. */
    private static int varBytes(long value) {
        int bytes = 1;
        // Counts 7-bit groups: 127 takes 1 byte, 128 takes 2, 16,384 takes 3; a negative value
        // takes 10 because >>> shifts in zeros.
        while ((value & ~0x7FL) != 0) {
            bytes++;
            value >>>= 7;
        }
        return bytes;
    }
}
