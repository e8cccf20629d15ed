// Stand-in: a plain replacement for the game class net.minecraft.world.level.lighting.LevelLightEngine, written from the mod's callers.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
