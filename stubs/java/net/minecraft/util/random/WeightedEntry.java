// Stand-in: a plain replacement for the game's WeightedEntry, written from the mod's callers.
package net.minecraft.util.random;

public interface WeightedEntry {
    record Wrapper<T>(T data, int weight) implements WeightedEntry {
    }
}
