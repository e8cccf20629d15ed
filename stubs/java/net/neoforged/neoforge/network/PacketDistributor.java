// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    /** Where a payload goes: the target kind, the player/level/entity it names, and the chunk for chunk targets. */
    public enum Target {
        SERVER,
        PLAYER,
        TRACKING_CHUNK,
        TRACKING_ENTITY,
        TRACKING_ENTITY_AND_SELF
    }

    @FunctionalInterface
    public interface Sink {
        void send(Target target, Object to, ChunkPos chunk, CustomPacketPayload payload);
    }

    private static volatile Sink sink = (target, to, chunk, payload) -> {};

    private PacketDistributor() {}

    /** The host routes payloads by setting this; the default drops them. */
    public static void setSink(Sink next) {
        sink = next;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        sink.send(Target.SERVER, null, null, payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        sink.send(Target.PLAYER, player, null, payload);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload) {
        sink.send(Target.TRACKING_CHUNK, level, chunk, payload);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        sink.send(Target.TRACKING_ENTITY, entity, null, payload);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        sink.send(Target.TRACKING_ENTITY_AND_SELF, entity, null, payload);
    }
}
