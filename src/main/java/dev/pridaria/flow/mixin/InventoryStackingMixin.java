/*
 * Applies StainStacking's rules when the player inventory adds items to a slot. addResource runs
 * inside a StainStacking transaction, and the remaining-space check uses StainStacking.compare in
 * place of the exact match.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.util.StainStacking;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Inventory.class)
public abstract class InventoryStackingMixin {
    @WrapMethod(method = "addResource(ILnet/minecraft/world/item/ItemStack;)I")
    private int bloodmarks$insert(int slot, ItemStack source, Operation<Integer> original) {
        try (StainStacking transaction = StainStacking.begin()) {
            // Compares the slot's current stack with the incoming stack before the game runs; the
            // result is dropped, so only the call's effect within the open transaction counts.
            StainStacking.compare(((Inventory) (Object) this).getItem(slot), source);
            return original.call(slot, source);
        }
    }

    @WrapOperation(method = "hasRemainingSpaceForItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;isSameItemSameComponents(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean bloodmarks$compare(ItemStack a, ItemStack b, Operation<Boolean> original) {
        // The original identity check is skipped here, just as in the hopper wrapper.
        return StainStacking.compare(a, b);
    }
}
