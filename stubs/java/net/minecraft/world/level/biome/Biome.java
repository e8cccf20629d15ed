// Stand-in: a plain replacement for the game class net.minecraft.world.level.biome.Biome, written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public int getWaterColor() {
        // Fixed for every biome; the game reads each biome's own water colour.
        return 0x3F76E4;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    /** Colder with height above y 80. */
    public boolean coldEnoughToSnow(BlockPos pos) {
        return baseTemperature - Math.max(0, pos.getY() - 80) * 0.05F / 40.0F < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) {
            return Precipitation.NONE;
        }
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
