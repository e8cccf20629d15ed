// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws held items and the bare arm in first person, posting a RenderHandEvent per hand before
 * drawing it.
 */
public class ItemInHandRenderer {
    /** Draws both hands' items in first person, then the batch; a hand whose RenderHandEvent is cancelled is not drawn. */
    public void renderHandsWithItems(float partialTicks, PoseStack pose, MultiBufferSource.BufferSource buffers,
            LocalPlayer player, int light) {
        float pitch = player.xRotO + (player.getXRot() - player.xRotO) * partialTicks;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTicks, stack)).isCanceled()) continue;
            // Swing and equip progress go in as zero and are unused, so none of the game's swing,
            // equip or view-bob movement is applied.
            renderArmWithItem(player, partialTicks, pitch, hand, 0.0F, stack, 0.0F, pose, buffers, light);
        }
        buffers.endBatch();
    }

    /** The hand's item in its first-person place, or the bare arm for an empty main hand. */
    private void renderArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
            float swingProgress, ItemStack stack, float equippedProgress, PoseStack pose, MultiBufferSource buffers,
            int light) {
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()) renderPlayerArm(pose, buffers, light, player, right);
            return;
        }
        pose.pushPose();
        renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, buffers, light);
        pose.popPose();
    }

    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            boolean right) {
        pose.pushPose();
        // A fixed offset; the game moves the arm with swing and equip progress.
        pose.translate(right ? 0.64F : -0.64F, -0.6F, -0.72F);
        PlayerRenderer renderer = (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        if (right) renderer.renderRightHand(pose, buffers, light, player);
        else renderer.renderLeftHand(pose, buffers, light, player);
        pose.popPose();
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        items.render(stack, context, leftHand, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                items.getModel(stack, entity.level(), entity, entity.getId() + context.ordinal()));
    }
}
