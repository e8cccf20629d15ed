/*
 * Mixin on the held-item layer. It lets the model move the pose stack to the hand as usual, then
 * hands that same stack to WaterPourPose, which can turn the item in that arm.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.WaterPourPose;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Turns the bucket in the pouring arm once the held-item layer has moved the pose to that hand. */
@Mixin(ItemInHandLayer.class)
public abstract class WaterPourHeldItemMixin {
    @WrapOperation(method = "renderArmWithItem",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/ArmedModel;"
                    + "translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void bloodmarks$bucket(ArmedModel model, HumanoidArm arm, PoseStack pose, Operation<Void> original,
                                   @Local(argsOnly = true) LivingEntity entity) {
        // The original translation runs first, so WaterPourPose.held works in the hand's space; in
        // the other order its turn would be applied before the move to the hand.
        original.call(model, arm, pose);
        // Only humanoid models reach the pour pose; any other armed model gets the plain
        // translation and nothing more.
        if (model instanceof HumanoidModel<?> humanoid) {
            WaterPourPose.held(humanoid, entity, arm, pose);
        }
    }
}
