/*
 * Turns a tile's patches into a 16-by-16 alpha raster, but only when every patch is an
 * axis-aligned rectangle that lies on the tile's plane, snaps to whole texels and overlaps no
 * other patch. raster returns null as soon as any patch breaks one of these rules. Image holds the
 * alpha bytes with a precomputed hash and works out its rectangle cover only when first asked.
 * corners builds the unit tile's own corner array in the same 12-double layout that patches use.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.List;

/** Rasterizes axis-aligned patches lying on one flat tile into a 16-by-16 alpha image. */
public final class SurfaceFlatTile {
    public record Patch(double[] corners, int coverage) {
        @Override public boolean equals(Object o) {
            return o instanceof Patch p && (corners == p.corners || corners != null && corners.equals(p.corners)) && coverage == p.coverage;
        }
        @Override public int hashCode() { return (corners == null ? 0 : corners.hashCode()) * 31 + coverage; }
    }
    public static final class Image {
        private final byte[] alpha;
        private final int hash;
        private int[] rects;
        private Image(byte[] alpha) { this.alpha = alpha; this.hash = Arrays.hashCode(alpha); }
        /**
         * Texels are stored row by row with v as the row, and the mask reads the signed byte back
         * as 0 to 255.
         */
        public int alpha(int x, int y) { return alpha[y * 16 + x] & 255; }
        public int[] rects() {
            int[] r = rects;
            // The cover is computed from the nonzero texels on the first call and reused after
            // that.
            if (r == null) rects = r = TexelCover.rects(i -> alpha[i] != 0, 16, 0.5);
            return r;
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object o) { return o instanceof Image i && Arrays.equals(alpha, i.alpha); }
    }

    private SurfaceFlatTile() {}
    /** Returns the 16-by-16 raster of non-overlapping, texel-aligned rectangular patches on the tile, or null when any patch is not one. */
    public static Image raster(SurfaceUnion.Tile tile, List<Patch> patches) {
        if (patches.isEmpty()) return null;
        SurfaceFrame frame = tile.plane().frame();
        byte[] alpha = new byte[256];
        boolean[] occupied = new boolean[256];
        for (Patch patch : patches) {
            double[] c = patch.corners();
            // Corners are four xyz triples, so exactly 12 values are required.
            if (c == null || c.length != 12) return null;
            int minU = 16, maxU = 0, minV = 16, maxV = 0;
            int[] us = new int[4];
            int[] vs = new int[4];
            for (int i = 0; i < 4; i++) {
                double n = c[i * 3 + frame.normalAxis];
                // The tile spans one unit from a and b, so scaling by 16 maps it onto texel
                // coordinates 0 to 16.
                double u = (c[i * 3 + frame.uAxis] - tile.a()) * 16.0D;
                double v = (c[i * 3 + frame.vAxis] - tile.b()) * 16.0D;
                // A corner is rejected if it is off the plane height, outside the tile, or not
                // within 1e-7 of a texel boundary; for example u = 0.3125 scales to 5.0 and
                // passes, while 0.3 scales to 4.8 and fails.
                if (!Double.isFinite(n) || Math.abs(n - tile.plane().height()) > 1.0e-7D
                        || !Double.isFinite(u) || !Double.isFinite(v)
                        || u < -1.0e-7D || v < -1.0e-7D || u > 16.0D + 1.0e-7D || v > 16.0D + 1.0e-7D
                        || Math.abs(u - Math.rint(u)) > 1.0e-7D || Math.abs(v - Math.rint(v)) > 1.0e-7D) return null;
                us[i] = (int) Math.round(u);
                vs[i] = (int) Math.round(v);
                minU = Math.min(minU, us[i]);
                maxU = Math.max(maxU, us[i]);
                minV = Math.min(minV, vs[i]);
                maxV = Math.max(maxV, vs[i]);
            }
            // Every corner must be one of the rectangle's four corners, and consecutive corners must share exactly one axis.
            if (minU == maxU || minV == maxV) return null;
            // Each corner sets bit (maxU ? 1 : 0) | (maxV ? 2 : 0), so all four bits set means the
            // four corners are distinct.
            int corners = 0;
            for (int i = 0; i < 4; i++) {
                if ((us[i] != minU && us[i] != maxU) || (vs[i] != minV && vs[i] != maxV)) return null;
                corners |= 1 << ((us[i] == maxU ? 1 : 0) | (vs[i] == maxV ? 2 : 0));
                int next = (i + 1) & 3;
                // Corner 3 wraps back to corner 0; neighbours that match on both axes or on
                // neither mean a repeated or diagonal step.
                if ((us[i] == us[next]) == (vs[i] == vs[next])) return null;
            }
            if (corners != 0b1111) return null;
            // Every texel of one patch gets the same alpha: the surface alpha for its coverage,
            // scaled by 255 and truncated.
            int value = (int) (BloodPigment.surfaceAlpha(patch.coverage()) * 255.0F);
            for (int y = minV; y < maxV; y++) for (int x = minU; x < maxU; x++) {
                int index = y * 16 + x;
                // A texel already claimed by an earlier patch means the patches overlap, which the
                // raster refuses.
                if (occupied[index]) return null;
                occupied[index] = true;
                alpha[index] = (byte) value;
            }
        }
        return new Image(alpha);
    }
    public static double[] corners(SurfaceUnion.Tile tile) {
        SurfaceFrame frame = tile.plane().frame();
        double[] c = new double[12];
        for (int i = 0; i < 4; i++) for (int axis = 0; axis < 3; axis++) {
            // Corner order is (a,b), (a+1,b), (a+1,b+1), (a,b+1), walking around the tile's edges.
            c[i * 3 + axis] = SurfaceRaster.componentFromAxes(frame, tile.plane().height(),
                    tile.a() + ((i == 1 || i == 2) ? 1 : 0), tile.b() + (i >= 2 ? 1 : 0), axis);
        }
        return c;
    }
}
