package dev.pridaria.flow.geometry;

/** Picks the face under a screen point from projected face corners. */
public final class ScreenFaces {

    /** A picked face with its interpolated UV and depth. */
    public record Spot(int face, double u, double v, double z) {}

    private ScreenFaces() {}

    /**
     * Finds the triangle with the greatest depth under {@code (px, py)}. Each face occupies four corner
     * slots; on exactly equal depths the earlier face is kept.
     */
    public static Spot pick(double px, double py, int count, int[] corners,
                            float[] x, float[] y, float[] z, float[] u, float[] v) {
        Spot best = null;
        for (int face = 0; face < count; face++) {
            int base = face * 4;
            // Fans triangles from the face's first corner. A face with fewer than three corners
            // adds none.
            for (int turn = 1; turn + 1 < corners[face]; turn++) {
                int a = base, b = base + turn, c = base + turn + 1;
                double den = (y[b] - y[c]) * (x[a] - x[c]) + (x[c] - x[b]) * (y[a] - y[c]);
                // Triangles with no area on screen are skipped, which also avoids dividing by
                // zero.
                if (Math.abs(den) < 1.0e-9) continue;
                double wa = ((y[b] - y[c]) * (px - x[c]) + (x[c] - x[b]) * (py - y[c])) / den;
                double wb = ((y[c] - y[a]) * (px - x[c]) + (x[a] - x[c]) * (py - y[c])) / den;
                double wc = 1 - wa - wb;
                // The small negative tolerance lets points on shared edges hit either triangle.
                if (wa < -1.0e-6 || wb < -1.0e-6 || wc < -1.0e-6) continue;
                double depth = wa * z[a] + wb * z[b] + wc * z[c];
                // Strict comparison keeps the earlier triangle or face when depths are equal.
                if (best != null && depth <= best.z()) continue;
                best = new Spot(face,
                        wa * u[a] + wb * u[b] + wc * u[c],
                        wa * v[a] + wb * v[b] + wc * v[c],
                        depth);
            }
        }
        return best;
    }
}
