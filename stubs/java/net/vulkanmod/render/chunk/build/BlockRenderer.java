// Stand-in: a plain replacement for the VulkanMod class of this name, written from the mod's callers.
package net.vulkanmod.render.chunk.build;

import java.util.Arrays;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.client.renderer.BiomeColors;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.vulkanmod.render.chunk.build.light.data.QuadLightData;
import net.vulkanmod.render.model.quad.ModelQuad;
import net.vulkanmod.render.model.quad.QuadView;
import net.vulkanmod.render.vertex.TerrainBufferBuilder;

/**
 * VulkanMod's meshing of blocks while a chunk section is built: each quad's light (full light here: no light
 * engine, no ambient occlusion) is worked out, then the quad is written with it. Water gets its top face, coloured by
 * the biome water colour.
 */
public class BlockRenderer {
    BlockPos blockPos;
    private final RandomSource random = RandomSource.create(42L);

    public void renderBlock(BlockState state, BlockPos pos, BakedModel model, TerrainBufferBuilder buffer) {
        blockPos = pos;
        for (int side = 0; side <= 6; side++) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side == 6 ? null : Direction.values()[side], random, ModelData.EMPTY, null)) {
                QuadLightData light = new QuadLightData();
                Arrays.fill(light.br, 1.0F);
                putQuadData(buffer, new ModelQuad(quad), light);
            }
        }
    }

    public void renderLiquid(BlockAndTintGetter level, BlockPos pos, TerrainBufferBuilder buffer) {
        int color = BiomeColors.getAverageWaterColor(level, pos);
        for (int i = 0; i < 4; i++) buffer.vertex(i & 1, 0.875F, i >> 1, (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F);
    }

    private void putQuadData(TerrainBufferBuilder bufferBuilder, QuadView quad, QuadLightData quadLightData) {
        for (int i = 0; i < 4; i++) {
            float shade = quadLightData.br[i];
            bufferBuilder.vertex(quad.getX(i), quad.getY(i), quad.getZ(i), shade, shade, shade);
        }
    }
}
