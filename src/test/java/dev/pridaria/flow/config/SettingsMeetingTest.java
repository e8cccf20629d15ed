/*
 * Checks how SettingsMeeting merges settings and how it writes lists as text. A world value that
 * differs from its last synced value is kept as a local edit. Any other key whose shared value
 * differs is taken, and the world's old value is reported as replaced.
 */
package dev.pridaria.flow.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SettingsMeetingTest {
    @Test
    void worldEditsAreKeptAndOtherSharedValuesTaken() {
        Map<String, Object> world = Map.of("edited", 5, "plain", 1, "same", true);
        // Traced: edited has world 5 but synced 3, so it is kept; plain has world 1 equal to
        // synced 1 and shared 2, so it is taken; same is equal in all three maps, so it is in
        // neither list.
        Map<String, String> synced = Map.of("edited", "3", "plain", "1", "same", "true");
        Map<String, Object> shared = Map.of("edited", 9, "plain", 2, "same", true);
        SettingsMeeting.Plan plan = SettingsMeeting.plan(world, synced, shared);
        assertEquals(List.of("edited"), plan.kept());
        assertEquals(Map.of("plain", 2), plan.take());
        assertEquals(Map.of("plain", 1), plan.replaced());
    }

    @Test
    void listsAreWrittenQuotedAndEscaped() {
        // Every element is quoted and inner quotes are escaped, so the element b"c is written as
        // "b\"c".
        assertEquals("[\"a\",\"b\\\"c\"]", SettingsMeeting.text(List.of("a", "b\"c")));
    }
}
