/*
 * Maps entity ids to bleeding modes from a settings snapshot, and lookups fall back to AUTO for
 * unlisted ids.
 */
package dev.pridaria.flow.geometry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class EntityModeIndex
{
    private final Map<String, BloodSettings.Mode> modes;

    public EntityModeIndex(BloodSettings.Snapshot snapshot)
    {
        Map<String, BloodSettings.Mode> values = new HashMap<>();
        // Non-bleeding ids are stored as given and set to OFF first, so a mode entry for the same
        // key replaces them.
        for (String id : snapshot.nonBleeding())
        {
            values.put(id, BloodSettings.Mode.OFF);
        }
        for (String entry : snapshot.modes())
        {
            try
            {
                // Entries without an equals sign are skipped, as are entries whose trimmed,
                // uppercased mode name is unknown or whose id throws.
                String[] parts = entry.split("=", 2);
                if (parts.length == 2)
                {
                    values.put(
                        BloodSettings.entityId(parts[0]),
                        BloodSettings.Mode.valueOf(parts[1].trim().toUpperCase(Locale.ROOT))
                    );
                }
            }
            catch (RuntimeException ignored)
            {
            }
        }
        this.modes = Map.copyOf(values);
    }

    public BloodSettings.Mode mode(String entityId)
    {
        return this.modes.getOrDefault(entityId, BloodSettings.Mode.AUTO);
    }
}
