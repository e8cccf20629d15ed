// Stand-in: a plain replacement for the Punchy class of this name, written from the mod's callers.
package punchy.client.state;

import net.minecraft.world.item.ItemStack;

/** The first-person mining swing: it starts over when the held item changes. */
public class MiningStateMachine {
    public boolean hasItemChanged(ItemStack previous, ItemStack current) {
        return !ItemStack.isSameItemSameComponents(previous, current);
    }
}
