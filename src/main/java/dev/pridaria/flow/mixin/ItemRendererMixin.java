package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.HeldModelBuffers;
import dev.pridaria.flow.client.ItemDrawing;
import dev.pridaria.flow.client.ItemQuads;
import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.config.BloodMarksConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes item renders through a [ModelBloodPass] so blood marks are drawn with the item's quads. */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    /**
     * Wraps the item render in a blood pass. Nested renders of the same stack go through
     * [ItemDrawing]'s buffers and keep the model they were given; outer renders draw the pass's
     * item model instead.
     */
    @WrapMethod(method = "render(Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;II"
            + "Lnet/minecraft/client/resources/model/BakedModel;)V")
    private void bloodmarks$item(ItemStack stack, ItemDisplayContext transform, boolean leftHand,
                                 PoseStack matrixStack, MultiBufferSource buffer, int combinedLight,
                                 int combinedOverlay, BakedModel model, Operation<Void> original) {
        // A re-entrant render uses the redirected buffers; past the nesting limit it draws plainly.
        boolean again = ItemDrawing.again(stack);
        // The buffers are redirected before the depth check, so even the plain draw past the
        // nesting limit writes to ItemDrawing's buffers.
        if (again) {
            buffer = ItemDrawing.buffers(buffer);
            if (ItemDrawing.tooDeep()) {
                original.call(stack, transform, leftHand, matrixStack, buffer, combinedLight,
                        combinedOverlay, model);
                return;
            }
        }
        // GUI icons only get a pass when enabled in the config.
        ModelBloodPass rendered = transform == ItemDisplayContext.GUI
                && !BloodMarksConfig.get(BloodMarksConfig.BLOOD_ON_ITEM_ICONS)
                ? null
                : ModelBloodPass.beginItem(stack, buffer, combinedLight, true);
        // Around the whole body, so the held buffers are released even when no pass opens.
        MultiBufferSource held = HeldModelBuffers.drawing(stack);
        try {
            // This is null when GUI icons are disabled or beginItem opens no pass; the vanilla
            // draw then runs unchanged, and the outer finally still releases the held buffers.
            if (rendered == null) {
                original.call(stack, transform, leftHand, matrixStack, buffer, combinedLight,
                        combinedOverlay, model);
                return;
            }
            // Setup runs as begin, enter, itemView, and cleanup undoes it in reverse: leave,
            // release, end.
            int detailed = ItemQuads.begin(model);
            ItemDrawing.Drawing drawing = ItemDrawing.enter(stack, buffer, rendered);
            try {
                rendered.itemView(model, transform);
                // The pass itself is the buffer source here, so every vertex of the item goes
                // through it.
                original.call(stack, transform, leftHand, matrixStack, rendered, combinedLight,
                        combinedOverlay, again ? model : rendered.itemModel(model, stack));
                // This is reached only when the draw returns normally; on a throw the pass is
                // released without finishing.
                rendered.finish();
            } finally {
                ItemDrawing.leave(drawing);
                rendered.release();
                ItemQuads.end(detailed);
            }
        } finally {
            HeldModelBuffers.drawn(held);
        }
    }

    /**
     * Names the sprite and quad being written while a pass captures; both are cleared once the
     * quad's vertices are out.
     */
    @ModifyArg(method = "renderQuadList",
            at = @At(value = "INVOKE", remap = false, target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                    + "putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
                    + "Lnet/minecraft/client/renderer/block/model/BakedQuad;FFFFIIZ)V"),
            index = 1)
    private BakedQuad bloodmarks$sprite(BakedQuad quad) {
        // Names are set only while a pass captures, and the AFTER hook below clears them.
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(quad.getSprite());
            ItemQuads.name(quad.getDirection());
        }
        // The quad is returned unchanged; this hook only reads the argument.
        return quad;
    }

    /**
     * Clearing right after putBulkData keeps the names from carrying over to later quads.
     */
    @Inject(method = "renderQuadList",
            at = @At(value = "INVOKE", remap = false, target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                    + "putBulkData(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
                    + "Lnet/minecraft/client/renderer/block/model/BakedQuad;FFFFIIZ)V",
                    shift = At.Shift.AFTER))
    private void bloodmarks$spriteDone(CallbackInfo ci) {
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(null);
            ItemQuads.name(null);
        }
    }
}
