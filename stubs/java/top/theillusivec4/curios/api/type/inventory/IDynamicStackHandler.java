// Stand-in: a plain replacement for the Curios API type of this name, written from the mod's callers.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
    /** The stack the slot held at the last tick, which the tick compares with the current one. */
    ItemStack getPreviousStackInSlot(int slot);

    void setPreviousStackInSlot(int slot, ItemStack stack);
}
