// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.LayeredCauldronBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

    public LayeredCauldronBlock() {
        super(SoundType.METAL, MapColor.STONE, LEVEL);
    }

    public static void lowerFillLevel(BlockState state, Level level, BlockPos pos) {
        int left = state.getValue(LEVEL) - 1;
        BlockState next = left == 0 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LEVEL, left);
        // The game also fires a block-change game event after this write.
        level.setBlockAndUpdate(pos, next);
    }
}
