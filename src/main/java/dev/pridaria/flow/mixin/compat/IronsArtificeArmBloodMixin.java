/*
 * Wraps Irons Artifice's first-person hand render so a ModelBloodPass can draw blood on the arm.
 * The pass is built against the local player's entity renderer, with the pose stack moved by
 * IronsArtificeArms.frame only while the pass is created. The original render then runs through
 * the pass, and finish is called.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.IronsArtificeArms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Blood on the first-person arm drawn by Irons Artifice's gun renderer. */
@Pseudo
@Mixin(targets = "io.redspace.irons_artifice.client.gun.GunInHandRenderer", remap = false)
public abstract class IronsArtificeArmBloodMixin {

    @WrapMethod(method = "renderFirstPersonHand(Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;I)V",
            require = 0)
    private void bloodmarks$arm(MultiBufferSource buffers, RenderType type, ModelPart part, PoseStack pose, int light,
            Operation<Void> original) {
        // If the caller already passed in a ModelBloodPass, its native buffers are used instead,
        // so the new pass wraps the game's buffers rather than the outer pass.
        MultiBufferSource game = buffers instanceof ModelBloodPass gun ? gun.nativeBuffers() : buffers;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = player == null ? null : (EntityRenderer<Entity>) minecraft
                .getEntityRenderDispatcher().<Entity>getRenderer(player);
        ModelBloodPass pass = null;
        if (renderer != null) {
            // A part with a right_sleeve child is treated as the right arm.
            boolean right = part.hasChild("right_sleeve");
            pose.pushPose();
            try {
                // The push and pop confine the frame transform to building the pass, so the
                // original render below sees the pose unchanged.
                IronsArtificeArms.frame(pose, right);
                pass = ModelBloodPass.begin(player, renderer, game, light, pose.last());
                if (pass != null) {
                    pass.meshArmFrame(pose.last().pose(), 180f, right);
                }
            } catch (RuntimeException broken) {
                if (pass != null) pass.release();
                throw broken;
            } finally {
                pose.popPose();
            }
        }
        // With no player, no renderer or a null pass, the hand is drawn straight into the game
        // buffers.
        if (pass == null) {
            original.call(game, type, part, pose, light);
            return;
        }
        try {
            original.call(pass, type, part, pose, light);
            pass.finish();
        } finally {
            pass.release();
        }
    }
}
