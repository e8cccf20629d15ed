/*
 * Lets WaterPour take over the end of an item use: before vanilla finishUsingItem runs,
 * WaterPour.finish is asked for a result stack.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.event.WaterPour;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class WaterPourFinishMixin {
    @Inject(method = "finishUsingItem", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$pour(Level level, LivingEntity entity, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack result = WaterPour.finish((ItemStack) (Object) this, entity);
        // A null result means WaterPour did not handle the use, so vanilla finishing goes ahead.
        // Any other stack is returned at once in place of the vanilla result.
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
