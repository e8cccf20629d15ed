/*
 * Wraps Punchy's arm armor render in a sleeve pass from PunchyArms.sleeve, built for the right or
 * left arm. The render draws into that pass, and finish is called after it. A null player or a
 * null pass leaves the call untouched.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.PunchyArms;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Renders Punchy's arm armor through a sleeve pass; the bare arm goes through {@link PunchyArmBloodMixin}. */
@Pseudo
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
public abstract class PunchyArmArmorBloodMixin {

    @WrapMethod(method = "renderArmArmor", require = 0)
    private static void bloodmarks$armArmor(PlayerModel model, AbstractClientPlayer player, HumanoidArm arm,
            PoseStack pose, MultiBufferSource buffers, int light, boolean slim, float partial, Operation<Void> original) {
        // The right flag is true only for HumanoidArm.RIGHT; every other arm value builds a left
        // sleeve.
        ModelBloodPass pass = player == null ? null : PunchyArms.sleeve(player, arm == HumanoidArm.RIGHT, buffers, light);
        if (pass == null) {
            original.call(model, player, arm, pose, buffers, light, slim, partial);
            return;
        }
        try {
            original.call(model, player, arm, pose, pass, light, slim, partial);
            pass.finish();
        } finally {
            pass.release();
        }
    }
}
