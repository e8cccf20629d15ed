// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    private static final Direction[] DIRECTIONS = Direction.values();

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int light, int overlay, ModelData data, RenderType type) {
        RandomSource random = RandomSource.create(42L);
        for (Direction side : DIRECTIONS) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random, data, type)) {
                put(pose, consumer, quad, red, green, blue, light, overlay);
            }
        }
        random.setSeed(42L);
        for (BakedQuad quad : model.getQuads(state, null, random, data, type)) {
            put(pose, consumer, quad, red, green, blue, light, overlay);
        }
    }

    /**
     * A block of a section being compiled, with flat light (no ambient occlusion) and no face culled: each quad of the
     * model for this render type, shaded by its face and lit from the block beside it, through putQuadData.
     */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
            VertexConsumer consumer, RandomSource random, long seed, int overlay, ModelData data, RenderType type) {
        for (int side = 0; side <= 6; side++) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side == 6 ? null : DIRECTIONS[side], random, data, type)) {
                int light = LevelRenderer.getLightColor(level, side == 6 ? pos : pos.relative(DIRECTIONS[side]));
                float shade = level.getShade(quad.getDirection(), quad.isShade());
                putQuadData(level, state, pos, consumer, pose.last(), quad, shade, shade, shade, shade, light, light, light,
                        light, overlay);
            }
        }
    }

    private void putQuadData(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
            PoseStack.Pose pose, BakedQuad quad, float brightness0, float brightness1, float brightness2, float brightness3,
            int light0, int light1, int light2, int light3, int overlay) {
        int tint = quad.isTinted() ? Minecraft.getInstance().getBlockColors().getColor(state, level, pos, quad.getTintIndex()) : -1;
        consumer.putBulkData(pose, quad, new float[] {brightness0, brightness1, brightness2, brightness3},
                (tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F, (tint & 255) / 255.0F, 1.0F,
                new int[] {light0, light1, light2, light3}, overlay, true);
    }

    private static void put(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, float red, float green,
            float blue, int light, int overlay) {
        // A tinted quad takes the given channels as they are, unlike the game, which clamps each
        // one to 0..1 first.
        float r = quad.isTinted() ? red : 1.0F;
        float g = quad.isTinted() ? green : 1.0F;
        float b = quad.isTinted() ? blue : 1.0F;
        consumer.putBulkData(pose, quad, r, g, b, 1.0F, light, overlay);
    }
}
