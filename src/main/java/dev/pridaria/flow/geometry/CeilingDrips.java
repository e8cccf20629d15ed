/*
 * Picks the point on a ceiling that drips fall from. A previous point is kept while any surface
 * still contains it, so the emitter stays put.
 */
package dev.pridaria.flow.geometry;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/** Chooses a stable drip emitter from ceiling geometry, independent of Minecraft classes. */
public final class CeilingDrips {
    private CeilingDrips() {}

    public record Point(double x, double y, double z) {}

    public record Surface(double minX, double maxX, double y, double minZ, double maxZ) {
        public double area() {
            return Math.max(0D, maxX - minX) * Math.max(0D, maxZ - minZ);
        }

        public boolean contains(Point point) {
            // Bounds are strict, so a point on an edge is outside, and the height must match
            // within 1e-5.
            return Math.abs(point.y - y) < 1.0E-5D
                    && point.x > minX
                    && point.x < maxX
                    && point.z > minZ
                    && point.z < maxZ;
        }
    }

    public static Point select(List<Surface> surfaces, Point previous, double u, double v) {
        // A previous point still inside some surface is returned unchanged, even when a larger
        // surface exists.
        if (previous != null && surfaces.stream().anyMatch(surface -> surface.contains(previous)))
            return previous;
        Optional<Surface> surface = surfaces.stream()
                .filter(candidate -> candidate.area() > 1.0E-5D)
                .max(Comparator.comparingDouble(Surface::area));
        if (surface.isEmpty())
            return null;
        Surface selected = surface.get();
        // u and v are mapped into the middle 70% of each side: u=0 lands 15% in from minX, u=1 at
        // 85%, and u=0.5 at the centre.
        return new Point(
                selected.minX + (selected.maxX - selected.minX) * (0.15D + 0.7D * clamp(u)),
                selected.y,
                selected.minZ + (selected.maxZ - selected.minZ) * (0.15D + 0.7D * clamp(v)));
    }

    private static double clamp(double value) {
        // NaN or infinite input becomes 0.5, which maps to the centre.
        return Double.isFinite(value) ? Math.max(0D, Math.min(1D, value)) : 0.5D;
    }
}
