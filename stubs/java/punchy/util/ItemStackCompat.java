// Stand-in: a plain replacement for the Punchy class of this name, written from the mod's callers.
package punchy.util;

import net.minecraft.world.item.ItemStack;

public final class ItemStackCompat {
    private ItemStackCompat() {
    }

    /** Punchy's own stack equality: the game's. */
    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second);
    }
}
