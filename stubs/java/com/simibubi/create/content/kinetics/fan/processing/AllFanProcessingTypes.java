// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan.processing;

import net.minecraft.tags.FluidTags;

public final class AllFanProcessingTypes {
    /** Plain air. */
    public static final FanProcessingType NONE = (level, pos) -> false;
    /** Washing: the current has passed water. */
    public static final FanProcessingType SPLASHING = (level, pos) -> level.getFluidState(pos).is(FluidTags.WATER);

    private AllFanProcessingTypes() {
    }
}
