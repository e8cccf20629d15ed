// Stand-in: a plain replacement for the game enum net.minecraft.world.level.block.state.properties.DoubleBlockHalf, written from the mod's callers.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
