/*
 * Merges many single-cell quads into fewer, larger ones. compact checks that all quads share one
 * plane, one corner winding and whole 1/16 cells, records each cell's coverage in a map, and asks
 * PuddleMask for rectangles. It then rebuilds corner arrays in the original winding. Any failed
 * check, or a merge that saves nothing, returns the input list itself.
 */
package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/** Losslessly merges 1/16-grid quads on one axis plane into fewer rectangles. */
public final class SurfaceQuadBatch {
    private SurfaceQuadBatch() {}
    public record Quad(double[] corners, int coverage) {
        @Override public boolean equals(Object o) {
            return o instanceof Quad q && (corners == q.corners || corners != null && corners.equals(q.corners)) && coverage == q.coverage;
        }
        @Override public int hashCode() { return (corners == null ? 0 : corners.hashCode()) * 31 + coverage; }
    }

    /** Compacts only when every quad is a distinct single grid cell on the first quad's plane with the same corner order; otherwise returns the source unchanged. */
    public static List<Quad> compact(List<Quad> source) {
        if (source.size() < 2 || source.size() > 16384) return source;
        double[] first = source.get(0).corners();
        if (first.length != 12) return source;
        int normal = -1;
        // The normal axis is the only coordinate that is equal across all four corners of the
        // first quad.
        for (int axis = 0; axis < 3; axis++) if (first[axis] == first[3 + axis] && first[axis] == first[6 + axis] && first[axis] == first[9 + axis]) {
            if (normal >= 0) return source; // More than one constant axis: degenerate quad.
            normal = axis;
        }
        if (normal < 0) return source;
        int u = (normal + 1) % 3, v = (normal + 2) % 3;
        // The first quad's winding becomes the template every other quad must match.
        int pattern = pattern(first, u, v);
        if (pattern < 0) return source;
        Long2IntOpenHashMap cells = new Long2IntOpenHashMap(source.size());
        for (Quad quad : source) {
            double[] c = quad.corners();
            if (quad.coverage() <= 0 || quad.coverage() > 255 || c.length != 12 || pattern(c, u, v) != pattern) return source;
            for (int q = 0; q < 4; q++) if (c[q * 3 + normal] != first[normal]) return source;
            double lowU = Math.min(c[u], c[6 + u]), lowV = Math.min(c[v], c[6 + v]);
            // pattern has already proved that lowU*16 and lowV*16 are whole numbers, so the casts
            // give exact cell indices.
            long key = PuddleMask.key((int) (lowU * 16.0D), (int) (lowV * 16.0D));
            // The map returns 0 for a missing key and coverage is at least 1, so a nonzero
            // previous value means the same cell appeared twice.
            if (cells.put(key, quad.coverage()) != 0) return source;
        }
        List<PuddleMask.Rect> rects = PuddleMask.of(cells).rectangles();
        if (rects.size() >= source.size()) return source;
        ArrayList<Quad> result = new ArrayList<>(rects.size());
        for (PuddleMask.Rect rect : rects) {
            double[] c = new double[12];
            for (int q = 0; q < 4; q++) {
                c[q * 3 + normal] = first[normal];
                // Bit 0 of each corner's two bits selects max u and bit 1 selects max v, which
                // restores the source winding on the merged rectangle in 1/16 units.
                c[q * 3 + u] = (((pattern >> (q * 2)) & 1) == 0 ? rect.minX() : rect.maxX()) / 16.0D;
                c[q * 3 + v] = (((pattern >> (q * 2)) & 2) == 0 ? rect.minZ() : rect.maxZ()) / 16.0D;
            }
            result.add(new Quad(c, rect.coverage()));
        }
        return List.copyOf(result);
    }

    /** Packs each corner's position within its grid cell, two bits per corner in order, or returns -1 when the quad is not one grid cell walked around its edges. */
    private static int pattern(double[] c, int u, int v) {
        if (c.length != 12) return -1;
        // In a quad walked around its edges, corners 0 and 2 are opposite, so their minimum is the
        // cell's low corner.
        double lowU = Math.min(c[u], c[6 + u]), lowV = Math.min(c[v], c[6 + v]);
        if (!Double.isFinite(lowU) || !Double.isFinite(lowV)
                || lowU * 16.0D != (int) (lowU * 16.0D) || lowV * 16.0D != (int) (lowV * 16.0D)) return -1;
        int result = 0, seen = 0, previous = -1, first = -1;
        for (int q = 0; q < 4; q++) {
            double a = c[q * 3 + u] - lowU, b = c[q * 3 + v] - lowV;
            // Offsets must be exactly 0 or 1/16, compared without tolerance.
            if ((a != 0.0D && a != 1.0D / 16.0D) || (b != 0.0D && b != 1.0D / 16.0D)) return -1;
            int corner = (a == 0.0D ? 0 : 1) | (b == 0.0D ? 0 : 2);
            // Each step must change exactly one of the two bits and reach a corner not used
            // before.
            if ((seen & (1 << corner)) != 0 || previous >= 0 && Integer.bitCount(previous ^ corner) != 1) return -1;
            if (q == 0) first = corner;
            seen |= 1 << corner;
            result |= corner << (q * 2);
            previous = corner;
        }
        // Example: corners at offsets (0,0), (1/16,0), (1/16,1/16), (0,1/16) give codes 0, 1, 3, 2
        // and pattern 0 + 4 + 48 + 128 = 180; the closing step from 2 back to 0 changes one bit,
        // so the quad is accepted.
        return Integer.bitCount(previous ^ first) == 1 ? result : -1;
    }
}
