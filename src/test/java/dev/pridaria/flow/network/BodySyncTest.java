/*
 * Runs on the started host, with a server player and its client copy. Stains set on the server
 * must show up on the client. When the client's list no longer matches the one the server extends,
 * one client tick sends a Request and the server answers with the Whole list. Grime added through
 * the API must also arrive equal to the server's value.
 */
package dev.pridaria.flow.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class BodySyncTest {
    @Test
    void stainsAndGrimeReachTheClientAndADriftedListIsSentWhole() {
        Host host = StartedHost.get();
        ServerPlayer body = host.player;
        LocalPlayer seen = host.clientPlayer;
        BloodStains first = new BloodStains(List.of(new BloodStains.Mark(1, 0xAA0000)));
        BloodStains second = first.append(List.of(new BloodStains.Mark(2, 0xBB0000)));
        BloodStains third = second.append(List.of(new BloodStains.Mark(3, 0xCC0000)));
        try {
            ModAttachments.setStains(body, first);
            ModAttachments.setStains(body, second);
            assertEquals(second, seen.getExistingDataOrNull(ModAttachments.BLOOD_STAINS.get()));
            // The client's list drifted, so the added marks do not fit it: it asks for the whole list.
            seen.setData(ModAttachments.BLOOD_STAINS.get(), first);
            // Only packets recorded from here on are compared, and they must be exactly a Request
            // followed by a Whole.
            int before = host.sent.size();
            ModAttachments.setStains(body, third);
            host.client.tick(1);
            assertEquals(third, seen.getExistingDataOrNull(ModAttachments.BLOOD_STAINS.get()));
            List<Object> sent = host.sent.subList(before, host.sent.size()).stream().map(s -> (Object) s.payload().getClass()).toList();
            assertEquals(List.of(BodyPackets.Request.class, BodyPackets.Whole.class), sent);

            PridaRiaApi.addGrime(body, 2, PridaRiaApi.GRIME_MUD, 0.5F);
            assertNotEquals(Grime.CLEAN, seen.getExistingDataOrNull(ModAttachments.GRIME.get()));
            assertEquals(body.getData(ModAttachments.GRIME.get()), seen.getExistingDataOrNull(ModAttachments.GRIME.get()));
        } finally {
            ModAttachments.setStains(body, BloodStains.EMPTY);
            body.setData(ModAttachments.GRIME.get(), Grime.CLEAN);
        }
    }
}
