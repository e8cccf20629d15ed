// Stand-in: a plain replacement for the game class net.minecraft.world.item.alchemy.Potions, written from the mod's callers.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> WATER = Holder.direct(new Potion("water", 0));

    private Potions() {
    }
}
