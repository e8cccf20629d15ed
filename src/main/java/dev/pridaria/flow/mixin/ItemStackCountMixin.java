/*
 * Reports every setCount call on an ItemStack to StainStacking. Because the call happens first,
 * the stack still holds its old count while the new count is passed in.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.util.StainStacking;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class ItemStackCountMixin {
    @Inject(method = "setCount", at = @At("HEAD"))
    private void bloodmarks$grow(int count, CallbackInfo ci) {
        StainStacking.growing((ItemStack) (Object) this, count);
    }
}
