/*
 * Registers three particle types in the "bloodmarks" namespace: spatter, puff and stream. Each
 * type carries its own options class. Every type is built by carrying from that class's map codec
 * and stream codec. Only spatter passes true as the constructor flag.
 */
package dev.pridaria.flow.registry;

import com.mojang.serialization.MapCodec;

import dev.pridaria.flow.particle.BloodStreamOptions;
import dev.pridaria.flow.particle.PuffOptions;
import dev.pridaria.flow.particle.SpatterOptions;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, "bloodmarks");

    /** Always shown, whatever the particle setting. */
    public static final DeferredHolder<ParticleType<?>, ParticleType<SpatterOptions>> BLOOD_SPATTER = TYPES.register(
            "blood_spatter", () -> carrying(true, SpatterOptions.FIELDS, SpatterOptions.WIRE));

    /**
     * False leaves puffs subject to the client's particle setting.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<PuffOptions>> BLOOD_PUFF = TYPES.register(
            "blood_puff", () -> carrying(false, PuffOptions.FIELDS, PuffOptions.WIRE));

    public static final DeferredHolder<ParticleType<?>, ParticleType<BloodStreamOptions>> BLOOD_STREAM = TYPES.register(
            "blood_stream", () -> carrying(false, BloodStreamOptions.FIELDS, BloodStreamOptions.WIRE));

    /**
     * A particle type that carries options, with the given codec for saving
     * and stream codec for the network.
     */
    private static <T extends ParticleOptions> ParticleType<T> carrying(
            boolean always, MapCodec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> wire
    ) {
        // The flag goes straight to the ParticleType constructor. The returned type holds the
        // given codec and stream codec and hands back those same instances on every call.
        return new ParticleType<T>(always) {
            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                return wire;
            }
        };
    }
}
