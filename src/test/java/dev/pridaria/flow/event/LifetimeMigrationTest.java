/*
 * Checks how server start updates blood lifetime config values according to the stored defaults
 * version. start writes the given values in VALUES order, posts ServerStartingEvent, and reads all
 * five back. The finally block writes the current defaults back and saves them for later tests.
 */
package dev.pridaria.flow.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.SharedSettings;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

class LifetimeMigrationTest {
    /**
     * The order here is the order of start's int arguments: version, min, max, dissolve, fade.
     */
    private static final List<ModConfigSpec.IntValue> VALUES = List.of(BloodMarksConfig.LIFETIME_DEFAULTS_VERSION,
            BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS, BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS,
            BloodMarksConfig.WATER_DISSOLVE_TICKS, BloodMarksConfig.BLOOD_FADE_DURATION_TICKS);

    /** Starts the server on a config holding these values (version, min, max, dissolve, fade); answers them after. */
    private static List<Integer> start(Host host, int... values) {
        // Only the first values.length entries are written; any value not passed keeps whatever it
        // held before.
        for (int i = 0; i < values.length; i++) VALUES.get(i).set(values[i]);
        host.post(new ServerStartingEvent(host.server));
        return VALUES.stream().map(BloodMarksConfig::get).toList();
    }

    @Test
    void oldDefaultsMoveOnceAndEditsStay() {
        Host host = StartedHost.get();
        try {
            // Version 0 with old values moves all four to 46, 94, 60, 50 and raises the version to
            // 2.
            assertEquals(List.of(2, 46, 94, 60, 50), start(host, 0, 180, 240, 10, 40));
            // Version 1 already moved the lifetimes; an edited dissolve time stays.
            assertEquals(List.of(2, 180, 240, 12, 50), start(host, 1, 180, 240, 12, 40));
            // At version 2 nothing moves, even though the values match the old defaults.
            assertEquals(List.of(2, 180, 240, 10, 40), start(host, 2, 180, 240, 10, 40));
        } finally {
            start(host, 2, 46, 94, 60, 50);
            SharedSettings.save();
        }
    }
}
