// Stand-in: a plain replacement for the Create interface of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan.processing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** What a fan's current does to what it blows over, set by the blocks it passes. */
public interface FanProcessingType {
    /** Whether the blocks at this place turn the current to this type. */
    boolean isValidAt(Level level, BlockPos pos);
}
