// Stand-in: a plain replacement for the game class net.minecraft.world.item.alchemy.Potion, written from the mod's callers.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;
    private final int effectCount;

    public Potion(String name, int effectCount) {
        this.name = name;
        this.effectCount = effectCount;
    }

    public boolean hasEffects() {
        return effectCount > 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
