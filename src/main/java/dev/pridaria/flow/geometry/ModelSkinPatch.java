/*
 * Interpolates position and normal over a skin face that is either a native triangle or a quad cut
 * along one diagonal, and clips UV rectangles to one half of such a quad. Quad corners 0 to 3 sit
 * at UV (0,0), (1,0), (1,1), (0,1), three floats each in the arrays. DIAGONAL_02 cuts from corner
 * 0 to 2; any other non-TRIANGLE mode cuts from corner 1 to 3. For the diagonal modes, sample,
 * samplePose and clipHalf's inside test pick halves with the same comparisons, matching the
 * triangles half returns.
 */
package dev.pridaria.flow.geometry;

public final class ModelSkinPatch {
    public static final int TRIANGLE = 1;
    public static final int DIAGONAL_02 = 2;
    public static final int DIAGONAL_13 = 3;
    /**
     * Each domain is a half's triangle as three UV points; index 0 is the half with u >= v for
     * SPLIT_02 and with u + v <= 1 for SPLIT_13.
     */
    private static final ModelTriangleDomain[] SPLIT_02 = {
        ModelTriangleDomain.of(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F}),
        ModelTriangleDomain.of(new float[]{0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F})
    };
    private static final ModelTriangleDomain[] SPLIT_13 = {
        ModelTriangleDomain.of(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F}),
        ModelTriangleDomain.of(new float[]{1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F})
    };

    private ModelSkinPatch() {
    }

    /**
     * True only if the first normal is nonzero and every later one up to corners is an exact
     * positive multiple of it, with a cross product exactly zero and a positive dot product. For
     * example, (0,1,0) and (0,2,0) pass, while (0,-1,0) fails on the dot product; there is no
     * tolerance for rounding.
     */
    public static boolean constantDirection(float[] normals, int corners) {
        double x = normals[0];
        double y = normals[1];
        double z = normals[2];
        if (x * x + y * y + z * z <= 0.0) {
            return false;
        }
        for (int corner = 1; corner < corners; corner++) {
            int at = corner * 3;
            double a = normals[at];
            double b = normals[at + 1];
            double c = normals[at + 2];
            if (y * c - z * b != 0.0
                || z * a - x * c != 0.0
                || x * b - y * a != 0.0) {
                return false;
            }
            if (x * a + y * b + z * c <= 0.0) {
                return false;
            }
        }
        return true;
    }

    public static ModelTriangleDomain half(int mode, int half) {
        return (mode == DIAGONAL_13 ? SPLIT_13 : SPLIT_02)[half];
    }

    public static double sample(
        int mode,
        ModelTriangleDomain domain,
        float[] p,
        int axis,
        double u,
        double v
    ) {
        if (mode == TRIANGLE) {
            return domain.nativeSample(p, axis, u, v);
        }
        if (mode == DIAGONAL_02) {
            // Points on the diagonal use only corners 0 and 2, so both halves give the identical
            // value there.
            if (u == v) {
                return p[axis] + u * ((double) p[6 + axis] - p[axis]);
            }
            // Below the diagonal the result is corner 0 plus (u-v) along edge 0-1 and v along edge
            // 0-2; at (1,0) this gives corner 1.
            if (v <= u) {
                return p[axis]
                    + (u - v) * ((double) p[3 + axis] - p[axis])
                    + v * ((double) p[6 + axis] - p[axis]);
            }
            return p[axis]
                + u * ((double) p[6 + axis] - p[axis])
                + (v - u) * ((double) p[9 + axis] - p[axis]);
        }
        // The lower half of the 1-3 cut uses u along edge 0-1 and v along edge 0-3; the upper half
        // measures back from corner 2, so (0,1) yields corner 3.
        if ((1.0 - u - v) >= 0.0) {
            return p[axis]
                + u * ((double) p[3 + axis] - p[axis])
                + v * ((double) p[9 + axis] - p[axis]);
        }
        return p[6 + axis]
            + (1.0 - u) * ((double) p[9 + axis] - p[6 + axis])
            + (1.0 - v) * ((double) p[3 + axis] - p[6 + axis]);
    }

    /**
     * Writes position x, y, z to output 0 to 2 and the normal to 3 to 5, choosing the triangle
     * with the same tests as sample; normals are blended linearly, not renormalised.
     */
    public static void samplePose(
        int mode,
        ModelTriangleDomain domain,
        float[] vertices,
        float[] normals,
        double u,
        double v,
        double[] output
    ) {
        if (mode == TRIANGLE) {
            domain.nativeSamplePose(vertices, normals, u, v, output);
            return;
        }
        if (mode == DIAGONAL_02 && u == v) {
            for (int i = 0; i < 6; i++) {
                float[] values = i < 3 ? vertices : normals;
                int axis = i % 3;
                output[i] = values[axis]
                    + u * ((double) values[6 + axis] - values[axis]);
            }
            return;
        }

        // base, second and third are corner offsets and a, b the weights along edges base-second
        // and base-third, so one loop serves all four triangles.
        int base = 0;
        int second;
        int third;
        double a;
        double b;
        if (mode == DIAGONAL_02) {
            if (v <= u) {
                second = 3;
                third = 6;
                a = u - v;
                b = v;
            } else {
                second = 6;
                third = 9;
                a = u;
                b = v - u;
            }
        } else if ((1.0 - u - v) >= 0.0) {
            second = 3;
            third = 9;
            a = u;
            b = v;
        } else {
            base = 6;
            second = 9;
            third = 3;
            a = 1.0 - u;
            b = 1.0 - v;
        }
        for (int i = 0; i < 6; i++) {
            float[] values = i < 3 ? vertices : normals;
            int axis = i % 3;
            output[i] = values[base + axis]
                + a * ((double) values[second + axis] - values[base + axis])
                + b * ((double) values[third + axis] - values[base + axis]);
        }
    }

    /**
     * Clips the rectangle from (u,v) of size du by dv against one half of the cut and writes the
     * polygon into out as UV pairs. It returns the vertex count, or 0 when the rectangle is empty
     * or non-finite or the clip leaves no positive-area polygon. The cut is the whole line u = v
     * or u + v = 1, not bounded by the unit square. For (0,0,1,1) in DIAGONAL_02 half 0 the output
     * is (0,0), (1,0), (1,1).
     */
    public static int clipHalf(
        int mode,
        int half,
        double u,
        double v,
        double du,
        double dv,
        double[] out
    ) {
        // A rectangle cut by one line has at most five corners, which fits in six pairs.
        if (out.length < 12) {
            throw new IllegalArgumentException("Six UV pairs required");
        }
        if (du <= 0.0
            || dv <= 0.0
            || !Double.isFinite(u + v + du + dv)) {
            return 0;
        }
        int count = 0;
        double lastX = u;
        double lastY = v + dv;
        // The walk starts from the last corner (u, v+dv), so the closing edge into corner 0 is
        // also tested for a crossing.
        boolean last = inside(mode, half, lastX, lastY);
        for (int corner = 0; corner < 4; corner++) {
            double x = corner == 1 || corner == 2 ? u + du : u;
            double y = corner >= 2 ? v + dv : v;
            boolean next = inside(mode, half, x, y);
            if (last != next) {
                double ix;
                double iy;
                // On a horizontal edge the crossing lies where the diagonal reaches that v; on a
                // vertical edge, where it reaches that u.
                if (lastY == y) {
                    iy = y;
                    ix = mode == DIAGONAL_02 ? y : 1.0 - y;
                } else {
                    ix = x;
                    iy = mode == DIAGONAL_02 ? x : 1.0 - x;
                }
                count = append(out, count, ix, iy);
            }
            if (next) {
                count = append(out, count, x, y);
            }
            lastX = x;
            lastY = y;
            last = next;
        }
        // Drops a closing point that repeats the first, since append removes only consecutive
        // repeats.
        if (count > 1
            && out[0] == out[(count - 1) * 2]
            && out[1] == out[(count - 1) * 2 + 1]) {
            count--;
        }
        // Shoelace sum, twice the signed area; the corner order makes a real clip positive, so a
        // result lying along the diagonal alone gives zero and is rejected.
        double area = 0.0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            area += out[i * 2] * out[j * 2 + 1] - out[j * 2] * out[i * 2 + 1];
        }
        return count >= 3 && area > 0.0 ? count : 0;
    }

    /**
     * Points on the diagonal count as inside both halves.
     */
    private static boolean inside(int mode, int half, double u, double v) {
        double side = mode == DIAGONAL_02 ? u - v : 1.0 - u - v;
        return half == 0 ? side >= 0.0 : side <= 0.0;
    }

    /**
     * Skips a point equal to the one just written, such as a crossing that falls on a corner.
     */
    private static int append(double[] out, int count, double u, double v) {
        if (count > 0
            && out[(count - 1) * 2] == u
            && out[(count - 1) * 2 + 1] == v) {
            return count;
        }
        out[count * 2] = u;
        out[count * 2 + 1] = v;
        return count + 1;
    }
}
