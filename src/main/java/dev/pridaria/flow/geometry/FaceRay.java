package dev.pridaria.flow.geometry;

/**
 * First contact between a line segment and a quad split into two triangles, Möller-Trumbore.
 *
 * Degenerate triangles are skipped individually rather than abandoning the quad, so the quad's
 * other half can still be hit.
 */
public final class FaceRay {
    private static final double EPSILON = 1.0e-12;

    private FaceRay() {
    }

    /**
     * The fraction of the segment from (ox, oy, oz) to (ox + dx, oy + dy, oz + dz) at which it
     * first meets the quad, or NaN for a miss.
     */
    public static double meet(final double[] corners,
            final double ox, final double oy, final double oz,
            final double dx, final double dy, final double dz) {
        // corners must hold at least four points. The quad is split along the diagonal from corner
        // 0 to corner 2.
        final double first = triangle(corners, 0, 1, 2, ox, oy, oz, dx, dy, dz);
        final double second = triangle(corners, 0, 2, 3, ox, oy, oz, dx, dy, dz);
        if (Double.isNaN(first)) {
            return second;
        }
        if (Double.isNaN(second)) {
            return first;
        }
        // A segment crossing the shared diagonal can hit both halves, and the nearer contact wins.
        return Math.min(first, second);
    }

    /** Whether the quad's bounding box overlaps the given box. */
    public static boolean near(final double[] corners,
            final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ) {
        return overlaps(corners, 0, minX, maxX)
                && overlaps(corners, 1, minY, maxY)
                && overlaps(corners, 2, minZ, maxZ);
    }

    private static boolean overlaps(final double[] corners, final int axis,
            final double lo, final double hi) {
        // Only the first four corners are read.
        final double a = corners[axis];
        final double b = corners[3 + axis];
        final double c = corners[6 + axis];
        final double d = corners[9 + axis];
        return Math.max(Math.max(a, b), Math.max(c, d)) >= lo
                && Math.min(Math.min(a, b), Math.min(c, d)) <= hi;
    }

    private static double triangle(final double[] c, final int i, final int j, final int k,
            final double ox, final double oy, final double oz,
            final double dx, final double dy, final double dz) {
        final double ex = c[j * 3] - c[i * 3];
        final double ey = c[j * 3 + 1] - c[i * 3 + 1];
        final double ez = c[j * 3 + 2] - c[i * 3 + 2];
        final double fx = c[k * 3] - c[i * 3];
        final double fy = c[k * 3 + 1] - c[i * 3 + 1];
        final double fz = c[k * 3 + 2] - c[i * 3 + 2];
        final double px = dy * fz - dz * fy;
        final double py = dz * fx - dx * fz;
        final double pz = dx * fy - dy * fx;
        final double det = ex * px + ey * py + ez * pz;
        // det scales with the segment length and the triangle's size, so this fixed bound is in
        // cubed model units.
        if (Math.abs(det) < EPSILON) {
            return Double.NaN; // segment parallel to the triangle, or a degenerate triangle
        }
        final double inv = 1.0 / det;
        final double tx = ox - c[i * 3];
        final double ty = oy - c[i * 3 + 1];
        final double tz = oz - c[i * 3 + 2];
        // u and v are barycentric coordinates. Both bounds are inclusive, so hits on an edge
        // count.
        final double u = (tx * px + ty * py + tz * pz) * inv;
        if (u < 0.0 || u > 1.0) {
            return Double.NaN;
        }
        final double qx = ty * ez - tz * ey;
        final double qy = tz * ex - tx * ez;
        final double qz = tx * ey - ty * ex;
        final double v = (dx * qx + dy * qy + dz * qz) * inv;
        if (v < 0.0 || u + v > 1.0) {
            return Double.NaN;
        }
        final double t = (fx * qx + fy * qy + fz * qz) * inv;
        // The direction is the whole segment, so t in 0 .. 1 keeps the hit between the two ends,
        // ends included.
        return t < 0.0 || t > 1.0 ? Double.NaN : t;
    }
}
