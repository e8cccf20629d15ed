// Stand-in: a plain replacement for the game enum net.minecraft.world.InteractionHand, written from the mod's callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
