// Stand-in: a plain replacement for the game enum net.minecraft.world.level.block.RenderShape, written from the mod's callers.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
