// Stand-in: a plain replacement for the game enum net.minecraft.world.entity.Pose, written from the mod's callers.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    DYING
}
