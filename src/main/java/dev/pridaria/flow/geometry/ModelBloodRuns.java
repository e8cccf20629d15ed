package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.WeakIdentityCache;

import java.util.Arrays;
import java.util.List;

/**
 * Runs of blood down steep model surfaces: a mark on a steep enough surface
 * may continue a few texels downhill, weaker with each texel. {@link Down}
 * finds the neighbouring cell most directly below a given cell.
 */
public final class ModelBloodRuns {

    private ModelBloodRuns() {
    }

    /** Switches runs on or off. */
    public static volatile boolean on = true;

    /** Default for {@link #longest}. */
    public static final int LONGEST = 4;

    /** Longest run, in texels. */
    public static volatile int longest = LONGEST;

    /** Ticks added to the deposit time per texel of run. */
    public static final long RUN_TICKS = 15L;

    /** Percent of eligible marks that run at all. */
    static final int RUNNING = 45;

    /** Strength fraction lost per texel of run. */
    static final float THINNER = 0.18F;

    /** Strength floor for a run, capped at the source mark's strength. */
    static final int THINNEST = 60;

    /**
     * Largest vertical normal component on which a mark can run, and the
     * least downward slope a step of the run must have.
     */
    static final double UPRIGHT = 0.7;

    /** Whether the surface at this cell is steep enough for a mark to run. */
    static boolean upright(ModelWounds.Surface surface, int i) {
        // Only the size of the vertical normal counts, so steep faces tilted up and tilted down
        // both qualify.
        return Math.abs(surface.ny(i)) <= UPRIGHT;
    }

    /**
     * How many texels a mark runs, or {@code 0} where its surface is too flat
     * or the mark is not among the {@link #RUNNING} percent; deterministic in
     * the cell and the mark.
     */
    static int length(ModelWounds.Surface surface, int i, ModelBloodPattern.Painted p) {
        if (!upright(surface, i)) return 0;
        // The hash uses only the cell index, deposit time and shade, so the same mark on the same
        // cell always gives the same run.
        long h = ModelWounds.mix(i * -7046029254386353131L ^ p.depositedAt() * -4417276706812531889L
                ^ p.color());
        if (Long.remainderUnsigned(h, 100) >= RUNNING) return 0;
        // Using the shifted bits lets the length vary apart from the percent test. The result is
        // 1..longest, or 1 when longest is below 1.
        return 1 + (int) Long.remainderUnsigned(h >>> 8, Math.max(1, longest));
    }

    /**
     * {@code from}'s mark {@code len} texels down: the same shade, weaker with
     * each texel but not below {@link #THINNEST} (or {@code from}'s own
     * strength if lower), deposited {@link #RUN_TICKS} later per texel.
     */
    static ModelBloodPattern.Painted run(ModelBloodPattern.Cell cell,
                                         ModelBloodPattern.Painted from, int len) {
        // Example: strength 200 at len 2 gives round(200 * 0.64) = 128. At len 4 it would be 56,
        // so it is raised to the floor of 60. A source of 40 never drops below 40. Large len makes
        // the factor negative, and the floor still holds.
        int strength = Math.max(Math.min(THINNEST, from.strength()),
                Math.round(from.strength() * (1.0F - THINNER * len)));
        return new ModelBloodPattern.Painted(cell, from.color(), strength,
                from.depositedAt() + len * RUN_TICKS);
    }

    /** For each cell, the neighbouring cell most directly below it, if any. */
    static final class Down {

        /** Grid key of each cell, by index. */
        private final long[] keys;
        /**
         * Keys in ascending order; order[k] is the cell index whose key is sorted[k].
         */
        private final long[] sorted;
        private final int[] order;
        /**
         * Offsets u and v so values in [-2^19, 2^19) fit in 20 unsigned bits. Values outside that
         * range wrap and share keys.
         */
        private static final int OFFSET = 1 << 19;

        /** Sorts the cells by grid key for neighbour lookup. */
        Down(List<ModelBloodPattern.Cell> cells) {
            int n = cells.size();
            keys = new long[n];
            for (int i = 0; i < n; i++) {
                ModelBloodPattern.Cell c = cells.get(i);
                keys[i] = key(c.face(), c.u(), c.v());
            }
            Integer[] by = new Integer[n];
            for (int i = 0; i < n; i++) by[i] = i;
            // Several cells may share a key. The index tie-break fixes their order.
            Arrays.sort(by, (a, b) -> keys[a] != keys[b]
                    ? Long.compare(keys[a], keys[b]) : Integer.compare(a, b));
            order = new int[n];
            sorted = new long[n];
            for (int i = 0; i < n; i++) {
                order[i] = by[i];
                sorted[i] = keys[by[i]];
            }
        }

        int size() {
            return keys.length;
        }

        int below(ModelWounds.Surface surface, int i) {
            double ax = surface.x(i);
            double ay = surface.y(i);
            double az = surface.z(i);
            // The arithmetic shift recovers the face with its sign.
            int face = (int) (keys[i] >> 40);
            int u = (int) ((keys[i] >>> 20) & 0xFFFFFL) - OFFSET;
            int v = (int) (keys[i] & 0xFFFFFL) - OFFSET;

            // Grid spacing: distance to the nearest edge neighbour.
            double least = Double.MAX_VALUE;
            // Scans all cells on the four edge neighbours' keys, duplicates included, and keeps
            // the nearest distance.
            for (int side = 0; side < 4; side++) {
                int du = side == 0 ? -1 : side == 1 ? 1 : 0;
                int dv = side == 2 ? -1 : side == 3 ? 1 : 0;
                for (int k = first(key(face, u + du, v + dv));
                     k >= 0 && k < sorted.length && sorted[k] == key(face, u + du, v + dv); k++)
                    least = Math.min(least, distance(surface, i, order[k], ax, ay, az));
            }
            // Without an edge neighbour at a positive distance, there is no spacing to measure
            // against, so there is no cell below.
            if (least == Double.MAX_VALUE || !(least > 0)) return -1;
            // Among the eight neighbours within 1.8 spacings that face the same
            // way, pick the one falling most steeply, lowest index on ties.
            double ux = surface.nx(i);
            double uy = surface.ny(i);
            double uz = surface.nz(i);

            int best = -1;
            double fall = 0.0;
            for (int dv = -1; dv <= 1; dv++)
                for (int du = -1; du <= 1; du++) {
                    if (du == 0 && dv == 0) continue;
                    long key = key(face, u + du, v + dv);
                    for (int k = first(key); k >= 0 && k < sorted.length && sorted[k] == key; k++) {
                        int c = order[k];
                        if (c == i) continue;
                        double d = distance(surface, i, c, ax, ay, az);
                        if (d <= 0) continue;
                        // 1.8 spacings admits diagonal neighbours (about 1.41 spacings) and
                        // rejects farther ones.
                        if (d > least * 1.8) continue;
                        // Requires a normal dot product of at least 0.5, which drops neighbours
                        // across a sharp fold.
                        if (ux * surface.nx(c) + uy * surface.ny(c) + uz * surface.nz(c) < 0.5)
                            continue;
                        // The vertical drop per unit distance, which must reach UPRIGHT (0.7) for
                        // a step to count.
                        double down = (ay - surface.y(c)) / d;
                        if (down < UPRIGHT) continue;
                        if (down > fall || down == fall && c < best) {
                            fall = down;
                            best = c;
                        }
                    }
                }
            return best;
        }

        private int first(long key) {
            int k = Arrays.binarySearch(sorted, key);
            // binarySearch may land on any of several equal keys, so step back to the first one.
            if (k < 0) return -1;
            while (k > 0 && sorted[k - 1] == key) k--;
            return k;
        }

        private static double distance(ModelWounds.Surface surface, int i, int c,
                                       double ax, double ay, double az) {
            double dx = surface.x(c) - ax;
            double dy = surface.y(c) - ay;
            double dz = surface.z(c) - az;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        // Face in the top bits, then u and v offset into 20 bits each.
        private static long key(int face, int u, int v) {
            return ((long) face << 40) | ((long) ((u + OFFSET) & 0xFFFFF) << 20)
                    | ((v + OFFSET) & 0xFFFFF);
        }
    }

    private static final WeakIdentityCache<List<ModelBloodPattern.Cell>, Down> DOWN =
            new WeakIdentityCache<>();

    static Down down(List<ModelBloodPattern.Cell> cells) {
        Down known = DOWN.computeIfAbsent(cells, Down::new);
        // The cache goes by list identity. When the size no longer matches, a fresh, uncached Down
        // is built.
        return known.size() == cells.size() ? known : new Down(cells);
    }
}
