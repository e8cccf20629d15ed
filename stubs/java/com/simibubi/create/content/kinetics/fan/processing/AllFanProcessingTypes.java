// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan.processing;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;

public final class AllFanProcessingTypes {
    /** Plain air. */
    public static final FanProcessingType NONE = (level, pos) -> false;
    /** Washing: the current has passed water. */
    public static final SplashingType SPLASHING = new SplashingType();

    private AllFanProcessingTypes() {
    }

    /** Washing: water turns the current to splashing. */
    public static class SplashingType implements FanProcessingType {
        @Override
        public boolean isValidAt(Level level, BlockPos pos) {
            return level.getFluidState(pos).is(FluidTags.WATER);
        }
    }
}
