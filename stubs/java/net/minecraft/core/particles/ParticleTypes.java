// Stand-in: a plain replacement for the game's ParticleTypes: the game's particle types used by the mod, registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {
    }

    public static final SimpleParticleType SPLASH = register("splash");
    public static final SimpleParticleType FALLING_WATER = register("falling_water");
    public static final SimpleParticleType LANDING_LAVA = register("landing_lava");

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
