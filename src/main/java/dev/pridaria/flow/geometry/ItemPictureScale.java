package dev.pridaria.flow.geometry;

import java.util.function.IntUnaryOperator;

/**
 * The arithmetic for sizing an item's own stain canvas: how large the item is, how much of it can be
 * seen, and how far its canvas may be scaled down.
 */
public final class ItemPictureScale {
    private ItemPictureScale() {}

    /** Reference length used to turn a shown area into item pixels. */
    public static final double VANILLA = Math.sqrt(513.0);
    /** The finest canvas must hold at least this factor squared times the needed pixels. */
    public static final double KEEP = 2.4;
    /** The chosen canvas aims at this factor squared times the needed pixels. */
    public static final double SPARE = 1.5;
    /** The largest downscale factor tried. */
    public static final int COARSEST = 32;
    /** The smallest grid a downscale may leave. */
    public static final int LEAST = 4;

    /**
     * An estimate of the widest separation among a point set: repeatedly jump to the farthest finite
     * point from the current one, for up to six rounds or until nothing farther is found.
     */
    public static double diameter(float[] xyz, int count) {
        int from = -1;
        // The first finite point is the start. With none, the diameter is 0.
        for (int v = 0; v < count && from < 0; v++) if (finite(xyz, v)) from = v;
        if (from < 0) return 0;
        double best = 0;
        for (int round = 0; round < 6; round++) {
            int far = from;
            // Starting at best means a round moves only to a strictly farther point. The result is
            // always a real pairwise distance.
            double reach = best;
            for (int v = 0; v < count; v++) {
                if (!finite(xyz, v)) continue;
                double dx = xyz[v * 3] - xyz[from * 3];
                double dy = xyz[v * 3 + 1] - xyz[from * 3 + 1];
                double dz = xyz[v * 3 + 2] - xyz[from * 3 + 2];
                double d = dx * dx + dy * dy + dz * dz;
                if (d > reach) { reach = d; far = v; }
            }
            if (far == from) break;
            best = reach;
            from = far;
        }
        return Math.sqrt(best);
    }

    private static boolean finite(float[] xyz, int point) {
        return Float.isFinite(xyz[point * 3]) && Float.isFinite(xyz[point * 3 + 1])
                && Float.isFinite(xyz[point * 3 + 2]);
    }

    /**
     * One quad's area vector from the cross product of its diagonals, scaled by {@code share}:
     * magnitude is the area, direction its facing.
     */
    public static void facing(float[] xyz, double share, double[] into, int at) {
        // Reads four corners as 12 floats. The first diagonal runs from corner 0 to corner 2, the
        // second from corner 1 to corner 3. into needs room at at..at+2.
        double exAx = xyz[6] - xyz[0];
        double exAy = xyz[7] - xyz[1];
        double exAz = xyz[8] - xyz[2];
        double exBx = xyz[9] - xyz[3];
        double exBy = xyz[10] - xyz[4];
        double exBz = xyz[11] - xyz[5];
        // Half the cross product of the diagonals is the area of a planar quad.
        into[at] = (exAy * exBz - exAz * exBy) / 2.0 * share;
        into[at + 1] = (exAz * exBx - exAx * exBz) / 2.0 * share;
        into[at + 2] = (exAx * exBy - exAy * exBx) / 2.0 * share;
    }

    /**
     * The largest total area facing towards any of the 26 grid directions; faces turned away from a
     * direction add nothing to it.
     */
    public static double shown(double[] facing, int faces) {
        double best = 0;
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
        if (x == 0 && y == 0 && z == 0) continue;
        double toward = 0;
        for (int f = 0; f < faces; f++) {
            double dot = facing[f * 3] * x + facing[f * 3 + 1] * y + facing[f * 3 + 2] * z;
            // Only faces turned towards the direction add to it.
            if (dot > 0) toward += dot;
        }
        // Dividing by the direction's length normalises diagonal directions, for example by √3 for
        // (1,1,1).
        best = Math.max(best, toward / Math.sqrt((double) x * x + (double) y * y + (double) z * z));
                }
        return best;
    }

    /**
     * A thing's share of its picture in squared item-pixels: its shown area against the space one such
     * pixel spans.
     */
    public static double pixels(double shown, double length) {
        // NaN, zero or negative inputs give 0.
        return shown > 0 && length > 0 ? shown * VANILLA * VANILLA / (length * length) : 0;
    }

    /** Whether an item id is missing or in the {@code minecraft} namespace. */
    public static boolean keepsOwn(String id) {
        return id == null || id.startsWith("minecraft:");
    }

    /**
     * Marks the canvas pixels whose centres lie inside the bounding box of the quad's UV corners.
     */
    public static void drawn(double u0, double v0, double u1, double v1,
                             double u2, double v2, double u3, double v3, int width, int side, boolean[] into) {
        double minU = Math.min(Math.min(u0, u1), Math.min(u2, u3));
        double maxU = Math.max(Math.max(u0, u1), Math.max(u2, u3));
        double minV = Math.min(Math.min(v0, v1), Math.min(v2, v3));
        double maxV = Math.max(Math.max(v0, v1), Math.max(v2, v3));
        // NaN or infinite UVs, an empty canvas, or an array too small all mark nothing. The long
        // product avoids int overflow.
        if (!Double.isFinite(minU + maxU + minV + maxV) || width <= 0 || side <= 0
                || (long) into.length < (long) width * side) return;
        // Pixel x is covered when its centre (x + 0.5) / width lies in [minU, maxU]. For example,
        // 0.25..0.5 on a width of 8 marks pixels 2 and 3.
        int first = (int) Math.ceil(minU * width - 0.5);
        int last = (int) Math.floor(maxU * width - 0.5);
        int down = (int) Math.ceil(minV * side - 0.5);
        int up = (int) Math.floor(maxV * side - 0.5);
        // a span that covers no pixel centre falls back to the pixel under its midpoint
        if (last < first) first = last = (int) Math.floor((minU + maxU) / 2 * width);
        if (up < down) down = up = (int) Math.floor((minV + maxV) / 2 * side);
        // Clamping comes after the fallback. A span lying wholly off the canvas leaves first past
        // last and marks nothing.
        first = Math.max(0, first);
        down = Math.max(0, down);
        last = Math.min(width - 1, last);
        up = Math.min(side - 1, up);
        for (int y = down; y <= up; y++) {
            for (int x = first; x <= last; x++) into[y * width + x] = true;
        }
    }

    /**
     * The canvas downscale factor: a power of two up to {@link #COARSEST}, keeping at least
     * {@link #LEAST} cells across, whose stainable count is closest on a log scale to the aimed
     * pixel count. Returns 1 when the finest count is too small or the shown pixels are not usable.
     */
    public static int factor(
            double shown,
            IntUnaryOperator counted, int side) {
        // A NaN fails shown > 0, so it returns 1.
        if (!(shown > 0) || Double.isInfinite(shown)) return 1;
        int floor = counted.applyAsInt(1);
        double needed = shown * KEEP * KEEP;
        // The finest count must reach KEEP² times shown. For shown = 100, that is 576 needed
        // against an aim of 225.
        if (floor > 0 && floor >= needed) {
            // walk the ladder for the factor whose count lies closest to the aim; a factor with
            // nothing stainable ends the walk
            double want = shown * SPARE * SPARE;
            int best = 1;
            // floor is at least KEEP² times shown, so it exceeds want and this log is positive.
            double bestGap = Math.log(floor / want);
            // The grid left must stay at least LEAST across. With side 16, only factors 2 and 4
            // are tried.
            for (int by = 2; by <= ItemPictureScale.COARSEST && side / by >= ItemPictureScale.LEAST; by *= 2) {
                int now = counted.applyAsInt(by);
                // The first factor with nothing stainable stops the walk, and coarser factors are
                // not tried.
                if (now <= 0) break;
                double gap = Math.abs(Math.log(now / want));
                if (gap < bestGap) { bestGap = gap; best = by; }
            }
            return best;
        }
        return 1;
    }

}
