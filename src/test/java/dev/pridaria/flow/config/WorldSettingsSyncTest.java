/*
 * Checks per-world blood settings edits made through WorldBloodSettings. The owner's edits must be
 * applied on the server, saved to the config and synced back to the client. Each edit carries a
 * revision, and an edit made at an old revision must be refused. Every edit is followed by one
 * client tick before the client's snapshot is read. Texture rules are added one at a time,
 * replaced in a batch and cleared.
 */
package dev.pridaria.flow.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.BloodSettings.Mode;
import dev.pridaria.flow.network.SettingsPackets;
import net.minecraft.world.entity.animal.Wolf;
import org.junit.jupiter.api.Test;
import standin.Host;

class WorldSettingsSyncTest {
    /**
     * Walks the host's sent packets from newest to oldest while holding the list's lock, and
     * returns the latest delivered Sync, or null when there is none.
     */
    private static SettingsPackets.Sync lastSync(Host host) {
        synchronized (host.sent) {
            for (Host.Sent sent : host.sent.reversed()) {
                if (sent.payload() instanceof SettingsPackets.Sync sync && sent.delivered()) return sync;
            }
        }
        return null;
    }

    @Test
    void ownerEditsReachTheClientAndStaleEditsAreRefused() {
        Host host = StartedHost.get();
        String hound = "hosttest:marsh_hound";
        StartedHost.<Wolf>type(hound, (type, level) -> new Wolf(type, level, 10F));
        // Rule text takes the form texture|mode|four numbers; later the same texture is set to
        // ALLOW and then cleared.
        String rule = "hosttest:entity/marsh_hound|BLOCK|0.0,0.0,0.5,0.5";
        WorldBloodSettings.request();
        // The request needs one client tick before its snapshot is in place.
        host.client.tick(1);
        BloodSettings.Snapshot start = WorldBloodSettings.snapshot();
        assertTrue(start.editable(), "the integrated world's owner may edit");
        try {
            WorldBloodSettings.edit(new BloodSettings.EntityEdit(start.revision(), hound, Mode.OFF, 0x00FF00, false));
            host.client.tick(1);
            BloodSettings.Snapshot edited = WorldBloodSettings.snapshot();
            // An accepted edit raises the revision by exactly one.
            assertEquals(start.revision() + 1, edited.revision());
            assertEquals(Mode.OFF, WorldBloodSettings.clientMode(hound));
            assertEquals(0x00FF00, edited.color(hound));
            assertTrue(BloodMarksConfig.get(BloodMarksConfig.ENTITY_BLOOD_STATES).contains(hound + "=OFF"));
            // The server's answer is a Sync marked as a reply.
            assertTrue(lastSync(host).reply());

            // This reuses the start revision, which is now one behind, so the edit is refused and
            // both mode and revision stay as they were.
            WorldBloodSettings.edit(new BloodSettings.EntityEdit(start.revision(), hound, Mode.ON, null, false));
            host.client.tick(1);
            assertEquals(Mode.OFF, WorldBloodSettings.clientMode(hound));
            assertEquals(edited.revision(), WorldBloodSettings.snapshot().revision());

            WorldBloodSettings.edit(new BloodSettings.TextureEdit(edited.revision(), rule, false, false));
            host.client.tick(1);
            assertEquals(List.of(rule), WorldBloodSettings.textureRules());
            // Revisions are traced: edited follows the entity edit, the added rule makes it
            // edited+1, so the batch sends edited+1 and the clear sends edited+2.
            WorldBloodSettings.edit(new BloodSettings.TextureBatchEdit(edited.revision() + 1,
                    List.of("hosttest:entity/marsh_hound|ALLOW|0.0,0.0,0.5,0.5")));
            host.client.tick(1);
            assertEquals(List.of("hosttest:entity/marsh_hound|ALLOW|0.0,0.0,0.5,0.5"), WorldBloodSettings.textureRules());
            WorldBloodSettings.edit(new BloodSettings.TextureClearEdit(edited.revision() + 2, List.of("hosttest:entity/marsh_hound"), false));
            host.client.tick(1);
            assertEquals(List.of(), WorldBloodSettings.textureRules());
        } finally {
            // The hound is set back to AUTO at whatever revision is current, so the reset succeeds
            // even if the test stopped partway.
            WorldBloodSettings.edit(new BloodSettings.EntityEdit(WorldBloodSettings.snapshot().revision(), hound, Mode.AUTO, null, true));
            host.client.tick(1);
        }
        assertEquals(Mode.AUTO, WorldBloodSettings.clientMode(hound));
    }
}
