// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A belt segment, moving what lies on it along its facing at the speed of its shaft. */
public class BeltBlockEntity extends BlockEntity {
    private final Direction facing;
    private final float speed;

    public BeltBlockEntity(BlockPos pos, BlockState state, Direction facing, float speed) {
        super(null, pos, state);
        this.facing = facing;
        this.speed = speed;
    }

    /** Blocks per tick. */
    public float getBeltMovementSpeed() {
        return speed;
    }

    public Direction getMovementFacing() {
        return facing;
    }
}
