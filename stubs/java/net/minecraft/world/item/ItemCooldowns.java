// Stand-in: a plain replacement for the game class net.minecraft.world.item.ItemCooldowns, written from the mod's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Cooldowns counted in ticks; tick() moves them on. */
public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        Integer end = ends.get(item);
        return end != null && end > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        ends.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
