// Stand-in: a plain replacement for the game interface net.minecraft.world.level.BlockGetter, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default ModelData getModelData(BlockPos pos) {
        return ModelData.EMPTY;
    }

    /** Walks the blocks the segment crosses, in order, and answers the first block or fluid shape it meets. */
    default BlockHitResult clip(ClipContext context) {
        // This walks the exact segment, while the game first stretches both ends outward by 1e-7
        // of its length, so a point lying on a block boundary may be put in a different block
        // here.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (!from.equals(to)) {
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            double dz = to.z - from.z;
            int x = (int) Math.floor(from.x);
            int y = (int) Math.floor(from.y);
            int z = (int) Math.floor(from.z);
            int endX = (int) Math.floor(to.x);
            int endY = (int) Math.floor(to.y);
            int endZ = (int) Math.floor(to.z);
            int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
            int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
            int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
            double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
            double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
            double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
            double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1 - (from.x - x) : from.x - x);
            double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1 - (from.y - y) : from.y - y);
            double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1 - (from.z - z) : from.z - z);
            // The game has no step cap and keeps stepping until the next boundary on every axis
            // lies past the segment's end.
            int limit = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
            for (int i = 0; i <= limit; i++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = getBlockState(pos);
                FluidState fluid = getFluidState(pos);
                VoxelShape blockShape = context.getBlockShape(state, this, pos);
                BlockHitResult blockHit = blockShape.clip(from, to, pos);
                VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
                BlockHitResult fluidHit = fluidShape.clip(from, to, pos);
                if (blockHit != null || fluidHit != null) {
                    if (blockHit == null) {
                        return fluidHit;
                    }
                    if (fluidHit == null) {
                        return blockHit;
                    }
                    return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation())
                            ? blockHit : fluidHit;
                }
                if (nextX > 1 && nextY > 1 && nextZ > 1) {
                    break;
                }
                if (nextX < nextY && nextX < nextZ) {
                    x += stepX;
                    nextX += deltaX;
                } else if (nextY < nextZ) {
                    y += stepY;
                    nextY += deltaY;
                } else {
                    z += stepZ;
                    nextZ += deltaZ;
                }
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z),
                new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }
}
