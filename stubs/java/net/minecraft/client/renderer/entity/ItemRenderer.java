// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // The level, entity and seed are ignored and no item overrides are applied, unlike the
        // game, which resolves the model's overrides for the stack, such as a bow's pull state.
        return modelManager.getModel(new ModelResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()), "inventory"));
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        render(stack, context, false, pose, buffers, light, overlay, getModel(stack, level, null, seed));
    }

    /** Draws the model's quads, in the item's display transform, into the item sheet's buffer. */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model = model.applyTransform(context, pose, leftHand);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // A custom-renderer model draws nothing here, and every pass goes to one translucent
        // block-atlas buffer with no glint, unlike the game, which picks the render type per pass
        // and adds enchantment glint.
        if (!model.isCustomRenderer()) {
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                renderModelLists(pass, stack, light, overlay, pose,
                        buffers.getBuffer(RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)));
            }
        }
        pose.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            VertexConsumer buffer) {
        RandomSource random = RandomSource.create();
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(pose, buffer, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuadList(pose, buffer, model.getQuads(null, null, random), stack, light, overlay);
    }

    /** Writes each quad in white (the game tints tinted quads with the item's colours), keeping the quad's own colour. */
    public void renderQuadList(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack, int light,
            int overlay) {
        PoseStack.Pose last = pose.last();
        for (BakedQuad quad : quads) {
            buffer.putBulkData(last, quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay, true);
        }
    }
}
