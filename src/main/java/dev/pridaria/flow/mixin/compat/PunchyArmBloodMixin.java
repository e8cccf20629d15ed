/*
 * Wraps Punchy's bare-arm render in a ModelBloodPass built for the player's entity renderer. The
 * arm frame is taken from the current pose before the draw. The buffer source handed to Punchy
 * comes from PunchyArms.skinOnly, which is given the pass, the original buffers and the skin
 * texture. A null player, a missing renderer or a null pass leaves the render unchanged.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.PunchyArms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Punchy's first-person bare arm; only the skin passes through Flow. */
@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
public abstract class PunchyArmBloodMixin {

    @WrapMethod(method = "renderArm", require = 0)
    private static void bloodmarks$arm(PlayerModel model, AbstractClientPlayer player, HumanoidArm arm, PoseStack pose,
            MultiBufferSource buffers, int light, ResourceLocation texture, boolean slim, float partial,
            Operation<Void> original) {
        // The unchecked cast lets begin accept the player's renderer as a renderer of any entity.
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = player == null ? null : (EntityRenderer<Entity>) Minecraft.getInstance()
                .getEntityRenderDispatcher().<Entity>getRenderer(player);
        ModelBloodPass pass = renderer == null ? null
                : ModelBloodPass.begin(player, renderer, buffers, light, pose.last());
        if (pass == null) {
            original.call(model, player, arm, pose, buffers, light, texture, slim, partial);
            return;
        }

        try {
            // meshArmFrame sits inside try, so the pass is released even if setting the frame
            // throws.
            pass.meshArmFrame(pose.last().pose(), 180f, arm == HumanoidArm.RIGHT);
            original.call(model, player, arm, pose, PunchyArms.skinOnly(pass, buffers, texture), light, texture, slim, partial);
            pass.finish();
        } finally {
            // release runs on every exit; finish runs only when the render returns normally.
            pass.release();
        }
    }
}
