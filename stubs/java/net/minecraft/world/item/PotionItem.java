// Stand-in: a plain replacement for the game class net.minecraft.world.item.PotionItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class PotionItem extends Item {
    public PotionItem() {
        super(1, null);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 32;
    }
}
