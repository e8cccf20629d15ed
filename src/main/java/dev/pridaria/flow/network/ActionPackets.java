/*
 * Defines two custom payloads: DripHit carries a drip contact (entity id, a position, a lava flag
 * and two offsets) and CauldronWashState carries an entity id and a start value. Each record pairs
 * a Type id under the bloodmarks namespace with a StreamCodec built from its own encode and
 * decode. The order in which encode writes fields must match the order decode reads them.
 */
package dev.pridaria.flow.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client actions and the tiny shared effect states they create
 */
public final class ActionPackets {
    /**
     * Never instantiated; the class only groups the nested payload records.
     */
    private ActionPackets() {
    }

    // Drip contact reported by the client, resolved on the server
    public record DripHit(
            int entity, double x, double y, double z, boolean lava, double across, double ahead
    ) implements CustomPacketPayload {

        public static final Type<DripHit> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "drip_hit")
        );
        /**
         * ofMember joins the instance encode and the static decode into one codec, so the two must
         * keep the same seven-field order.
         */
        public static final StreamCodec<FriendlyByteBuf, DripHit> CODEC = StreamCodec.ofMember(DripHit::encode, DripHit::decode);

        static DripHit decode(FriendlyByteBuf b) {
            // Reads in exactly the order encode writes: varint id, three doubles, the boolean,
            // then across and ahead. Swapping any read would shift every later field.
            return new DripHit(b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readBoolean(), b.readDouble(), b.readDouble());
        }

        void encode(FriendlyByteBuf b) {
            b.writeVarInt(entity());
            b.writeDouble(x());
            b.writeDouble(y());
            b.writeDouble(z());
            b.writeBoolean(lava());
            b.writeDouble(across());
            b.writeDouble(ahead());
        }

        @Override
        public Type<DripHit> type() {
            return TYPE;
        }
    }

    // Start of a cauldron wash for the given entity
    public record CauldronWashState(int entity, long start) implements CustomPacketPayload {

        public static final Type<CauldronWashState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "cauldron_wash")
        );
        public static final StreamCodec<FriendlyByteBuf, CauldronWashState> CODEC =
                StreamCodec.ofMember(CauldronWashState::encode, CauldronWashState::decode);

        static CauldronWashState decode(FriendlyByteBuf b) {
            // A varint id followed by an eight-byte long, matching encode below.
            return new CauldronWashState(b.readVarInt(), b.readLong());
        }

        void encode(FriendlyByteBuf b) {
            b.writeVarInt(entity());
            b.writeLong(start());
        }

        @Override
        public Type<CauldronWashState> type() {
            return TYPE;
        }
    }
}
