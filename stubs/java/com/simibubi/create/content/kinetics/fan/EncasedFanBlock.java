// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** An encased fan, blowing along its facing; its block entity ticks. */
public class EncasedFanBlock extends Block implements EntityBlock {
    private final Direction facing;

    public EncasedFanBlock(Direction facing) {
        super(SoundType.STONE, MapColor.STONE);
        this.facing = facing;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EncasedFanBlockEntity(pos, state, facing);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (ticking, pos, blockState, fan) -> ((EncasedFanBlockEntity) fan).tick();
    }
}
