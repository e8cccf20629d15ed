/*
 * Particle options for the blood stream type, carrying one int. The map codec stores it as field
 * "unused" and the wire codec writes it as a varint. equals and hashCode depend only on that int.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.pridaria.flow.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BloodStreamOptions(int unused) implements ParticleOptions {
    public static final MapCodec<BloodStreamOptions> FIELDS = Codec.INT.fieldOf("unused").xmap(BloodStreamOptions::new, BloodStreamOptions::unused);

    public static final StreamCodec<RegistryFriendlyByteBuf, BloodStreamOptions> WIRE = StreamCodec.of(
            (wire, marker) -> wire.writeVarInt(marker.unused),
            wire -> new BloodStreamOptions(wire.readVarInt())
    );

    @Override
    public ParticleType<?> getType() {
        return ModParticles.BLOOD_STREAM.get();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BloodStreamOptions that && unused == that.unused;
    }

    @Override
    public int hashCode() {
        return unused;
    }
}
