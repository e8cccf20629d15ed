/*
 * Describes which texels of an n-by-n tile are covered, as quads whose corners are kept in doubled
 * texel coordinates, eight shorts per quad. rects splits a cell predicate into axis-aligned
 * rectangles, and border lists where those rectangles meet each tile edge. of turns rectangles
 * plus extra edge points into quads, splitting each rectangle edge at every marked point lying on
 * it so those points become quad corners. The nested Out gathers triangles, pairs them into quads
 * and fixes their winding.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.function.IntPredicate;

public final class TexelCover {
    /**
     * Doubled units let half-texel positions such as a rect centre fit in shorts.
     */
    private final short[] half;

    private TexelCover(short[] half) {
        this.half = half;
    }

    public static final TexelCover NONE = new TexelCover(new short[0]);

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    public int quads() {
        return half.length >> 3;
    }

    /**
     * Index is quad*8 + corner*2, with t in the next slot; quad 1, corner 2 reads half[12] and
     * halves it.
     */
    public float s(int quad, int corner) {
        return half[quad << 3 | corner << 1] * 0.5f;
    }

    public float t(int quad, int corner) {
        return half[quad << 3 | corner << 1 | 1] * 0.5f;
    }

    public static TexelCover whole(int n) {
        Out out = new Out(1);
        out.rect(0, n, 0, n);
        return out.build();
    }

    /**
     * Returns groups of x0, x1, y0, y1 with exclusive ends, over cells indexed y*n+x. When the
     * shown cells fill at least boxFill of their bounding box, that box alone is returned, hidden
     * cells included: cells (0,0), (1,0) and (0,1) fill 3 of a 2x2 box, so boxFill 0.7 gives
     * {0,2,0,2}.
     */
    public static int[] rects(IntPredicate shows, int n, double boxFill) {
        boolean[] free = new boolean[n * n];
        int count = 0, x0 = n, x1 = 0, y0 = n, y1 = 0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            boolean test = shows.test(y * n + x);
            free[y * n + x] = test;
            if (test) {
                count++;
                if (x < x0) x0 = x;
                if (x >= x1) x1 = x + 1;
                if (y < y0) y0 = y;
                if (y >= y1) y1 = y + 1;
            }
        }
        if (count == 0) return new int[0];
        if (count >= boxFill * (x1 - x0) * (y1 - y0)) return new int[]{x0, x1, y0, y1};

        // Each rect takes at least one cell, so count*4 slots always suffice.
        int[] rects = new int[count * 4];
        int r = 0;
        // Greedy split: from each free cell, grow right along the row, then down while the whole
        // span stays free, then clear it. With boxFill 0.9 the example above yields {0,2,0,1} and
        // then {0,1,1,2}.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            if (!free[y * n + x]) continue;
            int e = x + 1;
            while (e < n && free[y * n + e]) e++;
            int f = y + 1;
            extend:
            while (f < n) {
                for (int k = x; k < e; k++) if (!free[f * n + k]) break extend;
                f++;
            }
            for (int yy = y; yy < f; yy++) for (int xx = x; xx < e; xx++) free[yy * n + xx] = false;
            rects[r++] = x;
            rects[r++] = e;
            rects[r++] = y;
            rects[r++] = f;
        }
        return Arrays.copyOf(rects, r);
    }

    /**
     * For each side, lists in ascending order the positions where a rect corner touches that tile
     * edge, in the shape of accepts as extra. With n=4, rect {0,2,0,1} adds 0 and 1 to LEFT and 0
     * and 2 to TOP.
     */
    public static int[][] border(int[] rects, int n) {
        boolean[][] at = new boolean[4][n + 1];
        for (int i = 0; i < rects.length; i += 4) {
            int x0 = rects[i], x1 = rects[i + 1], y0 = rects[i + 2], y1 = rects[i + 3];
            if (x0 == 0) at[LEFT][y1] = at[LEFT][y0] = true;
            if (x1 == n) at[RIGHT][y1] = at[RIGHT][y0] = true;
            if (y0 == 0) at[TOP][x1] = at[TOP][x0] = true;
            if (y1 == n) at[BOTTOM][x1] = at[BOTTOM][x0] = true;
        }
        int[][] out = new int[4][];
        for (int side = 0; side < 4; side++) {
            int k = 0;
            for (boolean b : at[side]) if (b) k++;
            out[side] = new int[k];
            k = 0;
            for (int p = 0; p <= n; p++) if (at[side][p]) out[side][k++] = p;
        }
        return out;
    }

    /**
     * Marks every rect corner and each extra edge point on an (n+1)-square grid, then meshes each
     * rect from the marked points on its edges. Extra points outside 0..n are skipped. An empty
     * rect list gives NONE; going past maxQuads gives fallback.
     */
    public static TexelCover of(int[] rects, int n, int[][] extra, int maxQuads, TexelCover fallback) {
        if (rects.length == 0) return NONE;
        int w = n + 1;
        boolean[] corner = new boolean[w * w];
        for (int i = 0; i < rects.length; i += 4) {
            corner[rects[i + 2] * w + rects[i]] = true;
            corner[rects[i + 2] * w + rects[i + 1]] = true;
            corner[rects[i + 3] * w + rects[i]] = true;
            corner[rects[i + 3] * w + rects[i + 1]] = true;
        }
        if (extra != null) {
            for (int side = 0; side < 4; side++) {
                if (extra[side] == null) continue;
                for (int p : extra[side]) {
                    if (p < 0 || p > n) continue;
                    // LEFT and RIGHT points sit at s=0 or s=n with t=p; TOP and BOTTOM points sit
                    // at t=0 or t=n with s=p.
                    int s = side == LEFT ? 0 : side == RIGHT ? n : p;
                    int t = side == TOP ? 0 : side == BOTTOM ? n : p;
                    corner[t * w + s] = true;
                }
            }
        }

        Out out = new Out(rects.length / 2);
        int[] bottom = new int[n + 1], top = new int[n + 1], left = new int[n + 1], right = new int[n + 1];
        for (int i = 0; i < rects.length; i += 4) {
            int x0 = rects[i], x1 = rects[i + 1], y0 = rects[i + 2], y1 = rects[i + 3];
            int nb = side(x0, x1, y0, true, corner, w, bottom);
            int nt = side(x0, x1, y1, true, corner, w, top);
            int nl = side(y0, y1, x0, false, corner, w, left);
            int nr = side(y0, y1, x1, false, corner, w, right);
            // A count above two means an edge has marked points inside it. None: one quad. Only
            // the y0 and y1 edges: a strip between them. Only the x0 and x1 edges: a transposed
            // strip. Both: a fan from the centre.
            boolean across = nl > 2 || nr > 2, along = nb > 2 || nt > 2;
            if (!across && !along) out.rect(x0, x1, y0, y1);
            else if (!across) out.strip(bottom, nb, y0, top, nt, y1, false);
            else if (!along) out.strip(left, nl, x0, right, nr, x1, true);
            else out.fan(x0, x1, y0, y1, bottom, nb, right, nr, top, nt, left, nl);
            if (out.quads() > maxQuads) return fallback;
        }
        return out.build();
    }

    /**
     * Fills into with from, every marked point strictly between, then to, and returns the count; 0
     * to 4 with a mark at 2 gives [0, 2, 4] and 3.
     */
    private static int side(int from, int to, int at, boolean horizontal, boolean[] corner, int w, int[] into) {
        int k = 0;
        into[k++] = from;
        for (int p = from + 1; p < to; p++) if (corner[horizontal ? at * w + p : p * w + at]) into[k++] = p;
        into[k++] = to;
        return k;
    }

    /** Collects quads in doubled texel coordinates; two triangles sharing an edge are joined into one quad,
     *  a lone triangle becomes a quad with a repeated corner. */
    private static final class Out {
        short[] v;
        int size;
        /**
         * held is a triangle waiting for a partner; quads() counts it as one.
         */
        int[] held = null;

        Out(int quads) {
            v = new short[Math.max(8, quads * 8)];
        }

        int quads() {
            return (size >> 3) + (held != null ? 1 : 0);
        }

        void rect(int x0, int x1, int y0, int y1) {
            // Flushing first keeps a held triangle from being paired with one from this rect.
            flush();
            quad(2 * x0, 2 * y0, 2 * x1, 2 * y0, 2 * x1, 2 * y1, 2 * x0, 2 * y1);
        }

        /** Triangulates the band between the lo chain at {@code c0} and the hi chain at {@code c1}. */
        void strip(int[] lo, int nlo, int c0, int[] hi, int nhi, int c1, boolean transposed) {
            flush();
            int i = 0, j = 0;
            while (i < nlo - 1 || j < nhi - 1) {
                // Each step consumes one edge from the chain whose next vertex is lower, ties
                // advancing lo, giving (nlo-1)+(nhi-1) triangles in which each triangle shares an
                // edge with the one before, so triHalf can pair them.
                boolean broad = j < nhi - 1 && (i >= nlo - 1 || lo[i + 1] > hi[j + 1]);
                if (broad) {
                    tri(lo[i], c0, hi[j + 1], c1, hi[j], c1, transposed);
                    j++;
                } else {
                    tri(lo[i], c0, lo[i + 1], c0, hi[j], c1, transposed);
                    i++;
                }
            }
            flush();
        }

        /** Fans triangles from the rect centre to every vertex on its boundary ring. */
        void fan(int x0, int x1, int y0, int y1, int[] bottom, int nb, int[] right, int nr, int[] top, int nt,
                 int[] left, int nl) {
            flush();
            // Each edge contributes its points without its end, so every corner appears once; the
            // walk goes along y0, up x1, back along y1 and down x0.
            int ring = nb - 1 + (nr - 1) + (nt - 1) + (nl - 1);
            int[] rs = new int[ring], rt = new int[ring];
            int k = 0;
            for (int i = 0; i < nb - 1; i++) { rs[k] = 2 * bottom[i]; rt[k++] = 2 * y0; }
            for (int i = 0; i < nr - 1; i++) { rs[k] = 2 * x1; rt[k++] = 2 * right[i]; }
            for (int i = nt - 1; i > 0; i--) { rs[k] = 2 * top[i]; rt[k++] = 2 * y1; }
            for (int i = nl - 1; i > 0; i--) { rs[k] = 2 * x0; rt[k++] = 2 * left[i]; }
            // x0+x1 is already the doubled centre: x from 0 to 2 puts the centre at texel 1,
            // stored as 2.
            int cs = x0 + x1, ct = y0 + y1;
            for (int i = 0; i < ring; i++) {
                int j = (i + 1) % ring;
                triHalf(new int[] {cs, ct, rs[i], rt[i], rs[j], rt[j]});
            }
            flush();
        }

        /** Adds one strip triangle; {@code transposed} swaps the s and t coordinates. */
        void tri(int first, int firstCoord, int second, int secondCoord, int third, int thirdCoord,
                 boolean transposed) {
            if (transposed) {
                triHalf(new int[] {2 * firstCoord, 2 * first, 2 * secondCoord, 2 * second, 2 * thirdCoord, 2 * third});
            } else {
                triHalf(new int[] {2 * first, 2 * firstCoord, 2 * second, 2 * secondCoord, 2 * third, 2 * thirdCoord});
            }
        }

        /** Takes one doubled-coordinate triangle, pairing it with the held one when they share an edge. */
        void triHalf(int[] t) {
            if (held == null) {
                held = t;
                return;
            }
            int[] h = held;
            held = null;
            // Tries every edge pair in both directions; on a match the shared edge becomes the
            // quad's diagonal and the two off-edge vertices fill the other corners.
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
                int next = (i + 1) % 3, nextJ = (j + 1) % 3;
                boolean same = h[2 * i] == t[2 * nextJ] && h[2 * i + 1] == t[2 * nextJ + 1]
                        && h[2 * next] == t[2 * j] && h[2 * next + 1] == t[2 * j + 1]
                        || h[2 * i] == t[2 * j] && h[2 * i + 1] == t[2 * j + 1]
                        && h[2 * next] == t[2 * nextJ] && h[2 * next + 1] == t[2 * nextJ + 1];
                if (same) {
                    int ha = (i + 2) % 3, tb = (j + 2) % 3;
                    quad(h[2 * i], h[2 * i + 1], t[2 * tb], t[2 * tb + 1],
                            h[2 * next], h[2 * next + 1], h[2 * ha], h[2 * ha + 1]);
                    return;
                }
            }
            // With no shared edge the held triangle is emitted alone and the new one waits.
            single(h);
            held = t;
        }

        void flush() {
            if (held != null) {
                single(held);
                held = null;
            }
        }

        void single(int[] t) {
            // turn is the cross product of the first two edges; a negative value swaps the order,
            // and a repeated vertex fills the fourth corner.
            long turn = (long) (t[2] - t[0]) * (t[5] - t[1]) - (long) (t[3] - t[1]) * (t[4] - t[0]);
            if (turn < 0) quad(t[0], t[1], t[4], t[5], t[2], t[3], t[2], t[3]);
            else quad(t[0], t[1], t[2], t[3], t[4], t[5], t[4], t[5]);
        }

        void quad(int s0, int t0, int s1, int t1, int s2, int t2, int s3, int t3) {
            // turn sums the signed areas of the two triangles split by the diagonal from corner 0
            // to 2; when negative, corners 1 and 3 swap, so every stored quad has non-negative
            // area.
            long turn = (long) (s1 - s0) * (t2 - t0) - (long) (t1 - t0) * (s2 - s0)
                    + (long) (s2 - s0) * (t3 - t0) - (long) (t2 - t0) * (s3 - s0);
            if (turn < 0) {
                int swapS = s1, swapT = t1;
                s1 = s3;
                t1 = t3;
                s3 = swapS;
                t3 = swapT;
            }
            // Doubles the buffer when eight more values don't fit; values are cast to short, so
            // doubled coordinates must stay within short range.
            if (size + 8 > v.length) v = Arrays.copyOf(v, v.length * 2);
            v[size++] = (short) s0;
            v[size++] = (short) t0;
            v[size++] = (short) s1;
            v[size++] = (short) t1;
            v[size++] = (short) s2;
            v[size++] = (short) t2;
            v[size++] = (short) s3;
            v[size++] = (short) t3;
        }

        /**
         * Flushes the held triangle so it is kept, then trims the array to size.
         */
        TexelCover build() {
            flush();
            return new TexelCover(Arrays.copyOf(v, size));
        }
    }
}
