/*
 * Holds each player's latest uploaded skin stain mask and relays it. An upload is decoded, stored
 * or cleared, and sent to players tracking the uploader. A player who starts tracking another gets
 * the stored mask, and entries go at logout and server stop.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.BloodNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class SkinMaskRelay {
    private static final Map<UUID, SkinStainMask> MASKS = new HashMap<>();

    private SkinMaskRelay() {
    }

    public static void uploaded(ServerPlayer player, int width, int height, byte[] bits) {
        if (player == null) {
            return;
        }
        SkinStainMask mask;
        try {
            // An upload whose decode throws a RuntimeException is dropped with no change to the
            // stored mask and nothing sent.
            mask = SkinStainMask.decode(width, height, bits);
        } catch (RuntimeException invalid) {
            return;
        }
        // An empty mask removes the stored entry but is still sent to trackers below.
        if (mask.isEmpty()) {
            MASKS.remove(player.getUUID());
        } else {
            MASKS.put(player.getUUID(), mask);
        }
        BloodNetwork.skinMaskToTracking(player, mask);
    }

    @SubscribeEvent
    public static void tracked(PlayerEvent.StartTracking event) {
        // Only a player tracking another player gets a mask.
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer shown)) {
            return;
        }
        SkinStainMask mask = MASKS.get(shown.getUUID());
        // Players with no stored mask send nothing to the new viewer.
        if (mask != null) {
            BloodNetwork.skinMaskTo(viewer, shown.getUUID(), mask);
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        MASKS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        MASKS.clear();
    }
}
