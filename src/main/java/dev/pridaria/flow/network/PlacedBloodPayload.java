/*
 * Carries one placed stain between sides: the block position, a state number, the stains and two
 * tick counts. StreamCodec.composite writes them in that order and rebuilds the record through its
 * canonical constructor.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.attachment.StainCodecs;
import dev.pridaria.flow.geometry.BloodStains;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A stain placed on an existing block: its position, state, stains and timing.
 */
public record PlacedBloodPayload(BlockPos pos, int state, BloodStains stains, int ticks, int duration) implements CustomPacketPayload {
    public static final Type<PlacedBloodPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("bloodmarks", "placed_blood")
    );

    /**
     * Needs a RegistryFriendlyByteBuf, so it runs only where registry access is attached. The
     * state and both tick counts are varints, so small non-negative values take few bytes and
     * negative ones take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlacedBloodPayload> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, PlacedBloodPayload::pos,
        ByteBufCodecs.VAR_INT, PlacedBloodPayload::state,
        StainCodecs.STREAM_CODEC, PlacedBloodPayload::stains,
        ByteBufCodecs.VAR_INT, PlacedBloodPayload::ticks,
        ByteBufCodecs.VAR_INT, PlacedBloodPayload::duration,
        PlacedBloodPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
