// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    private int ticks;
    private RenderTarget translucentTarget;
    private final Set<Long> dirtySections = new HashSet<>();

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public RenderTarget getTranslucentTarget() {
        return translucentTarget;
    }

    public void setSectionDirty(int x, int y, int z) {
        dirtySections.add(((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL);
    }
}
