// Stand-in: a plain replacement for the Create class of this name, written from the mod's callers.
package com.simibubi.create.content.kinetics.belt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** A belt block, driven at a set speed (blocks per tick) along its facing. */
public class BeltBlock extends Block implements EntityBlock {
    private final Direction facing;
    private final float speed;

    public BeltBlock(Direction facing, float speed) {
        super(SoundType.WOOL, MapColor.STONE);
        this.facing = facing;
        this.speed = speed;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeltBlockEntity(pos, state, facing, speed);
    }
}
