// Stand-in: a plain replacement for the game's Stat: one statistic of a StatType.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
