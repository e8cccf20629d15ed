// Stand-in: a plain replacement for the game enum net.minecraft.world.entity.HumanoidArm, written from the mod's callers.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
