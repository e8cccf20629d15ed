/*
 * Makes hopper transfers follow StainStacking's rules. Each insertion runs inside a StainStacking
 * transaction, and the merge check uses StainStacking.compare in place of the exact
 * item-and-components match.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.util.StainStacking;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(HopperBlockEntity.class)
public abstract class HopperStackingMixin {
    @WrapMethod(method = "tryMoveInItem")
    private static ItemStack bloodmarks$insert(Container from, Container to, ItemStack stack, int slot,
                                               Direction side, Operation<ItemStack> original) {
        // The transaction stays open while the game's insert runs, including its canMergeItems
        // checks, and closes even if the insert throws.
        try (StainStacking transaction = StainStacking.begin()) {
            return original.call(from, to, stack, slot, side);
        }
    }

    @WrapOperation(method = "canMergeItems",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;isSameItemSameComponents(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private static boolean bloodmarks$compare(ItemStack a, ItemStack b, Operation<Boolean> original) {
        // The original identity check is not called at all; StainStacking.compare alone decides
        // whether the stacks may merge.
        return StainStacking.compare(a, b);
    }
}
