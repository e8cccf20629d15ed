/*
 * Turns a landed stain image into a pool that can be drawn at any spread reach up to MOST. pool
 * measures a 3-4 chamfer distance from every stain tile and turns it into a noisy edge value. It
 * then relaxes each tile's due value so film only advances through 4-connected neighbours that
 * were reached earlier, and round trims or dims L-shaped corners. Pool.at copies the landed image
 * into the padded frame and paints film wherever due is within the requested reach. All noise
 * comes from hashes of the seed and tile position, so equal inputs give equal pools.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;

/**
 * Grows a landed stain outward into a pool: every tile around the stain gets
 * the reach at which the spreading film covers it, plus the film's gray value.
 */
public final class PoolGrowth {
    public static final double SPREAD = 0.13;
    public static final double SOAKED = 0.07;
    static final double WAVE = 1.3;
    static final double WAVE_SOAKED = 1.6;
    static final double WAVE_SIZE = 5.0;
    static final double WAVE_SIZE_SOAKED = 2.5;
    static final double FILM = 0.93;
    static final double FILM_SOAKED = 0.86;
    static final double PATCH = 3.0;
    static final double RIM = 0.92;
    public static final int MOST = 4;
    static final double FED_MOST = 16.0;
    private static final int STRAIGHT = 3;
    private static final int DIAGONAL = 4;
    static final double FED_FROM = 0.0;
    static final double FED_FULL = 1.5;
    static final double CORNER = 0.65;
    static final double CORNER_GONE = 0.5;

    private PoolGrowth() {
    }

    /**
     * Clamps drops to [1, 16], with non-finite counting as 1, and returns 0 for a single drop and
     * more as drops are added: drops = 2 gives 1 / 1.5 ≈ 0.667 times sqrt(1.2) ≈ 0.73, and drops =
     * 16 gives 1 × sqrt(4) = 2.
     */
    public static double fed(double drops) {
        double d = Double.isFinite(drops) ? Math.max(1.0, Math.min(16.0, drops)) : 1.0;
        double together = Math.max(0.0, Math.min(1.0, (d - 1.0 - PoolGrowth.FED_FROM) / (PoolGrowth.FED_FULL - PoolGrowth.FED_FROM)));
        return together * Math.sqrt(1.0 + 0.2 * (d - 1.0));
    }

    /**
     * A grown pool: the landed image padded by {@code margin} on every side,
     * with each padded tile covered by its film once the reach passes its due
     * value.
     */
    public static final class Pool {
        private final SurfaceRaster.Image landed;
        private final int margin;
        private final int width;
        private final int height;
        /**
         * Indexed like the padded image, row-major with width columns; stain tiles and unreached
         * tiles hold positive infinity, so at never paints over them.
         */
        private final float[] due;
        private final int[] film;

        private Pool(SurfaceRaster.Image landed, int margin, float[] due, int[] film) {
            this.landed = landed;
            this.margin = margin;
            this.due = due;
            this.film = film;
            width = landed.width() + 2 * margin;
            height = landed.height() + 2 * margin;
        }

        public int margin() {
            return margin;
        }

        /**
         * The landed image padded by the margin, with the film drawn on every
         * tile whose due value is within {@code reach}.
         */
        public SurfaceRaster.Image at(double reach) {
            // Tiles outside the copied landed rectangle stay 0 unless film is painted there.
            int[] out = new int[width * height];
            int w = landed.width();
            int[] in = landed.abgr();
            for (int y = 0; y < landed.height(); y++) {
                System.arraycopy(in, y * w, out, (y + margin) * width + margin, w);
            }
            if (reach > 0.0) {
                for (int i = 0; i < out.length; i++) {
                    // The small tolerance lets a reach equal to a stored float due value still
                    // count as reached despite float rounding.
                    if (due[i] <= reach + 1e-6) {
                        out[i] = film[i];
                    }
                }
            }
            return new SurfaceRaster.Image(out, width, height, false);
        }

    }

    /**
     * Builds the pool around {@code landed}, growing at most {@code most}
     * tiles out (clamped to {@link #MOST}); {@code porous} surfaces get a
     * stronger, finer wave on the edge and a thinner film.
     */
    public static Pool pool(SurfaceRaster.Image landed, double most, boolean porous,
                            long seed) {
        // A non-finite or negative most gives reach 0, which makes the margin 0 and yields a pool
        // whose due values are all infinite, so at only returns the landed image.
        double reach = Double.isFinite(most)
                ? Math.max(0.0, Math.min(PoolGrowth.MOST, most)) : 0.0;
        double wave = porous ? WAVE_SOAKED : WAVE;
        double size = porous ? WAVE_SIZE_SOAKED : WAVE_SIZE;
        int w = landed.width();
        int h = landed.height();
        // The margin leaves room for the furthest edge value that can be reached: reach 4 on a
        // non-porous surface gives ceil(4 + 1 + 1.3) = 7 tiles of padding.
        int margin = reach > 0.0 ? (int) Math.ceil(reach + 1.0 + wave) : 0;
        int width = w + 2 * margin;
        int height = h + 2 * margin;
        float[] due = new float[width * height];
        int[] film = new int[width * height];
        /* Tiles start unreached. */
        Arrays.fill(due, Float.POSITIVE_INFINITY);
        if (margin == 0) {
            return new Pool(landed, 0, due, film);
        }
        int[] in = landed.abgr();
        int[] distance = new int[width * height];
        Arrays.fill(distance, Integer.MAX_VALUE);
        boolean any = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any tile with blood coverage is a seed at distance 0; all others keep
                // Integer.MAX_VALUE, meaning not yet reached.
                if (BloodPigment.surfaceCoverage(in[y * w + x]) > 0) {
                    distance[(y + margin) * width + x + margin] = 0;
                    any = true;
                }
            }
        }
        // With no stain tile there is nothing to grow from, so the pool keeps all-infinite due
        // values but still carries the margin.
        if (!any) {
            return new Pool(landed, margin, due, film);
        }
        // Two-pass 3-4 chamfer distance from the stain.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                // The forward pass pulls distances from left and upper neighbours that were
                // already visited, and the backward pass pulls from right and lower ones, so
                // together they cover all eight directions. Two straight steps end at 6 and one
                // diagonal step at 4.
                relax(distance, at, x - 1, y, width, height, 3);
                relax(distance, at, x - 1, y - 1, width, height, 4);
                relax(distance, at, x, y - 1, width, height, 3);
                relax(distance, at, x + 1, y - 1, width, height, 4);
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int at = y * width + x;
                relax(distance, at, x + 1, y, width, height, 3);
                relax(distance, at, x + 1, y + 1, width, height, 4);
                relax(distance, at, x, y + 1, width, height, 3);
                relax(distance, at, x - 1, y + 1, width, height, 4);
            }
        }
        float[] edge = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                int d = distance[at];
                // Stain tiles get negative infinity in both arrays, so the relaxation skips them,
                // and a neighbour's max with them is just its own edge value.
                if (d == 0) {
                    edge[at] = Float.NEGATIVE_INFINITY;
                    due[at] = Float.NEGATIVE_INFINITY;
                } else {
                    double e = d == Integer.MAX_VALUE
                            ? Double.POSITIVE_INFINITY
                            : edge(d, wave, size, seed, x - margin, y - margin);
                    // Edge values beyond reach become infinite; such tiles are skipped in the
                    // relaxation and keep an infinite due value, so film cannot pass through them
                    // either.
                    edge[at] = e <= reach ? (float) e : Float.POSITIVE_INFINITY;
                }
            }
        }
        /*
         * A tile is only reached through a 4-connected neighbour that was
         * reached earlier, so its due value is the larger of its own edge
         * value and its nearest neighbour's due value; repeat until stable.
         */
        boolean changed = true;
        // Due values only ever decrease and each new one is an existing edge value, so the loop
        // stops once a forward and a backward sweep change nothing.
        while (changed) {
            changed = false;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < due.length; i++) {
                    int at = pass == 0 ? i : due.length - 1 - i;
                    if (edge[at] >= Float.POSITIVE_INFINITY || edge[at] == Float.NEGATIVE_INFINITY) {
                        continue;
                    }
                    int x = at % width;
                    int y = at / width;
                    float near = Float.POSITIVE_INFINITY;
                    if (x > 0) {
                        near = Math.min(near, due[at - 1]);
                    }
                    if (x < width - 1) {
                        near = Math.min(near, due[at + 1]);
                    }
                    if (y > 0) {
                        near = Math.min(near, due[at - width]);
                    }
                    if (y < height - 1) {
                        near = Math.min(near, due[at + width]);
                    }
                    // A tile next to the stain takes its own edge value; further out, a low edge
                    // value cannot undercut the neighbour the film must pass through.
                    float now = Math.max(edge[at], near);
                    if (now < due[at]) {
                        due[at] = now;
                        changed = true;
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                // Stain tiles go back to positive infinity so at keeps the landed pixel there
                // instead of painting film.
                if (due[at] == Float.NEGATIVE_INFINITY) {
                    due[at] = Float.POSITIVE_INFINITY;
                    continue;
                }
                if (due[at] < Float.POSITIVE_INFINITY) {
                    // A tile counts as rim, and gets a thinner film, when its due value lies
                    // within one unit of the reach limit before the rescale.
                    film[at] = gray(film(porous, reach - due[at] < 1.0, seed, x - margin, y - margin));
                    // Rescale from [-wave, reach] to [0, reach].
                    due[at] = (float) Math.max(0.0, (due[at] + wave) / (reach + wave) * reach);
                }
            }
        }
        // Rounding runs last because it needs the final due and film values, plus a stain mask
        // rebuilt from the landed image.
        round(stain(landed, margin, width, height), width, height, due, film, seed);
        return new Pool(landed, margin, due, film);
    }

    /**
     * Works in one raster pass over the padded grid; full marks stain or reached tiles and is
     * computed once, so a tile removed here still counts as filled for later neighbours.
     */
    static void round(boolean[] stain, int width, int height, float[] due, int[] film,
                              long seed) {
        boolean[] full = new boolean[due.length];
        boolean[] gone = new boolean[due.length];
        for (int i = 0; i < due.length; i++) {
            full[i] = stain[i] || due[i] < Float.POSITIVE_INFINITY;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = y * width + x;
                /*
                 * Corner tiles of the film (two filled neighbours, not
                 * opposite each other) are either removed or dimmed.
                 */
                if (stain[at] || !full[at]) {
                    continue;
                }
                boolean left = x > 0 && full[at - 1];
                boolean right = x < width - 1 && full[at + 1];
                boolean up = y > 0 && full[at - width];
                boolean down = y < height - 1 && full[at + width];
                int covered = (left ? 1 : 0) + (right ? 1 : 0) + (up ? 1 : 0)
                        + (down ? 1 : 0);
                // Exactly two covered neighbours with left != right means one horizontal and one
                // vertical neighbour, an L-shaped corner; straight runs and three- or four-sided
                // tiles are left alone.
                if (covered != 2 || left == right) {
                    continue;
                }
                // A corner next to one already removed is dimmed instead, so no two removed tiles
                // sit side by side.
                boolean nextGone = x > 0 && gone[at - 1]
                        || y > 0 && gone[at - width]
                        || x < width - 1 && gone[at + 1]
                        || y < height - 1 && gone[at + width];
                // Removal happens with probability CORNER_GONE, drawn from a hash of the tile, so
                // the same seed trims the same corners.
                if (!nextGone && PoolGrowth.unit(seed, x, y, 31) < CORNER_GONE) {
                    due[at] = Float.POSITIVE_INFINITY;
                    gone[at] = true;
                } else {
                    // The low byte of a gray value equals its level; dimming scales it by CORNER
                    // and snaps it to steps of 17 with a floor of 34, so a level of 119 becomes
                    // round(119 × 0.65 / 17) × 17 = 85.
                    int blood = film[at] & 0xff;
                    film[at] = gray(Math.max(
                            34,
                            (int) Math.round(blood * CORNER / 17.0) * 17));
                }
            }
        }
    }

    /**
     * Marks, in padded coordinates, the same stain tiles that pool seeded its distances from.
     */
    private static boolean[] stain(SurfaceRaster.Image landed, int margin, int width,
                                           int height) {
        boolean[] own = new boolean[width * height];
        int w = landed.width();
        int[] in = landed.abgr();
        for (int y = 0; y < landed.height(); y++) {
            for (int x = 0; x < w; x++) {
                if (BloodPigment.surfaceCoverage(in[y * w + x]) > 0) {
                    own[(y + margin) * width + x + margin] = true;
                }
            }
        }
        return own;
    }

    /**
     * The edge value of a tile at chamfer distance {@code d} from the stain,
     * shifted by a smooth noise wave of amplitude {@code wave}.
     */
    static double edge(int d, double wave, double size, long seed, int x, int y) {
        // The noise term spans [-wave, wave], so with wave 1.3 a tile next to the stain (d = 3)
        // lies in [-1.3, 1.3], and each further 3 of chamfer distance adds 1.
        return d / 3.0 - 1.0 + wave * (2.0 * PoolGrowth.smooth(x, y, size, seed, 11) - 1.0);
    }

    /**
     * The gray film value of one reached tile, thinner on porous surfaces and
     * on the rim, quantized to steps of 17.
     */
    static int film(boolean porous, boolean rim, long seed, int x, int y) {
        // The base thickness is scaled by a smooth field in [0.86, 1.06] plus a per-tile grain of
        // up to 0.05; a thickness of 1.0 gives round(136 / 17) × 17 = 136.
        double thick = (porous ? FILM_SOAKED : 0.93)
                * (0.86 + 0.20 * smooth(x, y, 3.0, seed, 21))
                + 0.05 * unit(seed, x, y, 4);
        if (rim) {
            thick *= RIM;
        }
        // Clamping keeps the level in [34, 255] so it fits one colour byte when the caller packs
        // it as gray.
        return Math.max(34, Math.min(255,
                (int) Math.round(136.0 * thick / 17.0) * 17));
    }

    /**
     * The tile's distance-based due value plus a hashed jitter in [0, 1).
     */
    static double due(int d, long seed, int x, int y) {
        long hash = mix(seed * 0x2545f4914f6cdd1dL
                ^ x * -7046029254386353131L ^ y * -4417276706812531889L);
        // Uses the top 53 bits of the hash times 2^-53, so the jitter lies in [0, 1) and the whole
        // value is never negative.
        return Math.max(0.0, d / 3.0 - 1.0) + (hash >>> 11) * 0x1.0p-53;
    }

    /**
     * Value noise: bilinear between hashed lattice points {@code size} tiles
     * apart ({@code salt} picks the field), smoothstepped.
     */
    static double smooth(double x, double y, double size, long seed, int salt) {
        // Coordinates are scaled into lattice cells, and floor keeps negative margin coordinates
        // in the correct cell.
        double fx = x / size;
        double fy = y / size;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        double tx = fx - x0;
        double ty = fy - y0;
        // The smoothstep curve 3t² − 2t³ is flat at cell borders, so the blended field shows no
        // creases between lattice cells.
        tx = tx * tx * (3.0 - 2.0 * tx);
        ty = ty * ty * (3.0 - 2.0 * ty);
        double a = unit(seed, x0, y0, salt);
        double b = unit(seed, x0 + 1, y0, salt);
        double c = unit(seed, x0, y0 + 1, salt);
        double d = unit(seed, x0 + 1, y0 + 1, salt);
        return (a * (1 - tx) + b * tx) * (1 - ty) + (c * (1 - tx) + d * tx) * ty;
    }

    /**
     * Different salts give independent fields at the same position; the result lies in [0, 1).
     */
    private static double unit(long seed, int x, int y, int salt) {
        return (mix(seed ^ salt * -2960836687051489901L
                ^ x * -7046029254386353131L ^ y * -4417276706812531889L)
                >>> 11) * 0x1.0p-53;
    }

    private static int gray(int value) {
        // Alpha is full and the level goes into all three colour bytes, so the channel order of
        // the image does not matter.
        return 0xff000000 | value << 16 | value << 8 | value;
    }

    private static void relax(int[] distance, int at, int x, int y, int width, int height,
                              int step) {
        // Neighbours outside the grid are ignored, and an unreached neighbour is skipped, so
        // adding the step to Integer.MAX_VALUE cannot overflow.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int from = distance[y * width + x];
        if (from != Integer.MAX_VALUE && from + step < distance[at]) {
            distance[at] = from + step;
        }
    }

    private static long mix(long x) {
        // Xor-shift and multiply rounds spread every input bit over the whole output, so
        // neighbouring tiles and seeds give unrelated values.
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }
}
