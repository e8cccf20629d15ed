package dev.pridaria.flow.geometry;

/**
 * Washing dried tiles away by rain, one coverage step at a time.
 */
public final class DriedRinse {
    /** Coverage removed per rinse step. */
    public static final int STEP = 128;

    public static final long STEP_TICKS = 40L;

    public static final int STEPS = 2;

    private DriedRinse() {
    }

    /** The block a tile's <b>surface</b> faces into — where rain lands on it. */
    public static long front(DriedBlood.Tile tile) {
        SurfaceFrame frame = tile.frame();
        // Half a texel outward along the normal, so floor lands in the block in front of the
        // surface. DriedTiles.support uses the opposite sign for the block behind.
        double outward = tile.coordinate() / 1E06
                + frame.normalSign * 0.5 / 16.0;
        int x = (int) Math.floor(SurfaceRaster.componentFromAxes(frame, outward, tile.a() + 0.5, tile.b() + 0.5, 0));
        int y = (int) Math.floor(SurfaceRaster.componentFromAxes(frame, outward, tile.a() + 0.5, tile.b() + 0.5, 1));
        int z = (int) Math.floor(SurfaceRaster.componentFromAxes(frame, outward, tile.a() + 0.5, tile.b() + 0.5, 2));
        return DriedTiles.blockKey(x, y, z);
    }

    /**
     * One step of rain off {@code tile}, or {@code null} when nothing is left.
     */
    public static byte[] rinsed(byte[] tile) {
        return rinsed(tile, 1);
    }

    /**
     * {@code steps} of rain in one go, clamped to at least one; texels whose
     * coverage does not exceed the amount removed are dropped.
     */
    public static byte[] rinsed(byte[] tile, int steps) {
        // Steps below one count as one. Two steps remove 256, more than the largest coverage
        // value, so nothing survives.
        int off = STEP * Math.max(1, steps);
        int n = DriedBlood.count(tile);
        int left = 0;
        for (int i = 0; i < n; i++) if (DriedBlood.coverage(tile, i) > off) left++;
        if (left == 0) return null;
        // Each texel takes five bytes, with its coverage at offset 1. Only that byte is rewritten,
        // and the rest are copied as-is.
        byte[] out = new byte[left * 5];
        int at = 0;
        for (int i = 0; i < n; i++) {
            int coverage = DriedBlood.coverage(tile, i);
            if (coverage > off) {
                System.arraycopy(tile, i * 5, out, at, 5);
                out[at + 1] = (byte) (coverage - off);
                at += 5;
            }
        }
        return out;
    }
}
