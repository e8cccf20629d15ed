/*
 * Registers the mod's payloads with their handlers and wraps PacketDistributor sends in small
 * static helpers. Server-bound handlers resolve the sending player with sender, then pass the
 * packet's fields to server-side logic, while client-bound handlers pass the whole packet to
 * ClientPackets. Each handler registered directly here defers its work with enqueueWork, so it
 * runs on the main game thread rather than the network thread. Body-stain and dried payloads
 * register through their own classes at the end of register.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.event.DripSpots;
import dev.pridaria.flow.event.SkinMaskRelay;
import dev.pridaria.flow.event.StrikeAims;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.geometry.TextureBatchCodec;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's network: one version, the payload handlers and the send helpers
 */
public final class BloodNetwork {
    private BloodNetwork() {
    }

    public static final String VERSION = "22";

    /**
     * Each call binds a payload Type to its codec and a handler. playToServer handlers run for
     * packets a client sends, and playToClient handlers run for packets the server sends.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(SettingsPackets.Sync.TYPE, SettingsPackets.Sync.CODEC,
                (packet, context) -> context.enqueueWork(() -> ClientPackets.settings(packet)));
        // The handler uses only the sender, because the request itself is built with no fields.
        registrar.playToServer(SettingsPackets.Request.TYPE, SettingsPackets.Request.CODEC,
                (packet, context) -> context.enqueueWork(() -> WorldBloodSettings.requested(sender(context))));
        // The Entity, Texture, TextureBatch and TextureClear edits all end in
        // WorldBloodSettings.apply with the unwrapped edit.
        registrar.playToServer(SettingsPackets.Entity.TYPE, SettingsPackets.Entity.CODEC,
                (packet, context) -> context.enqueueWork(() -> WorldBloodSettings.apply(sender(context), packet.edit())));
        registrar.playToServer(SettingsPackets.Texture.TYPE, SettingsPackets.Texture.CODEC,
                (packet, context) -> context.enqueueWork(() -> WorldBloodSettings.apply(sender(context), packet.edit())));
        registrar.playToServer(SettingsPackets.TextureBatch.TYPE, SettingsPackets.TextureBatch.CODEC,
                (packet, context) -> context.enqueueWork(() -> WorldBloodSettings.apply(sender(context), packet.edit())));
        registrar.playToServer(StrikePackets.Aim.TYPE, StrikePackets.Aim.CODEC,
                (packet, context) -> context.enqueueWork(() -> StrikeAims.aimed(sender(context), packet.target(), packet.place())));
        registrar.playToServer(SettingsPackets.TextureClear.TYPE, SettingsPackets.TextureClear.CODEC,
                (packet, context) -> context.enqueueWork(() -> WorldBloodSettings.apply(sender(context), packet.edit())));
        registrar.playToServer(SkinPackets.Upload.TYPE, SkinPackets.Upload.CODEC,
                (packet, context) -> context.enqueueWork(() -> SkinMaskRelay.uploaded(sender(context),
                        packet.width(), packet.height(), packet.bits())));
        registrar.playToClient(SkinPackets.Sync.TYPE, SkinPackets.Sync.CODEC,
                (packet, context) -> context.enqueueWork(() -> ClientPackets.skinMask(packet)));
        // Every DripHit field is unpacked and passed to DripSpots.hit in the same order the packet
        // declares them.
        registrar.playToServer(ActionPackets.DripHit.TYPE, ActionPackets.DripHit.CODEC,
                (packet, context) -> context.enqueueWork(() -> DripSpots.hit(sender(context),
                        packet.entity(), packet.x(), packet.y(), packet.z(), packet.lava(),
                        packet.across(), packet.ahead())));
        registrar.playToClient(ActionPackets.CauldronWashState.TYPE, ActionPackets.CauldronWashState.CODEC,
                (packet, context) -> context.enqueueWork(() -> ClientPackets.cauldronWash(packet)));
        BodyPackets.register(registrar);
        DriedPackets.register(registrar);
    }

    public static void driedReports(DriedPackets.Reports packet) {
        PacketDistributor.sendToServer(packet);
    }

    public static void partsRinsed(DriedPackets.PartsRinsed packet) {
        PacketDistributor.sendToServer(packet);
    }

    public static void dried(ServerPlayer player, DriedPackets.Tiles packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Reaches each player tracking the chunk. The cast requires a server-side chunk, so a chunk
     * whose level is not a ServerLevel throws ClassCastException.
     */
    public static void dried(LevelChunk chunk, DriedPackets.Tiles packet) {
        PacketDistributor.sendToPlayersTrackingChunk(
                (ServerLevel) chunk.getLevel(), chunk.getPos(), packet);
    }

    public static void dripHit(
            int entity, double x, double y, double z, boolean lava, double across, double ahead
    ) {
        PacketDistributor.sendToServer(
                new ActionPackets.DripHit(entity, x, y, z, lava, across, ahead));
    }

    /**
     * Goes to the washing player and to everyone tracking it, with the player's own entity id as
     * the subject.
     */
    public static void cauldronWash(ServerPlayer player, long start) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ActionPackets.CauldronWashState(player.getId(), start));
    }

    // Sends one entity's wash state to a single viewer
    public static void cauldronWashTo(ServerPlayer viewer, int entity, long start) {
        PacketDistributor.sendToPlayer(viewer, new ActionPackets.CauldronWashState(entity, start));
    }

    private static ServerPlayer sender(IPayloadContext context) {
        // Yields null when the context player is not a ServerPlayer. The handlers above pass that
        // value on without checking it.
        return context.player() instanceof ServerPlayer player ? player : null;
    }

    public static void requestSettings() {
        PacketDistributor.sendToServer(new SettingsPackets.Request());
    }

    public static void aim(int target, int place) {
        PacketDistributor.sendToServer(new StrikePackets.Aim(target, place));
    }

    public static void editSettings(BloodSettings.TextureClearEdit edit) {
        PacketDistributor.sendToServer(new SettingsPackets.TextureClear(edit));
    }

    public static void skinMask(SkinStainMask mask) {
        // Sends the mask's dimensions with its raw bytes; the server receives them in
        // SkinMaskRelay.uploaded.
        PacketDistributor.sendToServer(new SkinPackets.Upload(mask.width(), mask.height(), mask.bytes()));
    }

    /**
     * Unlike cauldronWash, this reaches only the trackers and not the player itself. The player's
     * UUID marks whose mask it is.
     */
    public static void skinMaskToTracking(ServerPlayer player, SkinStainMask mask) {
        PacketDistributor.sendToPlayersTrackingEntity(player,
                new SkinPackets.Sync(player.getUUID(), mask.width(), mask.height(), mask.bytes()));
    }

    /**
     * The owner's UUID is passed separately, so a viewer can be sent a mask belonging to a
     * different player.
     */
    public static void skinMaskTo(ServerPlayer viewer, UUID player, SkinStainMask mask) {
        PacketDistributor.sendToPlayer(viewer,
                new SkinPackets.Sync(player, mask.width(), mask.height(), mask.bytes()));
    }

    public static void editSettings(BloodSettings.EntityEdit edit) {
        PacketDistributor.sendToServer(new SettingsPackets.Entity(edit));
    }

    public static void editSettings(BloodSettings.TextureEdit edit) {
        PacketDistributor.sendToServer(new SettingsPackets.Texture(edit));
    }

    public static void editSettings(BloodSettings.TextureBatchEdit edit) {
        // Validate once before queuing.
        TextureBatchCodec.encode(edit);
        // Reached only if the validating encode call above returned normally; its result is
        // discarded.
        PacketDistributor.sendToServer(new SettingsPackets.TextureBatch(edit));
    }

    public static void sendSettings(ServerPlayer player, BloodSettings.Snapshot snapshot) {
        // Defaults the reply flag to false, and the flag travels inside Sync to the client.
        sendSettings(player, snapshot, false);
    }

    public static void sendSettings(ServerPlayer player, BloodSettings.Snapshot snapshot, boolean reply) {
        PacketDistributor.sendToPlayer(player, new SettingsPackets.Sync(snapshot, reply));
    }
}
