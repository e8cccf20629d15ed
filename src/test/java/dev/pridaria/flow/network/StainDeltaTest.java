/*
 * StainDelta lists the marks added between two stains lists and applies them only where the base
 * matches the announced hash. It gives null for a shrink.
 */
package dev.pridaria.flow.network;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.geometry.BloodStains;
import java.util.List;
import org.junit.jupiter.api.Test;

class StainDeltaTest {
    @Test
    void addedMarksApplyOnlyToTheAnnouncedStains() {
        BloodStains old = new BloodStains(List.of(new BloodStains.Mark(1, 0xAA0000)));
        BloodStains next = old.append(List.of(new BloodStains.Mark(2, 0xBB0000)));
        List<BloodStains.Mark> added = StainDelta.added(old, next);
        assertEquals(1, added.size());
        assertEquals(next, StainDelta.apply(old, 1, old.hashCode(), added));
        // Applied to EMPTY instead of old, the same delta gives null.
        assertNull(StainDelta.apply(BloodStains.EMPTY, 1, old.hashCode(), added));
        assertNull(StainDelta.added(next, old));
    }
}
