// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The enchantments on a stack, each enchantment's id with its level. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<ResourceLocation, Integer> levels;

    public ItemEnchantments(Map<ResourceLocation, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }
}
