/*
 * Options for a blood puff particle: a packed int color, a size scale and a mist switch. Both
 * codecs rebuild values through the canonical constructor, so decoded scales are clamped the same
 * way as ones built in code.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pridaria.flow.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record BloodPuffOptions(int color, float scale, boolean mist) implements ParticleOptions {
    /**
     * Shorthand for a normal-sized puff (scale 1.0) that is not mist.
     */
    public BloodPuffOptions(int color) { this(color, 1.0f, false); }

    /**
     * NaN or infinite scales fall back to 1.0 before clamping to 0.1–8.0, e.g. 12.5 becomes 8.0,
     * 0.0 becomes 0.1, NaN becomes 1.0.
     */
    public BloodPuffOptions {
        if (!Float.isFinite(scale)) scale = 1.0f;
        scale = Math.max(0.1f, Math.min(8.0f, scale));
    }

    /**
     * Only "color" is required; a missing "scale" reads as 1.0 and a missing "mist" as false.
     */
    public static final MapCodec<BloodPuffOptions> CODEC =
        RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.INT.fieldOf("color").forGetter(BloodPuffOptions::color),
            Codec.FLOAT.optionalFieldOf("scale", 1.0f).forGetter(BloodPuffOptions::scale),
            Codec.BOOL.optionalFieldOf("mist", false).forGetter(BloodPuffOptions::mist)
        ).apply(inst, (c, s, m) -> new BloodPuffOptions(c, s, m)));

    /**
     * Writes color, scale and mist in that order and reads them back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodPuffOptions> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BloodPuffOptions::color,
            ByteBufCodecs.FLOAT, BloodPuffOptions::scale,
            ByteBufCodecs.BOOL, BloodPuffOptions::mist,
            (c, s, m) -> new BloodPuffOptions(c, s, m)
        );

    /**
     * The mist flag picks between two registered types, so one record backs both particles.
     */
    @Override
    public ParticleType<?> getType() {
        return mist ? ModParticles.BLOOD_MIST.get() : ModParticles.BLOOD_PUFF.get();
    }
}
