// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.PointedDripstoneBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** A hanging dripstone; every stand-in dripstone block is a downward tip. */
public class PointedDripstoneBlock extends Block {
    public PointedDripstoneBlock() {
        super(SoundType.STONE, MapColor.DIRT);
    }

    public static boolean canDrip(BlockState state) {
        return state.getBlock() instanceof PointedDripstoneBlock && state.getFluidState().isEmpty();
    }

    /** The source fluid resting on the block the dripstone hangs from, or EMPTY. */
    public static Fluid getCauldronFillFluidType(ServerLevel level, BlockPos pos) {
        BlockPos at = pos;
        for (int i = 0; i < 11 && level.getBlockState(at).getBlock() instanceof PointedDripstoneBlock; i++) {
            at = at.above();
        }
        FluidState fluid = level.getFluidState(at.above());
        return fluid.isSource() ? fluid.getType() : Fluids.EMPTY;
    }
}
