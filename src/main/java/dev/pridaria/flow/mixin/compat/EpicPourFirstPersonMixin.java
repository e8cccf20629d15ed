/*
 * Pseudo mixin into Epic Fight's first-person renderer, with remap off so the target's names are
 * used as they stand. Whenever render asks the armature for its pose matrices, the pose is passed
 * through EpicPourPose and then EpicWashPose, for the local player at this partial tick, before
 * the matrices are built.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.compat.epic.EpicPourPose;
import dev.pridaria.flow.compat.epic.EpicWashPose;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/** Applies the pour and wash poses to Epic Fight's first-person arms, as EpicPourModelMixin does in third person. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.FirstPersonRenderer", remap = false)
public abstract class EpicPourFirstPersonMixin {

    /** Both pose reads in render (the body's and the held items') take the posed arms. */
    @WrapOperation(
            method = "render(Lnet/minecraft/client/player/LocalPlayer;Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V",
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/api/model/Armature;getPoseAsTransformMatrix(Lyesman/epicfight/api/animation/Pose;Z)[Lyesman/epicfight/api/utils/math/OpenMatrix4f;"))
    private OpenMatrix4f[] bloodmarks$pour(Armature target, Pose pose, boolean origin, Operation<OpenMatrix4f[]> original,
            LocalPlayer entity, LocalPlayerPatch patch, LivingEntityRenderer<?, ?> renderer, MultiBufferSource buffers,
            PoseStack stack, int light, float partial) {
        // Pour first, then the wash over the poured pose.
        pose = EpicPourPose.firstPerson(pose, entity, partial);
        // Both helpers get the same player and partial tick, so one frame time drives the pour and
        // the wash alike.
        pose = EpicWashPose.firstPerson(pose, entity, partial);
        // Only the pose argument is replaced; the armature and the origin flag go through as
        // given, and the returned matrices are whatever the armature builds from the posed arms.
        return original.call(target, pose, origin);
    }
}
