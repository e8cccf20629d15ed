/*
 * Intercepts the canItemStacksStackRelaxed check inside insertItemStacked and runs it on both
 * stacks after ModComponents.withoutStains.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.registry.ModComponents;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes {@link ItemHandlerHelper#insertItemStacked} compare stacks with our
 * stain components stripped, so stains alone don't keep stacks from stacking.
 */
@Mixin(value = ItemHandlerHelper.class, remap = false)
public abstract class ItemHandlerHelperMixin {

    @WrapOperation(method = "insertItemStacked", at = @At(value = "INVOKE",
            target = "Lnet/minecraftforge/items/ItemHandlerHelper;canItemStacksStackRelaxed(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private static boolean bloodmarks$compare(ItemStack a, ItemStack b, Operation<Boolean> original) {
        // No stain comparison follows, unlike the item-entity merge check, so stacks that differ
        // only in stains pass as stackable here.
        return original.call(ModComponents.withoutStains(a), ModComponents.withoutStains(b));
    }
}
