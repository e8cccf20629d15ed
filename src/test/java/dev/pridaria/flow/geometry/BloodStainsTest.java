/*
 * Unit checks on BloodStains. Washing a part removes or thins only the marks placed on it, and a
 * wash that changes nothing keeps the same instance. Mark construction validates strength and
 * masks colour, and hit marks extend existing stains.
 */
package dev.pridaria.flow.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class BloodStainsTest {
    private static final int ARM = BloodStains.place(0.3, 1.2, 0.0);

    @Test
    void fullWashCleansOnlyThePartWithinReach() {
        BloodStains.Mark wound = new BloodStains.Mark(1, 0xA50315, 255, ARM);
        BloodStains.Mark residue = new BloodStains.Mark(2, 0xA50315, 200);
        BloodStains stains = new BloodStains(List.of(wound, residue));
        // A strength 3.0 wash on the arm's part removes the arm mark and keeps the residue, which
        // has no placement. Part -1 at 3.0 clears every mark.
        BloodStains washed = stains.washed(BodyGrime.part(ARM), 3.0);
        assertEquals(List.of(residue), washed.marks());
        assertTrue(stains.washed(-1, 3.0).isEmpty());
    }

    @Test
    void weakWashThinsAndNothingWithinReachKeepsTheSameInstance() {
        BloodStains stains = new BloodStains(List.of(new BloodStains.Mark(1, 0xA50315, 255, ARM)));
        // At wash strength 1.0 a mark of 255 is thinned to 128 rather than removed.
        assertEquals(128, stains.washed(-1, 1.0).marks().get(0).strength());
        assertSame(stains, stains.washed(BodyGrime.part(ARM) + 1, 3.0));
        assertSame(BloodStains.EMPTY, BloodStains.EMPTY.washed(-1, 3.0));
    }

    @Test
    void markRejectsStrengthOutOfRange() {
        assertThrows(IllegalArgumentException.class, () -> new BloodStains.Mark(1, 0, 0));
        assertEquals(0x123456, new BloodStains.Mark(1, 0xFF123456).color());
    }

    @Test
    void hitMakesMarksThatExtendTheOldStains() {
        List<BloodStains.Mark> marks = BloodStains.hit(6.0, true, 0xA50315, 42L);
        assertFalse(marks.isEmpty());
        assertTrue(marks.size() <= BloodStains.HIT_MARKS);
        BloodStains grown = BloodStains.EMPTY.add(marks);
        assertTrue(grown.extendsFrom(BloodStains.EMPTY));
    }
}
