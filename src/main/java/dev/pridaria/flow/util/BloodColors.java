/*
 * Resolves each living entity's blood colour and whether it may bleed, keyed by its entity-type
 * registry id. getColor checks a colour-override map that is parsed from config on first use. It
 * falls back to the profile's colour, or to DEFAULT_COLOR when there is no profile. canBleed
 * checks the world's per-id mode before the configured non-bleeding list. The override map is kept
 * until invalidateCache runs, so that call is needed after the override list changes.
 */
package dev.pridaria.flow.util;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.data.BloodTypeDefinition;
import dev.pridaria.flow.geometry.BloodSettings;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Resolves blood colour, bleeding rules and tuned entries. */
public final class BloodColors {
    private static final int DEFAULT_COLOR = 0xB2000A;
    /**
     * Null means the next getOverrides call rebuilds the map; it is read and written only inside
     * the synchronized methods.
     */
    private static volatile Map<ResourceLocation, Integer> cache;

    private BloodColors() {}

    /** Returns the colour for one living entity. */
    public static int getColor(LivingEntity entity, BloodTypeDefinition profile) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        Map<ResourceLocation, Integer> overrides = getOverrides();
        // An override wins even when the profile is null or disabled; for example,
        // "minecraft:cow=..." recolours cows whatever their profile says.
        return overrides.getOrDefault(id, profile == null ? DEFAULT_COLOR : profile.color());
    }

    /** Reports whether an entity can leave blood. */
    public static boolean canBleed(LivingEntity entity, BloodTypeDefinition profile) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        BloodSettings.Mode mode = WorldBloodSettings.mode(id.toString());
        // OFF refuses outright; ON skips the non-bleeding list but still needs an enabled profile.
        if (mode == BloodSettings.Mode.OFF) return false;
        if (mode == BloodSettings.Mode.ON) return profile != null && profile.enabled();
        // Entries must equal the full id string exactly, such as "minecraft:zombie"; they are not
        // trimmed.
        for (String entry : BloodMarksConfig.get(BloodMarksConfig.NON_BLEEDING_ENTITIES)) {
            if (entry.equals(id.toString())) return false;
        }
        return profile != null && profile.enabled();
    }

    private static synchronized Map<ResourceLocation, Integer> getOverrides() {
        if (cache == null) {
            Map<ResourceLocation, Integer> next = new HashMap<>();
            for (String entry : BloodMarksConfig.get(BloodMarksConfig.BLOOD_COLOR_OVERRIDES)) {
                // A limit of 2 keeps any later '=' in the colour part; an entry without '=' gives
                // one part and is skipped.
                String[] split = entry.split("=", 2);
                if (split.length != 2) continue;
                ResourceLocation id = ResourceLocation.tryParse(split[0].trim());
                if (id == null) continue;
                try {
                    int color = BloodSettings.parseHex(split[1]);
                    // Only 24-bit RGB values from 0 to 0xFFFFFF are kept.
                    if (color < 0 || color > 0xFFFFFF) continue;
                    // For a duplicated id, the later entry replaces the earlier one.
                    next.put(id, color);
                } catch (IllegalArgumentException ignored) {
                    // Malformed colours are skipped.
                }
            }
            // An immutable snapshot, so callers cannot alter the cached overrides.
            cache = Map.copyOf(next);
        }
        return cache;
    }

    /** Clears values derived from tuned entries. */
    public static synchronized void invalidateCache() {
        // The next getColor call parses the config list again.
        cache = null;
    }
}
