/*
 * Wraps first-person hand rendering so a ModelBloodPass can work on the arm. If begin returns
 * null, the hand renders unchanged. Otherwise the arm frame is meshed first, the original renders
 * into the pass, which acts as its buffer source, and then the pass is finished and released.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PlayerRenderer.class)
public abstract class PlayerHandBloodMixin {
    @WrapMethod(method = "renderHand")
    private void bloodmarks$hand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, Operation<Void> original) {
        ModelBloodPass pass = ModelBloodPass.begin(player, (EntityRenderer) (Object) this, buffers, light, poseStack.last());
        if (pass == null) {
            original.call(poseStack, buffers, light, player, arm, sleeve);
            return;
        }
        try {
            // The arm counts as the right arm only when it is the same ModelPart instance as the
            // player model's rightArm. The current pose matrix is passed along with 180f.
            pass.meshArmFrame(poseStack.last().pose(), 180f, arm == ((PlayerModel) ((PlayerRenderer) (Object) this).getModel()).rightArm);
            // The pass takes the place of the caller's buffer source here, so the vanilla draw
            // goes through it.
            original.call(poseStack, pass, light, player, arm, sleeve);
            pass.finish();
        } finally {
            // release runs even when drawing throws, but finish is skipped in that case.
            pass.release();
        }
    }
}
