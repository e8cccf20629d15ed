// Stand-in: a plain replacement for the Punchy class of this name, written from the mod's callers.
package punchy.client.state;

import net.minecraft.world.item.ItemStack;

/** The first-person hand's equip animation: it lowers and raises the hand when the held item changes. */
public class HandEquipStateMachine {
    public boolean hasItemChanged(ItemStack previous, ItemStack current) {
        return !ItemStack.isSameItemSameComponents(previous, current);
    }
}
