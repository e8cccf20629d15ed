package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.registry.ModSounds;
import dev.pridaria.flow.util.BloodSoundRules;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The sounds for a blob that has just landed, with volume and pitch drawn at random on
 * every hit.
 */
public final class BloodDripSounds {

    /** Shared limit on how many landing sounds play. */
    private static final BloodSoundRules.DripBudget BUDGET = new BloodSoundRules.DripBudget();

    private BloodDripSounds() {
    }

    /**
     * A blob has landed at a position. {@code water} picks the water drip sound.
     */
    public static void landed(ClientLevel level, double x, double y, double z, boolean water) {
        landed(level, x, y, z, water, false);
    }

    /**
     * {@code burst} = the landing is a spatter: off water it plays the louder spatter sound.
     */
    public static void landed(ClientLevel level, double x, double y, double z, boolean water, boolean burst) {
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIP_SOUNDS)) {
            return;
        }
        // A refused take plays nothing at all, so the budget caps sounds before any volume or
        // pitch is drawn.
        if (!BUDGET.take(level.getGameTime(), level.random.nextFloat())) {
            return;
        }
        // In water even a burst plays the water drip.
        boolean spatter = burst && !water;
        // Spatter volume ranges from 0.22 to 0.36 and pitch from 0.85 to 1.15. A plain drip ranges
        // from 0.15 to 0.30 in volume and 0.8 to 1.05 in pitch.
        float volume = spatter ? 0.22F + level.random.nextFloat() * 0.14F
                : 0.15F + level.random.nextFloat() * 0.15F;
        float pitch = spatter ? 0.85F + level.random.nextFloat() * 0.3F
                : 0.8F + level.random.nextFloat() * 0.25F;
        // Water is checked first: in water neither the spatter nor the plain drip sound is picked.
        DeferredHolder<SoundEvent, SoundEvent> sound = water ? ModSounds.BLOOD_DRIP_WATER
                : spatter ? ModSounds.BLOOD_SPATTER : ModSounds.BLOOD_DRIP;
        // Played on this client only, with no distance delay.
        level.playLocalSound(x, y, z, sound.get(), SoundSource.BLOCKS, volume, pitch, false);
    }
}
