// Stand-in: a plain replacement for the game class net.minecraft.world.item.ItemUtils, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {
    }

    /** Takes one from the used stack and hands the filled one back, into the inventory when the used stack remains. */
    public static ItemStack createFilledResult(ItemStack used, Player player, ItemStack filled) {
        if (player.getAbilities().instabuild) {
            return used;
        }
        used.shrink(1);
        if (used.isEmpty()) {
            return filled;
        }
        if (!player.getInventory().add(filled) && player.level() != null) {
            ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), filled);
            player.level().addFreshEntity(drop);
        }
        return used;
    }
}
