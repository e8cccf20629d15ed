package dev.pridaria.flow.util;

import dev.pridaria.flow.geometry.SurfaceFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared water and rain checks for surfaces.
 */
public final class SurfaceWeather {
	private SurfaceWeather() {}

	/**
	 * Whether the block at the position is neither air nor holding water.
	 */
	public static boolean within(BlockGetter level, BlockPos front) {
		BlockState state = level.getBlockState(front);
		return !state.isAir() && !state.getFluidState().is(FluidTags.WATER);
	}

	/**
	 * Finds water touching a surface: in the front cell itself, or, for a solid front
	 * block, directly above it or one block further along a horizontal normal. Returns
	 * {@code null} when there is none.
	 */
	public static BlockPos water(BlockGetter level, BlockPos front, SurfaceFrame frame) {
		if (level.getFluidState(front).is(FluidTags.WATER)) return front;
		// Water is already ruled out, so only an air front ends the search here.
		if (!within(level, front)) return null;

		BlockPos above = front.above();
		if (level.getFluidState(above).is(FluidTags.WATER)) return above;
		// Above is already checked; normalAxis 1 leaves no horizontal step.
		if (frame.normalAxis == 1) return null;

		// One block along x for axis 0, otherwise z, in the direction of normalSign.
		BlockPos beyond = frame.normalAxis == 0
				? front.offset(frame.normalSign, 0, 0)
				: front.offset(0, 0, frame.normalSign);
		return level.getFluidState(beyond).is(FluidTags.WATER) ? beyond : null;
	}

	/**
	 * Whether rain falls at the position or, for a solid block, directly above it.
	 */
	public static boolean rainedOn(Level level, BlockPos front) {
		// && binds before ||, so the block above counts only for a solid front.
		return level.isRainingAt(front)
				|| within(level, front) && level.isRainingAt(front.above());
	}
}
