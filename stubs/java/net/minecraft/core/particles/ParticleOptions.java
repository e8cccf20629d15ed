// Stand-in: a plain replacement for the game's ParticleOptions, written from the mod's callers.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
