/*
 * Checks that the mod's server and client config files are written with their defaults and that
 * hand edits to them take effect on reload. The edit helper swaps one value's text, reloads that
 * config type, runs a check, and then restores and reloads the original text whatever the outcome.
 */
package dev.pridaria.flow.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.pridaria.flow.StartedHost;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import standin.Host;

class ConfigFilesTest {
    /** Edits a value in a config file as a player would, reloads it, and puts the file back. */
    private static void edit(Host host, ModConfig.Type type, Path file, String from, String to, Runnable check) throws Exception {
        String text = Files.readString(file);
        // Failing early matters here: if the default text were missing, replace would change
        // nothing and the check would run against the defaults.
        assertTrue(text.contains(from), file + " holds " + from);
        try {
            Files.writeString(file, text.replace(from, to));
            host.reloadConfigs(type);
            check.run();
        } finally {
            // Restoring in finally puts the shared host back at its defaults for other tests, even
            // when the check throws.
            Files.writeString(file, text);
            host.reloadConfigs(type);
        }
    }

    @Test
    void filesAreWrittenWithDefaultsAndEditsAreReloaded() throws Exception {
        Host host = StartedHost.get();
        edit(host, ModConfig.Type.SERVER, host.runDir.resolve("world/serverconfig/bloodmarks-server.toml"),
                "maxDropletsPerHit = 24", "maxDropletsPerHit = 31", () -> {
                    assertEquals(31, BloodMarksConfig.get(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
                    // A server edit must also reach the shared settings store, not only the live
                    // config value.
                    assertEquals(31, SharedSettings.stored(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
                });
        // Once edit returns, the restored default of 24 must be live again.
        assertEquals(24, BloodMarksConfig.get(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
        edit(host, ModConfig.Type.CLIENT, host.runDir.resolve("config/bloodmarks-client.toml"),
                "waterTintSeconds = 20", "waterTintSeconds = 33",
                () -> assertEquals(33, BloodMarksConfig.get(BloodMarksConfig.WATER_TINT_SECONDS)));
    }
}
