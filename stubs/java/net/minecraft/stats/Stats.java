// Stand-in: a plain replacement for the game's Stats, written from the mod's callers.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {
    }

    public static final ResourceLocation USE_CAULDRON = ResourceLocation.withDefaultNamespace("use_cauldron");
    public static final StatType<Item> ITEM_USED = new StatType<>();
}
