/*
 * Checks the drop size encoding: sizeFor and count invert each other for 0 to 4096 pixels. Flight
 * shapes decode into runs around the centre. Spray sizes grow with damage, and breaking up a drop
 * keeps its pixel total.
 */
package dev.pridaria.flow.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class DropPixelsTest {
    @Test
    void sizeAndCountRoundTrip() {
        for (int n = 0; n <= 4096; n++) assertEquals(n, DropPixels.count(DropPixels.sizeFor(n)));
        assertEquals(12, DropPixels.count(0.83F));
        assertEquals(4.0, DropPixels.width(13), 0.1);
    }

    @Test
    void flightRunsDecodeAroundTheDropCentre() {
        FlightShape.Drawn drawn = FlightShape.of(12, 99, 0, 0, 1, 7L);
        boolean centre = false;
        for (int run : drawn.runs()) {
            assertTrue(DropPixels.Shape.from(run) <= DropPixels.Shape.to(run));
            assertTrue(DropPixels.Shape.density(run) > 0 && DropPixels.Shape.density(run) <= 255);
            // A run covers the centre when it lies on row 0 and spans column 0; at least one run
            // must.
            centre |= DropPixels.Shape.row(run) == 0 && DropPixels.Shape.from(run) <= 0 && DropPixels.Shape.to(run) >= 0;
        }
        assertTrue(centre);
    }

    @Test
    void volleySizesFollowDamageAndBreakingUpKeepsPixels() {
        float[] small = SprayPlan.sizes(8, 1.0), big = SprayPlan.sizes(8, 20.0);
        int smallPixels = 0, bigPixels = 0;
        for (int i = 0; i < 8; i++) {
            smallPixels += DropPixels.count(small[i]);
            bigPixels += DropPixels.count(big[i]);
            // At damage 20, every drop in the volley holds 2 to 96 pixels.
            assertTrue(DropPixels.count(big[i]) >= 2 && DropPixels.count(big[i]) <= 96);
        }
        assertTrue(bigPixels > smallPixels);
        // A 50-pixel drop breaks into 3 pieces whose counts still sum to 50.
        SprayPlan.Drop drop = new SprayPlan.Drop(0, 0, 0, 1, 0, 0, DropPixels.sizeFor(50), 1.4f);
        List<SprayPlan.Drop> pieces = SprayPlan.breakUp(List.of(drop));
        assertEquals(3, pieces.size());
        assertEquals(50, pieces.stream().mapToInt(p -> DropPixels.count(p.size())).sum());
    }
}
