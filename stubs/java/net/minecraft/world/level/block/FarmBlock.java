// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.FarmBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

public class FarmBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmBlock() {
        super(SoundType.GRAVEL, MapColor.DIRT, MOISTURE);
    }
}
