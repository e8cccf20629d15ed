/*
 * Stores blood stains as per-tile byte arrays over 16×16 pixels, one 5-byte record per covered
 * pixel in ascending texel order, and computes the darkened colour of dried blood. merge decodes a
 * tile into dense arrays, adds new coverage with colour blending and re-encodes it in the sorted,
 * non-zero form that valid checks. Tile and Part map world or model texels onto these 256-pixel
 * grids.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;

public final class DriedBlood {
    /**
     * PIXELS is 256, so each texel index fits in one unsigned byte of a record.
     */
    public static final int SIDE = 16, PIXELS = SIDE * SIDE, PIXEL_BYTES = 5, MOST_TILES = 16_384;
    static final float DRIED_RED = .46f, DRIED_GREEN = .40f, DRIED_BLUE = .40f, BROWN = .05f;

    private DriedBlood() {
    }

    public record Tile(SurfaceFrame frame, long coordinate, int a, int b) {
        public SurfaceRaster.Plane plane() {
            return new SurfaceRaster.Plane(frame, coordinate);
        }

        public static Tile of(SurfaceRaster.Plane plane, int x, int z) {
            // floorDiv keeps negative positions in the right tile: x = -1 lands in tile -1, not 0.
            return new Tile(plane.frame(), plane.coordinate(), Math.floorDiv(x, SIDE), Math.floorDiv(z, SIDE));
        }

        public double middle(int axis) {
            return SurfaceRaster.componentFromAxes(frame, coordinate / 1_000_000D, a + .5, b + .5, axis);
        }

        public long key(int texel) {
            // texel % SIDE is the column and texel / SIDE the row; texel 37 in tile a=1, b=0 gives
            // (21, 2).
            return PuddleMask.key(a * SIDE + texel % SIDE, b * SIDE + texel / SIDE);
        }
    }

    public record Part(long block, int face, int cell) {
        public static final int CELLS = 16, MOST_FACES = 65_536;

        public static Part of(long block, int face, int texel) {
            int i = ModelDecals.texelI(texel), j = ModelDecals.texelJ(texel);
            // Texels fall into a 4×4 grid of 16-wide cells; i=20, j=40 gives cell 1 + 4·2 = 9.
            return new Part(block, face, i / 16 + 4 * (j / 16));
        }

        public static int pixel(int texel) {
            return DriedBlood.texel(ModelDecals.texelI(texel), ModelDecals.texelJ(texel));
        }

        public int texel(int pixel) {
            // Inverse of of: cell 9 starts at (16, 32), so pixel 37 maps to (21, 34).
            return ModelDecals.texel(cell % 4 * 16 + pixel % 16, cell / 4 * 16 + pixel / 16);
        }

        public boolean valid() {
            return face >= 0 && face < MOST_FACES && cell >= 0 && cell < CELLS;
        }
    }

    public static int texel(int x, int z) {
        // floorMod keeps the index in 0..255 for negative coordinates; x = -1 gives column 15.
        return Math.floorMod(z, SIDE) * SIDE + Math.floorMod(x, SIDE);
    }

    public static int dried(int rgb) {
        // Red keeps 46%, blue 40%, green 40% plus 5% of red; pure red 200 becomes (92, 10, 0).
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int red = Math.round(r * DRIED_RED);
        int green = Math.min(255, Math.round(g * DRIED_GREEN + r * BROWN));
        int blue = Math.round(b * DRIED_BLUE);
        return (red << 16) | (green << 8) | blue;
    }

    public static int drying(int rgb, float share) {
        // The negated test also sends NaN here, returning the colour unchanged without alpha bits.
        if (!(share > 0f)) return rgb & 0xFFFFFF;
        int dry = dried(rgb);
        if (share >= 1f) return dry;
        int result = 0;
        // Each channel moves linearly toward the dried value: red 200 toward 92 at share 0.5 gives
        // 146.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int from = rgb >> shift & 255;
            int to = dry >> shift & 255;
            result |= Math.round(from + (to - from) * share) << shift;
        }
        return result;
    }

    // Tiles store one record per covered pixel: texel index, coverage, red, green, blue.
    public static int count(byte[] tile) {
        return tile == null ? 0 : tile.length / PIXEL_BYTES;
    }

    public static int texel(byte[] tile, int pixel) {
        return tile[pixel * PIXEL_BYTES] & 255;
    }

    public static int coverage(byte[] tile, int pixel) {
        return tile[pixel * PIXEL_BYTES + 1] & 255;
    }

    public static int rgb(byte[] tile, int pixel) {
        int at = pixel * PIXEL_BYTES;
        return (tile[at + 2] & 255) << 16 | (tile[at + 3] & 255) << 8 | (tile[at + 4] & 255);
    }

    public static boolean valid(byte[] tile) {
        if (tile == null || tile.length == 0 || tile.length % PIXEL_BYTES != 0 || tile.length > PIXELS * PIXEL_BYTES)
            return false;
        int last = -1, n = count(tile);
        for (int i = 0; i < n; i++) {
            int texel = texel(tile, i);
            // Texels must strictly rise and coverage be non-zero, which rules out duplicate
            // records.
            if (texel <= last || coverage(tile, i) == 0) return false;
            last = texel;
        }
        return true;
    }

    public static byte[] merge(byte[] tile, int[] texels, int[] coverage, int count, int rgb) {
        return merge(tile, texels, coverage, count, rgb, false);
    }

    public static byte[] merge(byte[] tile, int[] texels, int[] coverage, int count, int rgb, boolean floor) {
        int[] amount = new int[PIXELS], color = new int[PIXELS];
        int n = count(tile);
        for (int i = 0; i < n; i++) {
            int t = texel(tile, i);
            amount[t] = coverage(tile, i);
            color[t] = rgb(tile, i);
        }
        for (int i = 0; i < count; i++) {
            int t = texels[i];
            // Coverage is clamped to 0..255; out-of-range texels and zero additions are skipped,
            // while repeated texels accumulate in turn.
            int add = Math.max(0, Math.min(255, coverage[i]));
            if (t < 0 || t >= PIXELS || add == 0) continue;
            int was = amount[t];
            // Blends weighted by old amount and added coverage: red 200 at 100 plus red 100 at 50
            // gives (20000 + 5000 + 75) / 150 = 167.
            color[t] = was == 0 ? rgb & 0xFFFFFF : mix(color[t], was, rgb, add);
            amount[t] = floor && was > 0 ? BloodPigment.pooled(Math.max(was, add), was + add) : Math.min(255, was + add);
        }
        return encode(amount, color);
    }

    public static byte[] encode(int[] amount, int[] color) {
        int n = 0;
        for (int t = 0; t < PIXELS; t++) if (amount[t] > 0) n++;
        // An empty result is null rather than a zero-length array.
        if (n == 0) return null;
        byte[] out = new byte[n * PIXEL_BYTES];
        int at = 0;
        for (int t = 0; t < PIXELS; t++) {
            if (amount[t] <= 0) continue;
            out[at] = (byte) t;
            out[at + 1] = (byte) Math.min(255, amount[t]);
            out[at + 2] = (byte) (color[t] >> 16);
            out[at + 3] = (byte) (color[t] >> 8);
            out[at + 4] = (byte) color[t];
            at += PIXEL_BYTES;
        }
        return out;
    }

    static int mix(int a, int weightA, int b, int weightB) {
        // half makes the division round to nearest; merge only calls this with both weights
        // positive.
        int weight = weightA + weightB, half = weight / 2, result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            result |= Math.min(255, ((a >> shift & 255) * weightA + (b >> shift & 255) * weightB + half) / weight) << shift;
        }
        return result;
    }

    public static boolean same(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
