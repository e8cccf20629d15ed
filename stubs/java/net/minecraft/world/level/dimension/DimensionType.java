// Stand-in: a plain replacement for the game record net.minecraft.world.level.dimension.DimensionType, written from the mod's callers.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean ultraWarm) {
}
