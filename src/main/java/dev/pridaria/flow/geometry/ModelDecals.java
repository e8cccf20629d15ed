package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongToIntFunction;

/**
 * Pure geometry of BLOOD baked onto an ARBITRARY block's faces. The puddle mask
 * is axis-aligned; a model face is not. This projects each face onto a chosen
 * AXIS plane, so the blood lies along the face itself rather than floating off
 * its edge.
 */
public final class ModelDecals {

    private ModelDecals() {}

    /** One exposed quad, corners in FIXED UV order: indices 0..3 are u0v0,
     *  u1v0, u1v1, u0v1, each a packed (x,y,z). {@code nx, ny, nz} is the unit
     *  normal on the face's visible side, so every question about depth or
     *  facing asks <em>this</em> face, never the model's primary axis.
     *  {@code opacity} gates which texels take blood; null means every texel is
     *  solid. */
    public record Face(double[] corners, double nx, double ny, double nz,
                       Opacity opacity) {

        public Face(double[] corners, double nx, double ny, double nz) {
            this(corners, nx, ny, nz, null);
        }

        /**
         * The ONE builder for a model face: the normal is the quad's CROSS PRODUCT,
         * flipped if needed so it points along the {@code hint} direction. Returns
         * null for a degenerate quad.
         */
        public static Face of(double[] corners, double hx, double hy, double hz) {
            return of(corners, hx, hy, hz, null);
        }

        public static Face of(double[] corners, double hx, double hy, double hz,
                              Opacity opacity) {
            double ax = corners[3] - corners[0];   // corner0 -> corner1
            double ay = corners[4] - corners[1];
            double az = corners[5] - corners[2];
            double bx = corners[6] - corners[0];   // corner0 -> corner2
            double by = corners[7] - corners[1];
            double bz = corners[8] - corners[2];
            double nx = ay * bz - az * by;
            double ny = az * bx - ax * bz;
            double nz = ax * by - ay * bx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // The cross product uses the 0→1 side and the 0→2 diagonal, so a quad whose first two
            // corners coincide also returns null.
            if (!Double.isFinite(len) || len < 1e-12) return null;
            nx /= len; ny /= len; nz /= len;
            // A hint exactly square to the normal keeps the cross product's own direction.
            if (nx * hx + ny * hy + nz * hz < 0) { nx = -nx; ny = -ny; nz = -nz; }
            return new Face(corners, nx, ny, nz, opacity);
        }

        /**
         * Any axis other than 0 or 1 reads nz.
         */
        double normal(int axis) {
            return axis == 0 ? nx : axis == 1 ? ny : nz;
        }
    }

    /** How far off the blood plane a face square to the axis may lie and still take blood. */
    public static final double REACH = 6.0 / 64.0;

    /** Least facing toward the axis for a face to take blood; also the floor of the reach divisor. */
    static final double TILT = 0.3;
    /** {@link #REACH} at the steepest accepted tilt. */
    public static final double MAX_REACH = 0.3125;
    public static final int TEXELS = 4096;
    /** Most texels along one side of a face. */
    static final int MAX_TEXELS = 64;

    /** The corners of the face under the centre of the given bounds, laid over
     *  those bounds, or null when no face is there. */
    public static double[] onModel(List<Face> faces, int ax, int au, int av, int sign,
                                   double n, double u0, double u1, double v0,
                                   double v1) {
        // The face under the bounds' centre decides the plane for the whole rectangle.
        int best = new Facing(faces, ax, au, av, sign).under(n, (u0 + u1) * 0.5, (v0 + v1) * 0.5);
        return best < 0 ? null : onFace(faces.get(best), ax, au, av, u0, u1, v0, v1);
    }

    /** The face's plane over the given (u,v) bounds, corners in fixed UV order. */
    public static double[] onFace(Face face, int ax, int au, int av,
                                  double u0, double u1, double v0, double v1) {
        double[] out = new double[12];
        for (int i = 0; i < 4; i++) {
            double u = (i == 1 || i == 2) ? u1 : u0;
            double v = (i >= 2) ? v1 : v0;
            out[i * 3 + au] = u;
            out[i * 3 + av] = v;
            // Depth comes from the face's plane, extended past its edges when the bounds are
            // larger than the face.
            out[i * 3 + ax] = surface(face, ax, au, av, u, v);
        }
        return out;
    }

    /**
     * The faces turned toward the axis, indexed into texel cells so the hot paths
     * ask the handful of faces under the point instead of all of them. Every
     * texel visit resolves its owner through {@link #under}.
     */
    public static final class Facing {
        private static final long MAX_CELLS = 262144L;
        private final List<Face> faces;
        private final int ax, au, av, sign;
        private final long cu, cv;         // cell origin
        private final int width, height;
        private final int[] start, items;  // grid csr
        private final int[] everywhere;    // faces asked for every point when there is no grid
        private final int[] turned;        // toward the axis enough to stain

        public Facing(List<Face> faces, int ax, int au, int av, int sign) {
            this(faces, ax, au, av, sign,
                    Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        /** Indexes only the part of each face inside the given (u,v) window;
         *  infinite bounds leave that side open. */
        public Facing(List<Face> faces, int ax, int au, int av, int sign,
                      double minU, double maxU, double minV, double maxV) {
            this.faces = faces;
            this.ax = ax;
            this.au = au;
            this.av = av;
            this.sign = sign;
            // The window at texel resolution, with one texel of slack on each side.
            long u0b = Double.isInfinite(minU) ? Long.MIN_VALUE : (long) Math.floor(minU * 16.0) - 1;
            long u1b = Double.isInfinite(maxU) ? Long.MAX_VALUE : (long) Math.floor(maxU * 16.0) + 1;
            long v0b = Double.isInfinite(minV) ? Long.MIN_VALUE : (long) Math.floor(minV * 16.0) - 1;
            long v1b = Double.isInfinite(maxV) ? Long.MAX_VALUE : (long) Math.floor(maxV * 16.0) + 1;

            ArrayList<Integer> keep = new ArrayList<>();
            ArrayList<long[]> spans = new ArrayList<>();
            long lu = Long.MAX_VALUE, hu = Long.MIN_VALUE, lv = Long.MAX_VALUE, hv = Long.MIN_VALUE;
            for (int i = 0; i < faces.size(); i++) {
                Face fc = faces.get(i);
                double toward = fc.normal(ax) * sign;
                // A two-sided face counts from EITHER direction. The threshold
                // sits at {@link #TILT}, not at zero: a face glanced edge-on
                // does not stain.
                if (fc.opacity() != null && fc.opacity().twoSided()) toward = Math.abs(toward);
                if (toward < TILT) continue;
                double[] c = fc.corners();
                double fu0 = Double.POSITIVE_INFINITY, fu1 = Double.NEGATIVE_INFINITY;
                double fv0 = Double.POSITIVE_INFINITY, fv1 = Double.NEGATIVE_INFINITY;
                for (int k = 0; k < 4; k++) {
                    fu0 = Math.min(fu0, c[k * 3 + au]);
                    fu1 = Math.max(fu1, c[k * 3 + au]);
                    fv0 = Math.min(fv0, c[k * 3 + av]);
                    fv1 = Math.max(fv1, c[k * 3 + av]);
                }
                // We CLIP to the window rather than skip a face leaving it.
                long cu0 = Math.max(u0b, (long) Math.floor(fu0 * 16.0 - 1e-6));
                long cu1 = Math.min(u1b, (long) Math.floor(fu1 * 16.0 + 1e-6));
                long cv0 = Math.max(v0b, (long) Math.floor(fv0 * 16.0 - 1e-6));
                long cv1 = Math.min(v1b, (long) Math.floor(fv1 * 16.0 + 1e-6));
                // A face wholly outside the window is left out of turned as well as the grid, so
                // texels() never visits it.
                if (cu0 > cu1 || cv0 > cv1) continue;
                keep.add(i);
                spans.add(new long[] { i, cu0, cu1, cv0, cv1 });
                lu = Math.min(lu, cu0); hu = Math.max(hu, cu1);
                lv = Math.min(lv, cv0); hv = Math.max(hv, cv1);
            }
            turned = keep.stream().mapToInt(Integer::intValue).toArray();
            // The fallback leaves width and height at 0, so every lookup misses the grid and walks
            // the full turned list.
            if (spans.isEmpty() || (hu - lu + 1) * (hv - lv + 1) > MAX_CELLS) {
                // Nothing to stain, or too many cells: every turned face answers
                // for every point.
                cu = 0; cv = 0; width = 0; height = 0;
                start = new int[1];
                items = new int[0];
                everywhere = turned;
                return;
            }
            cu = lu; cv = lv;
            // This fits in an int because width * height was just checked against MAX_CELLS.
            width = (int) (hu - lu + 1);
            height = (int) (hv - lv + 1);
            // Counting sort into compressed rows. Faces are first counted per cell one slot ahead,
            // then prefix-summed so start[p]..start[p+1] is cell p's range in items. Within a
            // cell, faces keep ascending index because spans are in face order.
            start = new int[width * height + 1];
            for (long[] s : spans)
                for (long gu = s[1]; gu <= s[2]; gu++)
                    for (long gv = s[3]; gv <= s[4]; gv++)
                        start[cell(gu, gv) + 1]++;
            for (int i = 0; i < width * height; i++) start[i + 1] += start[i];
            items = new int[start[width * height]];
            int[] fill = Arrays.copyOf(start, width * height);
            for (long[] s : spans)
                for (long gu = s[1]; gu <= s[2]; gu++)
                    for (long gv = s[3]; gv <= s[4]; gv++)
                        items[fill[cell(gu, gv)]++] = (int) s[0];
            everywhere = new int[0];
        }

        private int cell(long u, long v) {
            // Cells are u-major. The caller must keep (u,v) inside [cu, cu+width) × [cv,
            // cv+height); under() checks this before calling.
            return (int) (u - cu) * height + (int) (v - cv);
        }

        /** {@link #texels} without the key or the packed texel index. */
        public void texels(double n, double u0, double u1, double v0, double v1,
                    LongToIntFunction blood, Texels sink) {
            texels(n, u0, u1, v0, v1, blood, (face, key, quad, coverage) ->
                    sink.texel(face, quad, coverage));
        }

        /** {@link #texels} that also reports the texel's mask key. */
        public void texels(double n, double u0, double u1, double v0, double v1,
                    LongToIntFunction blood, Keyed sink) {
            texels(n, u0, u1, v0, v1, blood, (face, key, quad, coverage, texel) ->
                    sink.texel(face, key, quad, coverage));
        }

        /**
         * Visits each stainable texel of every turned face inside the (u,v)
         * bounds and within reach of {@code n}, with coverage read from
         * {@code blood} by the texel's mask key. A texel goes only to the face
         * {@link #under} its centre, so overlapping faces never paint the same
         * blood twice. {@code texel} is the quad's {@link #texelI packed} index,
         * which {@link ModelDecals#texelQuads} turns back into its quads.
         */
        public void texels(double n, double u0, double u1, double v0, double v1,
                    LongToIntFunction blood, Cut sink) {
            for (int face : turned) {
                Face fc = faces.get(face);
                double[] c = fc.corners();
                double lu = Double.POSITIVE_INFINITY, hu = Double.NEGATIVE_INFINITY;
                double lv = lu, hv = hu, lw = lu, hw = hu;
                for (int k = 0; k < 4; k++) {
                    lu = Math.min(lu, c[k * 3 + au]);
                    hu = Math.max(hu, c[k * 3 + au]);
                    lv = Math.min(lv, c[k * 3 + av]);
                    hv = Math.max(hv, c[k * 3 + av]);
                    lw = Math.min(lw, c[k * 3 + ax]);
                    hw = Math.max(hw, c[k * 3 + ax]);
                }
                // Only faces overlapping these bounds and the blood band.
                if (hu < u0 || lu >= u1 || hv < v0 || lv >= v1
                        || hw < n - reach(fc) || lw > n + reach(fc)) continue;
                // A three-corner face is a real TRIANGLE, not a degenerate quad
                // the grid would half-sample.
                double[] tri = triangle(c);
                if (tri != null) {
                    triangleTexels(face, tri, n, u0, u1, v0, v1, blood, sink);
                    continue;
                }
                // The quad's OWN packing.
                int bu = cut(fc.opacity() == null ? 0 : fc.opacity().across(), along(c, 0, 1, 3, 2));
                int bv = cut(fc.opacity() == null ? 0 : fc.opacity().down(), along(c, 0, 3, 1, 2));
                for (int i = 0; i < bu; i++) for (int j = 0; j < bv; j++) {
                    // Sample the texel CENTRE.
                    double fu = (i + 0.5) / bu;
                    double fv = (j + 0.5) / bv;
                    // A texel must be both opaque and stainable at its centre.
                    if (fc.opacity() != null && !(fc.opacity().opaque(fu, fv) && fc.opacity().stainable(fu, fv))) continue;
                    double pu = at(c, fu, fv, au);
                    double pv = at(c, fu, fv, av);
                    if (pu < u0 || pu >= u1 || pv < v0 || pv >= v1) continue;
                    double pn = (at(c, fu, fv, ax) - n) * sign;
                    if (pn < -reach(fc) || pn > reach(fc)) continue;
                    // Mask keys are taken at 16 per block, the same scale as the grid.
                    long key = PuddleMask.key((int) Math.floor(pu * 16.0),
                            (int) Math.floor(pv * 16.0));
                    int held = blood.applyAsInt(key);
                    // One point, one owner: only the face under it may paint it.
                    if (held > 0 && under(n, pu, pv) == face)
                        sink.texel(face, key, quadTexel(c, bu, bv, i, j), held, texel(i, j));
                }
            }
        }

        /**
         * The triangle's texels: each grid cell is clipped to the triangle and
         * the remaining fragment is fanned into quads.
         */
        private void triangleTexels(int face, double[] tri,
                double n, double u0, double u1, double v0, double v1,
                LongToIntFunction blood, Cut sink) {
            TriangleGrid g = TriangleGrid.of(tri);
            if (g == null) return;
            // Each of the three clips adds at most one corner to a convex polygon, so the unit
            // square grows to at most 4 → 5 → 6 → 7 corners. 16 doubles hold 8.
            double[] scratch = new double[16];   // a triangle · square clip
            double[] back = new double[16];      //   never reaches 8 vertices
            for (int i = 0; i < g.across; i++) for (int j = 0; j < g.down; j++) {
                double su0 = (double) i / g.across, su1 = (i + 1d) / g.across;
                double sv0 = (double) j / g.down, sv1 = (j + 1d) / g.down;
                scratch[0] = su0; scratch[1] = sv0;
                scratch[2] = su1; scratch[3] = sv0;
                scratch[4] = su1; scratch[5] = sv1;
                scratch[6] = su0; scratch[7] = sv1;
                int count = 4;
                double[] from = scratch, to = back;
                // Clipping ping-pongs between the two buffers, and each swap leaves the newest
                // polygon in from. It stops early once a clip leaves nothing.
                for (int e = 0; e < 3 && count > 0; e++) {
                    count = clip(from, count, g.shape, e, to);
                    double[] swap = from; from = to; to = swap;
                }
                // Fewer than three corners leave no area to draw.
                if (count < 3) continue;
                // The texel is owned by where its DRAWN fragment stands — the
                // fragment's own centroid, never the cell's.
                double cs = 0, ct = 0;
                // This is the plain average of the fragment's corners, not its area centroid.
                for (int k = 0; k < count; k++) {
                    cs += from[k * 2];
                    ct += from[k * 2 + 1];
                }
                cs /= count;
                ct /= count;
                double pu = g.at(cs, ct, au);
                double pv = g.at(cs, ct, av);
                if (pu < u0 || pu >= u1 || pv < v0 || pv >= v1) continue;
                double pn = (g.at(cs, ct, ax) - n) * sign;
                if (pn < -reach(faces.get(face)) || pn > reach(faces.get(face))) continue;
                Face fc = faces.get(face);
                double[] p = { g.at(cs, ct, 0), g.at(cs, ct, 1), g.at(cs, ct, 2) };
                if (fc.opacity() != null
                        && !Opacity.drawnAt(fc.opacity(), fc.corners(), p[0], p[1], p[2])) continue;
                if (!Opacity.pigmentAt(fc.opacity(), fc.corners(), p[0], p[1], p[2])) continue;
                long key = PuddleMask.key((int) Math.floor(pu * 16.0),
                        (int) Math.floor(pv * 16.0));
                int held = blood.applyAsInt(key);
                if (held <= 0 || under(n, pu, pv) != face) continue;
                // Every quad from one fragment shares the same key, coverage and packed texel.
                for (double[] quad : fanned(g, from, count))
                    sink.texel(face, key, quad, held, texel(i, j));
            }
        }

        /** How far off the plane a face may lie, widened for tilted faces. */
        private double reach(Face fc) {
            // Steeper faces get a wider band, capped by the TILT floor. A square-on face reaches
            // 6/64 = 0.09375, |normal| 0.5 reaches 0.1875, and anything at or below 0.3 reaches
            // 0.09375 / 0.3 = 0.3125, which is MAX_REACH.
            return REACH / Math.max(TILT, Math.abs(fc.normal(ax)));
        }

        /**
         * The face owning the point (u,v) at depth {@code n}: among the faces
         * containing the point within reach and drawn there, the one standing
         * furthest out, ties to the lower index. -1 when there is none.
         */
        public int under(double n, double u, double v) {
            int best = -1;
            double bestOut = Double.NEGATIVE_INFINITY;
            long pu = (long) Math.floor(u * 16.0);
            long pv = (long) Math.floor(v * 16.0);
            int from = 0, to = 0;
            if (pu >= cu && pu < cu + width && pv >= cv && pv < cv + height) {
                int p = cell(pu, pv);
                from = start[p];
                to = start[p + 1];
            }
            // Slots below to read the cell's items and the rest read everywhere. With a grid,
            // everywhere is empty; without one, from = to = 0. So exactly one list is walked, and
            // a point outside the grid finds no face.
            int count = to - from + everywhere.length;
            for (int slot = from; slot < from + count; slot++) {
                int i = slot < to ? items[slot] : everywhere[slot - to];
                Face fc = faces.get(i);
                // Point-in-quad uses only u and v; depth is checked next against the face's own
                // plane.
                if (!inside(fc, au, av, u, v)) continue;
                double on = surface(fc, ax, au, av, u, v);
                double out = (on - n) * sign;
                if (out < -reach(fc) || out > reach(fc)) continue;
                if (fc.opacity() != null) {
                    double[] point = new double[3];
                    point[ax] = on;
                    point[au] = u;
                    point[av] = v;
                    if (!Opacity.drawnAt(fc.opacity(), fc.corners(), point[0], point[1], point[2])) continue;
                }
                // A larger out lies further along sign from n, so the outermost surface wins. The
                // first candidate always beats NEGATIVE_INFINITY.
                if (out > bestOut || out == bestOut && i < best) {
                    bestOut = out;
                    best = i;
                }
            }
            return best;
        }
    }

    /** Packed (i,j) texel indices of a quad from a {@link Facing#texels} visit. */
    public static int texel(int i, int j) {
        // i sits in the low six bits and j above it, so both must lie in 0..63. Counts clamp to
        // MAX_TEXELS (64), so indices never pass 63. Example: texel(3, 5) = 3 | 320 = 323, and
        // texelI and texelJ give back 3 and 5.
        return i | (j << 6);
    }

    public static int texelI(int texel) {
        return texel & 63;
    }

    public static int texelJ(int texel) {
        return (texel >> 6) & 63;
    }

    /**
     * A model face's DRAWN quads for one packed texel: a single bilinear quad on
     * a quad face, the clipped fragment fanned into quads on a triangle; empty
     * when the texel lies outside the face's grid.
     */
    public static List<double[]> texelQuads(Face face, int texel) {
        // These counts must be worked out exactly as in Facing.texels so a packed index from a
        // visit maps back to the same quad.
        int i = texelI(texel);
        int j = texelJ(texel);
        double[] c = face.corners();
        double[] tri = triangle(c);
        if (tri == null) {
            int bu = cut(face.opacity() == null ? 0 : face.opacity().across(), along(c, 0, 1, 3, 2));
            int bv = cut(face.opacity() == null ? 0 : face.opacity().down(), along(c, 0, 3, 1, 2));
            return i < bu && j < bv ? List.of(quadTexel(c, bu, bv, i, j)) : List.of();
        }
        TriangleGrid g = TriangleGrid.of(tri);
        if (g == null || i >= g.across || j >= g.down) return List.of();
        double[] square = new double[16];
        double[] back = new double[16];
        // This is the same unit-square cell triangleTexels clips, so the fragment matches the one
        // drawn during the visit.
        square[0] = (double) i / g.across; square[1] = (double) j / g.down;
        square[2] = (i + 1d) / g.across; square[3] = (double) j / g.down;
        square[4] = (i + 1d) / g.across; square[5] = (j + 1d) / g.down;
        square[6] = (double) i / g.across; square[7] = (j + 1d) / g.down;
        int count = 4;
        double[] from = square, to = back;
        for (int e = 0; e < 3 && count > 0; e++) {
            count = clip(from, count, g.shape, e, to);
            double[] swap = from; from = to; to = swap;
        }
        return count < 3 ? List.of() : fanned(g, from, count);
    }

    /** The quad of texel (i,j) in FIXED UV order — the faces' own layout,
     *  whatever their proportions. */
    static double[] quadTexel(double[] c, int bu, int bv, int i, int j) {
        double[] q = new double[12];
        double u0 = (double) i / bu, u1 = (i + 1d) / bu;
        double v0 = (double) j / bv, v1 = (j + 1d) / bv;
        for (int k = 0; k < 4; k++)
            for (int a = 0; a < 3; a++)
                q[k * 3 + a] = at(c, (k == 1 || k == 2) ? u1 : u0, (k >= 2) ? v1 : v0, a);
        return q;
    }

    /**
     * A clipped polygon, triangulated as a fan and joined in pairs into quads:
     * each quad takes the fan's first corner and three consecutive ones. A
     * leftover single triangle repeats its last corner.
     */
    static List<double[]> fanned(TriangleGrid g, double[] poly, int count) {
        // count corners make count - 2 fan triangles, joined two by two. A pentagon gives
        // (0,1,2,3) and (0,3,4,4); a triangle gives the single quad (0,1,2,2).
        ArrayList<double[]> quads = new ArrayList<>((count - 1) / 2);
        for (int k = 1; k + 1 < count; k += 2) {
            double[] q = new double[12];
            for (int corner = 0; corner < 4; corner++) {
                int p = corner == 0 ? 0 : corner == 1 ? k : corner == 2 ? k + 1
                        : Math.min(k + 2, count - 1);
                for (int a = 0; a < 3; a++)
                    q[corner * 3 + a] = g.at(poly[p * 2], poly[p * 2 + 1], a);
            }
            quads.add(q);
        }
        return quads;
    }

    /**
     * A face's three real corners, dropping the first corner that coincides
     * with the one before it, or null when no neighbouring corners coincide.
     */
    static double[] triangle(double[] c) {
        // Each corner is compared with the next, wrapping 3 to 0, within a squared distance of
        // 1e-14. The later corner of the matching pair is removed, and the other three keep their
        // order.
        for (int drop = 0; drop < 4; drop++) {
            int next = (drop + 1) % 4;
            double dx = c[next * 3] - c[drop * 3];
            double dy = c[next * 3 + 1] - c[drop * 3 + 1];
            double dz = c[next * 3 + 2] - c[drop * 3 + 2];
            if (dx * dx + dy * dy + dz * dz > 1e-14) continue;
            double[] tri = new double[9];
            for (int src = 0, dst = 0; src < 4; src++)
                if (src != next) System.arraycopy(c, src * 3, tri, dst++ * 3, 3);
            return tri;
        }
        return null;
    }

    /**
     * A triangle mapped onto a unit (s,t) grid. A triangle nearly right-angled
     * at the corner opposite its longest side uses its two legs as axes; the
     * rest use the longest side as the s axis and the apex height as t.
     * {@code shape} is the triangle's three corners in (s,t).
     */
    record TriangleGrid(double[] origin, double[] first, double[] second,
                        int across, int down, double[] shape) {

        static final double SQUARE = 0.2;  // cosine below which a corner counts as square

        double at(double s, double t, int axis) {
            return origin[axis] + s * first[axis] + t * second[axis];
        }

        /** @param c the triangle, packed (x,y,z). */
        static TriangleGrid of(double[] c) {
            double[] side = new double[3];
            for (int i = 0; i < 3; i++) side[i] = distance(c, (i + 1) % 3, (i + 2) % 3);
            // Side i is the one opposite corner i, so a is the corner opposite the longest side
            // and b and o are that side's ends.
            int a = side[0] >= side[1] && side[0] >= side[2] ? 0
                    : side[1] >= side[2] ? 1 : 2;
            int b = (a + 1) % 3;
            int o = (a + 2) % 3;
            double[] e1 = new double[3], e2 = new double[3], oed = new double[3], ap = new double[3];
            for (int k = 0; k < 3; k++) {
                e1[k] = c[b * 3 + k] - c[a * 3 + k];
                e2[k] = c[o * 3 + k] - c[a * 3 + k];
                oed[k] = c[o * 3 + k] - c[b * 3 + k];
                ap[k] = c[a * 3 + k] - c[b * 3 + k];
            }
            double l1 = Math.sqrt(dot(e1, e1)), l2 = Math.sqrt(dot(e2, e2));
            double[] n = cross(e1, e2);
            double na = Math.sqrt(dot(n, n));
            if (l1 < 1e-9 || l2 < 1e-9 || na < 1e-12) return null;
            // A |cos| below 0.2 puts the angle at a between roughly 78° and 102°.
            if (Math.abs(dot(e1, e2) / (l1 * l2)) < SQUARE) {
                // Nearly a right angle: the two legs are the grid's axes.
                return new TriangleGrid(
                        new double[] { c[a * 3], c[a * 3 + 1], c[a * 3 + 2] },
                        e1, e2, count(l1), count(l2),
                        new double[] { 0, 0, 1, 0, 0, 1 });
            }
            // Otherwise the longest side becomes the s axis and the apex's
            // height above it the t axis.
            double length = side[a];
            // foot is the longest side's direction divided by its length, so s runs 0..1 from b to
            // o.
            double[] foot = { oed[0] / length, oed[1] / length, oed[2] / length };
            // This is the in-plane direction square to the longest side. Its sign is flipped below
            // so the apex sits at a positive height alt.
            double[] along = cross(new double[] { n[0] / na, n[1] / na, n[2] / na }, foot);
            double alt = dot(ap, along);
            if (alt < 0) {
                along = new double[] { -along[0], -along[1], -along[2] };
                alt = -alt;
            }
            double[] origin = new double[] { c[b * 3], c[b * 3 + 1], c[b * 3 + 2] };
            double[] v = new double[] { along[0] * alt, along[1] * alt, along[2] * alt };
            // Because a is opposite the longest side, the apex's foot falls within that side, so
            // the apex's s = dot(ap, foot) / length lies in 0..1.
            return new TriangleGrid(origin, oed, v, count(length), count(alt),
                    new double[] { 0, 0, 1, 0, dot(ap, foot) / length, 1 });
        }

        private static int count(double length) {
            // Counts are 16 texels per block, clamped to 1..64: a 0.5 side gives 8, and a 0.01
            // side still gives 1.
            return PortMath.clamp(Math.round(length * 16.0), 1, MAX_TEXELS);
        }

        private static double distance(double[] c, int i, int j) {
            double x = c[i * 3] - c[j * 3], y = c[i * 3 + 1] - c[j * 3 + 1],
                   z = c[i * 3 + 2] - c[j * 3 + 2];
            return Math.sqrt(x * x + y * y + z * z);
        }

        private static double dot(double[] x, double[] y) {
            return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
        }

        private static double[] cross(double[] x, double[] y) {
            return new double[] {
                    x[1] * y[2] - x[2] * y[1],
                    x[2] * y[0] - x[0] * y[2],
                    x[0] * y[1] - x[1] * y[0] };
        }
    }

    /** One texel's quad with its face index and coverage. */
    @FunctionalInterface
    public interface Texels {
        void texel(int face, double[] quad, int held);
    }

    /** {@link Texels} with the mask key the coverage was read from. */
    @FunctionalInterface
    public interface Keyed {
        void texel(int face, long cell, double[] quad, int held);
    }

    /** {@link Keyed} with the quad's {@link #texelI packed} texel index. */
    @FunctionalInterface
    public interface Cut {
        void texel(int face, long cell, double[] quad, int held, int texel);
    }

    /**
     * Clips a polygon in (s,t) to the inner side of one edge of {@code shape},
     * writing into {@code out}. @return the clipped count, 0 on anything that
     * flattened to a line or less.
     */
    static int clip(double[] poly, int count, double[] shape, int edge, double[] out) {
        int next = (edge + 1) % 3;
        double fx = shape[edge * 2], fy = shape[edge * 2 + 1];
        double dx = shape[next * 2] - fx, dy = shape[next * 2 + 1] - fy;
        double eps = 1e-12;
        int n = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            double si = dx * (poly[i * 2 + 1] - fy) - dy * (poly[i * 2] - fx);
            double sj = dx * (poly[j * 2 + 1] - fy) - dy * (poly[j * 2] - fx);
            if (si >= -eps) { out[n * 2] = poly[i * 2]; out[n * 2 + 1] = poly[i * 2 + 1]; n++; }
            // A crossing is added only when the two ends lie clearly on opposite sides; ends
            // within eps of the edge are kept as they stand.
            if (si > eps && sj < -eps || si < -eps && sj > eps) {
                double t = si / (si - sj);
                out[n * 2] = poly[i * 2] + t * (poly[j * 2] - poly[i * 2]);
                out[n * 2 + 1] = poly[i * 2 + 1] + t * (poly[j * 2 + 1] - poly[i * 2 + 1]);
                n++;
            }
        }
        double area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += out[i * 2] * out[j * 2 + 1] - out[j * 2] * out[i * 2 + 1];
        }
        // This shoelace sum is twice the area. A fragment under 1e-9 counts as nothing, and an
        // empty result sums to 0.
        return Math.abs(area) < 1e-9 ? 0 : n;
    }

    /** The authored texel count when it fits the face's own count, clamped to
     *  {@link #MAX_TEXELS}; otherwise the face's own count. */
    static int cut(int authored, int bounded) {
        // An authored count is taken when positive and at most twice the face's own count plus
        // one. With bounded 8, authored 16 is kept and 20 falls back to 8.
        return authored > 0 && authored <= bounded * 2 + 1
                ? Math.min(authored, MAX_TEXELS) : bounded;
    }

    /**
     * A face's texel count along one direction: the longer of two opposite
     * sides at 16 texels per block, clamped to 1..{@link #MAX_TEXELS}.
     */
    static int along(double[] corners, int ua, int ub, int va, int vb) {
        // The longer of two opposite sides decides, so a skewed face takes its longer edge. Sides
        // of 0.25 and 0.3125 give round(5.0) = 5 texels.
        double size = Math.max(dist(corners, ua, ub), dist(corners, va, vb));
        return PortMath.clamp(Math.round(size * 16.0), 1, MAX_TEXELS);
    }

    private static double dist(double[] c, int a, int b) {
        double dx = c[a * 3] - c[b * 3], dy = c[a * 3 + 1] - c[b * 3 + 1], dz = c[a * 3 + 2] - c[b * 3 + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The quad's bilinear point at (u,v) ∈ 0..1². */
    static double at(double[] c, double u, double v, int axis) {
        return (1 - u) * (1 - v) * c[axis] + u * (1 - v) * c[3 + axis]
                + u * v * c[6 + axis] + (1 - u) * v * c[9 + axis];
    }

    /** The plane of the face's axis over (u,v) ∈ ℝ², off-quad included. */
    static double surface(Face face, int ax, int au, int av, double pu, double pv) {
        double[] c = face.corners();
        double nn = face.normal(ax);
        // This solves the face plane n·(p − corner0) = 0 for the ax coordinate, so it divides by
        // normal(ax). Faces reaching here through Facing all have |normal(ax)| of at least TILT.
        return c[ax] - (face.normal(au) * (pu - c[au]) + face.normal(av) * (pv - c[av])) / nn;
    }

    /** Convex point-in-quad in (u,v) — a face that doesn't bound the point can't
     *  be under it. */
    static boolean inside(Face face, int au, int av, double pu, double pv) {
        double[] c = face.corners();
        int side = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double eu = c[j * 3 + au] - c[i * 3 + au];
            double ev = c[j * 3 + av] - c[i * 3 + av];
            double wu = pu - c[i * 3 + au];
            double wv = pv - c[i * 3 + av];
            double z = eu * wv - ev * wu;
            // A point on an edge's line is skipped for that edge, so border points count as
            // inside. A quad with every edge skipped is not.
            if (Math.abs(z) < 1e-9) continue;
            int s = z > 0 ? 1 : -1;
            // The first decisive edge fixes the winding, so either corner order works; the test
            // assumes a convex quad.
            if (side == 0) side = s;
            else if (s != side) return false;
        }
        return side != 0;
    }
}
