/*
 * Selects the puddle mask cells that lie under water by sampling the plane at each cell's centre
 * and comparing the result with the water height.
 */
package dev.pridaria.flow.geometry;

import java.util.HashSet;
import java.util.Set;

public final class WaterCoverage {
    private WaterCoverage() {}

    /** Returns the mask cells whose surface point lies below the water height. */
    public static Set<Long> submerged(SurfaceRaster.Plane plane, PuddleMask mask, double waterHeight) {
        var result = new HashSet<Long>();
        for (long key : mask.cells().keySet()) {
            // Cell centres sit at (index + 0.5) / 16, so cell 3 samples at 0.21875.
            double a = (PuddleMask.x(key) + 0.5) / 16.0;
            double b = (PuddleMask.z(key) + 0.5) / 16.0;
            double y = SurfaceRaster.componentFromAxes(plane.frame(), plane.height(), a, b, 1);
            // The tolerance leaves a cell exactly at water height out of the set.
            if (y < waterHeight - 1.0e-6) result.add(key);
        }
        return result;
    }
}
