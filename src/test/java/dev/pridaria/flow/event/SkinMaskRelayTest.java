/*
 * Checks how the server relays a player's uploaded skin stain mask. BloodNetwork.skinMask stores
 * the mask and sends a SkinPackets.Sync to entities tracking the player. A player who begins
 * tracking later gets the stored mask in a PLAYER-targeted sync. An empty mask is relayed with no
 * bits and clears the stored one, so later trackers get nothing.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.BitSet;
import java.util.List;

import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.SkinPackets;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class SkinMaskRelayTest {
    /**
     * Holds HOST.sent's monitor while filtering, and compares target and recipient by identity.
     */
    private static List<Host.Sent> syncs(PacketDistributor.Target target, Object to) {
        synchronized (HOST.sent) {
            return HOST.sent.stream().filter(sent -> sent.payload() instanceof SkinPackets.Sync
                    && sent.target() == target && sent.to() == to).toList();
        }
    }

    @Test
    void anUploadedMaskGoesToTrackersAndToWhoeverStartsTrackingLater() {
        ServerPlayer me = HOST.player;
        me.setPos(600, 64, 300);
        // The neighbour is two blocks away, and the tick lets it start tracking the host player
        // before the upload.
        Stage.player("Neighbour", 602, 64, 300);
        HOST.ticks.tick(1);
        BitSet bits = new BitSet();
        // Bits 3 and 70 on a 64 × 64 mask; the relayed packet must decode back to an equal mask.
        bits.set(3);
        bits.set(70);
        SkinStainMask mask = SkinStainMask.of(64, 64, bits);
        BloodNetwork.skinMask(mask);
        SkinPackets.Sync relayed = (SkinPackets.Sync) syncs(PacketDistributor.Target.TRACKING_ENTITY, me).getLast().payload();
        assertEquals(me.getUUID(), relayed.player());
        assertEquals(mask, SkinStainMask.decode(relayed.width(), relayed.height(), relayed.bits()));

        // The latecomer joins after the upload and, once it tracks the player, receives exactly
        // one sync of its own.
        ServerPlayer late = Stage.player("Latecomer", 601, 64, 302);
        HOST.ticks.tick(1);
        assertEquals(1, syncs(PacketDistributor.Target.PLAYER, late).size());

        BloodNetwork.skinMask(SkinStainMask.NONE);
        // The empty mask still goes to trackers, with a zero-length bit array.
        assertEquals(0, ((SkinPackets.Sync) syncs(PacketDistributor.Target.TRACKING_ENTITY, me).getLast().payload()).bits().length);
        ServerPlayer later = Stage.player("Laterstill", 601, 64, 298);
        HOST.ticks.tick(1);
        assertTrue(syncs(PacketDistributor.Target.PLAYER, later).isEmpty(), "an empty mask clears the stored one");
    }
}
