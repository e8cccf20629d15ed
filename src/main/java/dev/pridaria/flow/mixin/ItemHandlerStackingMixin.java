/*
 * Keeps blood stains and grime consistent when NeoForge item handlers merge items into a slot.
 * Before the real insert it records the stains and grime of both the slot's stack and the incoming
 * stack. After a real insert moves items onto an existing stack, it blends both by count and
 * writes the blend back if the slot differs. The merge test uses StainStacking.compatible.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.geometry.StackGrime;
import dev.pridaria.flow.util.StainStacking;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({ItemStackHandler.class, InvWrapper.class, SidedInvWrapper.class})
public abstract class ItemHandlerStackingMixin {
    @WrapMethod(method = "insertItem")
    private ItemStack bloodmarks$insert(int slot, ItemStack source, boolean simulate, Operation<ItemStack> original) {
        // Empty or simulated inserts leave the slot as it is, so they pass straight through.
        if (source.isEmpty() || simulate) {
            return original.call(slot, source, simulate);
        }

        // The cast holds for all three targets, since each one implements IItemHandlerModifiable.
        IItemHandlerModifiable handler = (IItemHandlerModifiable) this;
        // Slots out of range are left to the original without reading the slot.
        if (slot < 0 || slot >= handler.getSlots()) {
            return original.call(slot, source, simulate);
        }

        // Stains and grime are read before the call because the original may replace or grow the
        // slot's stack.
        ItemStack before = handler.getStackInSlot(slot);
        int count = before.getCount();
        int available = source.getCount();
        BloodStains a = StainStacking.blood(before);
        BloodStains b = StainStacking.blood(source);
        Grime dirt = StainStacking.grime(before);
        Grime otherDirt = StainStacking.grime(source);
        ItemStack result = original.call(slot, source, simulate);
        // The number moved is what was offered minus what came back; for example, 10 offered and 3
        // returned means 7 moved.
        int moved = available - result.getCount();
        // A count of 0 means the slot was empty, so there is nothing to blend; a moved count of 0
        // means nothing merged.
        if (!simulate && count > 0 && moved > 0) {
            ItemStack next = handler.getStackInSlot(slot);
            // Each side is weighted by its item count; for example, 4 items already in the slot
            // and 7 moved blend with weights 4 and 7.
            BloodStains stains = StackBlood.merge(a, count, b, moved);
            Grime grime = StackGrime.merge(dirt, count, otherDirt, moved);

            boolean bloodChanged = !stains.equals(StainStacking.blood(next));
            boolean grimeChanged = !grime.equals(StainStacking.grime(next));

            // Writing only on a change avoids setting the slot when the stored stack already
            // matches the blend.
            if ((bloodChanged || grimeChanged)) {
                // The stack is copied before editing, so the object the handler returned is not
                // changed in place.
                next = next.copy();
                StainStacking.set(next, stains);
                StainStacking.setGrime(next, grime);
                handler.setStackInSlot(slot, next);
            }
        }
        return result;
    }

    @WrapOperation(method = "insertItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;isSameItemSameComponents(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean bloodmarks$compare(ItemStack a, ItemStack b, Operation<Boolean> original) {
        // This wrapper uses compatible, not the compare used by the hopper and inventory wrappers.
        return StainStacking.compatible(a, b);
    }
}
