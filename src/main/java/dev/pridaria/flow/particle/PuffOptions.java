/*
 * Carries a blood puff particle's colour and size through two serialisations, a named-field codec
 * and a byte stream codec, both of which build the record through its constructor, so every
 * decoded size is clamped like a constructed one.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pridaria.flow.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Options for a blood puff particle: its colour and size. */
public record PuffOptions(int rgb, float size) implements ParticleOptions {
    /** The bounds the size is clamped to. */
    private static final float SMALLEST = 0.1F;
    private static final float LARGEST = 8F;

    private static final MapCodec<Integer> RGB = Codec.INT.fieldOf("color");
    /**
     * A missing "scale" field decodes as 1.
     */
    private static final MapCodec<Float> SIZE = Codec.FLOAT.optionalFieldOf("scale", 1F);

    public static final MapCodec<PuffOptions> FIELDS = RecordCodecBuilder.mapCodec(fields -> fields.apply2(
            PuffOptions::new, RGB.forGetter(PuffOptions::rgb), SIZE.forGetter(PuffOptions::size)));

    /**
     * Writes the colour as a var-int and then the size as a float, and the reader must take them
     * back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PuffOptions> WIRE = StreamCodec.of(
            (wire, burst) -> {
                wire.writeVarInt(burst.rgb);
                wire.writeFloat(burst.size);
            },
            wire -> new PuffOptions(wire.readVarInt(), wire.readFloat()));

    // The size is clamped to its bounds; a non-finite size becomes 1.
    public PuffOptions {
        // For example, a size of 20 becomes 8, a size of 0 becomes 0.1, and infinity or NaN
        // becomes 1.
        size = Float.isFinite(size) ? Math.max(SMALLEST, Math.min(LARGEST, size)) : 1F;
    }

    /** A puff of the given colour at the default size. */
    public static PuffOptions splash(int rgb) {
        return new PuffOptions(rgb, 1F);
    }

    @Override
    public ParticleType<?> getType() {
        return ModParticles.BLOOD_PUFF.get();
    }

    @Override
    public boolean equals(Object other) {
        // Sizes are compared by their bits, as hashCode uses them, so equal options always hash
        // alike.
        return other instanceof PuffOptions that
                && rgb == that.rgb && Float.floatToIntBits(size) == Float.floatToIntBits(that.size);
    }

    @Override
    public int hashCode() {
        return rgb * 31 + Float.floatToIntBits(size);
    }
}
