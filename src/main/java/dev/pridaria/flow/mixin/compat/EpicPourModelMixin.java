/*
 * Wraps the Armature.setPose call inside Epic Fight's setArmaturePose so the pose can be rewritten
 * before it reaches the armature. For a humanoid armature with a known living entity, the pose
 * goes first through EpicPourPose and then EpicWashPose. Other armatures keep Epic Fight's pose.
 * require = 1 makes the mixin fail to apply if setPose is not found there.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.compat.epic.EpicPourPose;
import dev.pridaria.flow.compat.epic.EpicWashPose;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Applies the pour and wash poses to Epic Fight's humanoid armature before the pose is set. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer", remap = false)
public abstract class EpicPourModelMixin {

    @WrapOperation(
            method = "setArmaturePose(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/model/Armature;F)V",
            require = 1,
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/api/model/Armature;setPose(Lyesman/epicfight/api/animation/Pose;)V"))
    private void bloodmarks$pour(Armature target, Pose pose, Operation<Void> original,
            LivingEntityPatch<?> patch, Armature armature, float partial) {
        // The wrapped method's own arguments are captured after the Operation, which gives access
        // to the entity patch and the armature.
        LivingEntity living = (LivingEntity) patch.getOriginal();
        if (armature instanceof HumanoidArmature && living != null) {
            // Order matters: the wash pose is applied to the pour result, so it sees any changes
            // pour made.
            pose = EpicPourPose.thirdPerson(pose, living, partial);
            pose = EpicWashPose.thirdPerson(pose, living, partial);
        }
        original.call(target, pose);
    }
}
