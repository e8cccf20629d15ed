// Stand-in: a plain replacement for the Sodium class of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Sodium's meshing of water while a chunk section is built: its top face, coloured by the biome water colour. */
public class DefaultFluidRenderer {
    /** The colour (RGB) of each vertex written. */
    public final List<Integer> colors = new ArrayList<>();

    public void render(BlockAndTintGetter level, BlockPos pos) {
        int color = BiomeColors.getAverageWaterColor(level, pos);
        for (int i = 0; i < 4; i++) colors.add(color & 0xFFFFFF);
    }
}
