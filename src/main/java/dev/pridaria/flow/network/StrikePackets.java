/*
 * A single payload record whose codec writes target then place, and reads them back in that order.
 */
package dev.pridaria.flow.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Packet carrying the target and place a strike is aimed at. */
public final class StrikePackets {
    private StrikePackets() {
    }

    /**
     * Target travels as a VarInt, which is shorter for small non-negative values, while place is
     * always a fixed four-byte int.
     */
    public record Aim(int target, int place) implements CustomPacketPayload {
        public static final Type<Aim> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("bloodmarks", "strike_aim"));
        public static final StreamCodec<FriendlyByteBuf, Aim> CODEC =
                StreamCodec.ofMember(Aim::encode, Aim::decode);

        /**
         * Reads target before place; Java's left-to-right argument evaluation keeps this matched
         * to encode.
         */
        static Aim decode(FriendlyByteBuf buffer) {
            return new Aim(buffer.readVarInt(), buffer.readInt());
        }

        void encode(FriendlyByteBuf buffer) {
            buffer.writeVarInt(target);
            buffer.writeInt(place);
        }

        @Override
        public Type<Aim> type() {
            return TYPE;
        }
    }
}
