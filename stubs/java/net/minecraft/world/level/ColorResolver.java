// Stand-in: a plain replacement for the game interface net.minecraft.world.level.ColorResolver, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
