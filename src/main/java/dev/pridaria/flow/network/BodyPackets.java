/*
 * Defines the payloads for fetching an entity's whole stain list. Request carries an entity id
 * from client to server, and Whole carries that id plus a BloodStains list back. register routes
 * Request to BodySync.requested, which may answer with a Whole, and routes Whole to
 * ClientPackets.bodyStains. Unlike the handlers in BloodNetwork, these are called directly in the
 * network callback without enqueueWork.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.attachment.StainCodecs;
import dev.pridaria.flow.geometry.BloodStains;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The body-stain messages, their codecs, their registration and the handlers
 * (server side routed through {@link BodySync}, client side through {@link ClientPackets}).
 */
public final class BodyPackets {
    private BodyPackets() {
    }

    /**
     * Called from BloodNetwork.register with the same registrar.
     */
    static void register(PayloadRegistrar registrar) {
        // A sender that is not a ServerPlayer becomes null, and requested returns without replying
        // in that case.
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (packet, context) -> BodySync.requested(
                        context.player() instanceof ServerPlayer player ? player : null,
                        packet.entity()));
        registrar.playToClient(Whole.TYPE, Whole.CODEC,
                (packet, context) -> ClientPackets.bodyStains(packet));
    }

    // Client asks the server for an entity's whole stain list
    public record Request(int entity) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "body_request")
        );
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                StreamCodec.ofMember(Request::encode, Request::decode);

        static Request decode(FriendlyByteBuf b) {
            // A single varint entity id, matching encode.
            return new Request(b.readVarInt());
        }

        void encode(FriendlyByteBuf b) {
            b.writeVarInt(entity());
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    // The whole stain list of an entity, sent in reply to a Request
    public record Whole(int entity, BloodStains stains) implements CustomPacketPayload {

        public static final Type<Whole> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "body_stains")
        );
        public static final StreamCodec<FriendlyByteBuf, Whole> CODEC =
                StreamCodec.ofMember(Whole::encode, Whole::decode);

        static Whole decode(FriendlyByteBuf b) {
            // Uses the same body stream codec as BodySync. After the varint id, the stain bytes
            // therefore match BodySync's whole-list form without its leading kind byte.
            return new Whole(b.readVarInt(), StainCodecs.BODY_STREAM_CODEC.decode(b));
        }

        void encode(FriendlyByteBuf b) {
            b.writeVarInt(entity());
            // Written after the id so that decode can read the id first and then the stains.
            StainCodecs.BODY_STREAM_CODEC.encode(b, stains());
        }

        @Override
        public Type<Whole> type() {
            return TYPE;
        }

    }
}
