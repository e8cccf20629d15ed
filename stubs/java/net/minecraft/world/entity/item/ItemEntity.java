// Stand-in: a plain replacement for the game class net.minecraft.world.entity.item.ItemEntity, written from the mod's callers.
package net.minecraft.world.entity.item;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = new EntityType<>(
            (type, level) -> new ItemEntity(level, 0, 0, 0, ItemStack.EMPTY), "entity.minecraft.item", 0.25F, 0.25F, Set.of());

    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(TYPE, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** Whether the two stacks fit into one: same item and components, and room for both counts. */
    public static boolean areMergable(ItemStack destination, ItemStack origin) {
        if (origin.getCount() + destination.getCount() > origin.getMaxStackSize()) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(destination, origin);
    }

    /** Moves up to the limit from the origin into a copy of the destination; answers the grown copy. */
    public static ItemStack merge(ItemStack destination, ItemStack origin, int limit) {
        int moved = Math.min(Math.min(destination.getMaxStackSize(), limit) - destination.getCount(), origin.getCount());
        ItemStack merged = destination.copyWithCount(destination.getCount() + moved);
        origin.shrink(moved);
        return merged;
    }
}
