// Stand-in: a plain replacement for the game interface net.minecraft.world.level.BlockAndTintGetter, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    int getBlockTint(BlockPos pos, ColorResolver resolver);
}
