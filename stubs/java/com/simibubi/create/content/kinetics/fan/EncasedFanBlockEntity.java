// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A running fan: its air current blows along its facing each tick. */
public class EncasedFanBlockEntity extends BlockEntity {
    public final AirCurrent airCurrent;

    public EncasedFanBlockEntity(BlockPos pos, BlockState state, Direction facing) {
        super(null, pos, state);
        this.airCurrent = new AirCurrent(this, facing);
    }

    public void tick() {
        airCurrent.tick();
    }
}
