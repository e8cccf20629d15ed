// Stand-in: a plain replacement for the game class net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }
}
