/*
 * Hands first-person rendering of each hand to the pour and cauldron-wash poses before vanilla
 * draws it. If either pose reports that it drew the arm, vanilla rendering for that hand is
 * cancelled.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.CauldronWashPose;
import dev.pridaria.flow.client.WaterPourPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class WaterPourFirstPersonMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$pour(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
                                 float attack, ItemStack stack, float invert, PoseStack poseStack,
                                 MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The || short-circuits, so the cauldron pose is tried only when the pour pose declines,
        // and at most one of them draws a given hand per call.
        if (WaterPourPose.firstPerson((ItemInHandRenderer) (Object) this, player, partialTicks, hand, stack, poseStack, buffers, light)
                || CauldronWashPose.firstPerson((ItemInHandRenderer) (Object) this, player, partialTicks, hand, stack, poseStack, buffers, light)) {
            ci.cancel();
        }
    }
}
