/*
 * Checks that three files stay in step: a world's server config, the shared settings file under
 * config, and the world's synced record. The first test changes a value, then edits the shared and
 * world files as another world and a player would. It reloads the server config and checks that
 * the shared change is taken while the world's own edit is kept and spread back. The second test
 * drives LatestWriter with a queue it runs by hand.
 */
package dev.pridaria.flow.config;

import static dev.pridaria.flow.StartedHost.written;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.util.LatestWriter;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import standin.Host;

class SharedSettingsTest {
    @Test
    void startingWorldTakesSharedChangesAndKeepsItsOwnEdits() throws Exception {
        Host host = StartedHost.get();
        Path shared = host.runDir.resolve("config/pridaria_flow/server-settings.toml");
        Path world = host.runDir.resolve("world/serverconfig/bloodmarks-server.toml");
        Path record = host.runDir.resolve("world/serverconfig/bloodmarks-server.synced.properties");
        // The server ModConfig is needed to load the world's config again, as a world start does.
        ModConfig server = host.container.getConfigs().stream().filter(c -> c.getType() == ModConfig.Type.SERVER).findFirst().orElseThrow();
        try {
            // A change from the settings menu goes to the world's file, the shared file and the record.
            SharedSettings.change(BloodMarksConfig.MAX_DROPLETS_PER_HIT, 27);
            // The record keeps each synced value under its section and key, here
            // general.maxDropletsPerHit.
            written(record, "general.maxDropletsPerHit=27");
            assertTrue(Files.readString(shared).contains("maxDropletsPerHit = 27"));
            assertTrue(Files.readString(world).contains("maxDropletsPerHit = 27"));
            // Another world changes the shared file; this world's own file is edited while it is stopped.
            Files.writeString(shared, Files.readString(shared).replace("maxDropletsPerHit = 27", "maxDropletsPerHit = 29"));
            Files.writeString(world, Files.readString(world).replace("bloodSprayReach = 4.0", "bloodSprayReach = 5.5"));
            // Reloading acts as the world starting again: the shared 29 differs from the record's
            // 27 and is taken, while 5.5 differs from what was synced and is kept as this world's
            // edit.
            host.loadConfig(server, false);
            assertEquals(29, BloodMarksConfig.get(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
            assertEquals(5.5, BloodMarksConfig.get(BloodMarksConfig.BLOOD_SPRAY_REACH));
            assertTrue(Files.readString(world).contains("maxDropletsPerHit = 29"));
            // The kept edit then becomes the record's synced value and is copied into the shared
            // file.
            written(record, "general.bloodSprayReach=5.5");
            assertTrue(Files.readString(shared).contains("bloodSprayReach = 5.5"));
        } finally {
            // Changing both values back through SharedSettings returns all three files to their
            // defaults for later tests.
            SharedSettings.change(BloodMarksConfig.MAX_DROPLETS_PER_HIT, 24);
            SharedSettings.change(BloodMarksConfig.BLOOD_SPRAY_REACH, 4.0);
        }
    }

    @Test
    void queuedWritesMergeIntoOneDrain() {
        ArrayDeque<Runnable> queue = new ArrayDeque<>();
        List<String> written = new ArrayList<>();
        // The first argument schedules a drain onto the hand-run queue; the second writes one key
        // and value.
        LatestWriter<String, String> writer = new LatestWriter<>(queue::add, (key, value) -> written.add(key + "=" + value));
        writer.submit("a", "1");
        writer.submit("b", "x");
        // The merge function joins the pending "1" with the new "2" into "12", so key a still
        // needs only one write.
        writer.submit("a", "2", String::concat);
        // Three submits put only one drain on the queue, because one is already pending.
        assertEquals(1, queue.size());
        // flush(1) reports false while the queued drain has not run yet.
        assertFalse(writer.flush(1));
        queue.poll().run();
        // Key a is written after b, which follows its latest submit rather than its first.
        assertEquals(List.of("b=x", "a=12"), written);
        assertTrue(writer.flush(1));
    }
}
