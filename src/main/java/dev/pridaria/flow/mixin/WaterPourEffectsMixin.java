/*
 * Suppresses the usual item-use effects, the particles and sounds of eating or drinking, for any
 * living entity that WaterPour reports as pouring.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.event.WaterPour;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class WaterPourEffectsMixin {
    @Inject(method = "triggerItemUseEffects", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$pour(ItemStack stack, int volume, CallbackInfo ci) {
        // The check runs at the head, so cancelling skips the whole vanilla effect method for this
        // call.
        if (WaterPour.pouring((LivingEntity) (Object) this)) {
            ci.cancel();
        }
    }
}
