// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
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

    private static void put(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, float red, float green,
            float blue, int light, int overlay) {
        float r = quad.isTinted() ? red : 1.0F;
        float g = quad.isTinted() ? green : 1.0F;
        float b = quad.isTinted() ? blue : 1.0F;
        consumer.putBulkData(pose, quad, r, g, b, 1.0F, light, overlay);
    }
}
