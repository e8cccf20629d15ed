// Stand-in: a plain replacement for the game class net.minecraft.world.level.material.FluidState, written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Type, amount and source flag are held as fixed values, and height follows the game's rule of
 * amount / 9.
 */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** A full block when the same fluid lies above, otherwise amount / 9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return 0.0F;
        }
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : amount / 9.0F;
    }

    /** Downhill along the height differences to the four sides; zero where all sides are level. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return Vec3.ZERO;
        }
        float own = getHeight(level, pos);
        double x = 0.0;
        double z = 0.0;
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos next = pos.relative(side);
            FluidState beside = level.getFluidState(next);
            float drop;
            if (beside.getType().isSame(type)) {
                drop = own - beside.getHeight(level, next);
            } else if (beside.isEmpty() && !level.getBlockState(next).blocksMotion()) {
                drop = own;
            } else {
                continue;
            }
            x += side.getStepX() * drop;
            z += side.getStepZ() * drop;
        }
        return new Vec3(x, 0.0, z).normalize();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        float height = getHeight(level, pos);
        return height <= 0.0F ? Shapes.empty() : Shapes.box(0, 0, 0, 1, height, 1);
    }
}
