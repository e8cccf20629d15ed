/*
 * Lets the pour and cauldron-wash poses adjust a humanoid model at the end of setupAnim, after
 * vanilla has posed it, so their changes override the standard animation.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.client.CauldronWashPose;
import dev.pridaria.flow.client.WaterPourPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class WaterPourModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void bloodmarks$pour(LivingEntity living, float swing, float speed, float ageInTicks, float yaw, float pitch, CallbackInfo ci) {
        // Both run every time in this order, so where they touch the same parts, the cauldron pose
        // is applied last.
        WaterPourPose.model((HumanoidModel) (Object) this, living, ageInTicks);
        CauldronWashPose.model((HumanoidModel) (Object) this, living, ageInTicks);
    }
}
