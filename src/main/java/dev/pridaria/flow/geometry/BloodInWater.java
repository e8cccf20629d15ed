package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.LongPredicate;

/**
 * Blood carried by the water, pooled by cell: an amount and the mixed colour of
 * everything that fed it.
 */
public final class BloodInWater {

    /** The amount at which a cell reaches {@link #STEPS}. */
    public static final float FULL = 24.0f;
    /** Tint steps up to a full cell. */
    public static final int STEPS = 8;

    /** Thick pools continue into this headroom before saturating in strength. */
    public static final int THICK_STEPS = 16;

    static final float THICK_DARK = 0.30f;

    static final float SPREAD = 0.22f;

    static final float KEEP = 0.983f;

    /** Fraction of carried blood kept each step. */
    public static volatile float keep = 0.983f;

    /**
     * Keep factor per half-second step that halves the blood after the given number of
     * seconds (at least half a second).
     */
    public static float keepFor(double seconds) {
        // The step is half a second, so halving in s seconds needs 0.5^(0.5 / s). For 4 s that is
        // 0.5^0.125 ≈ 0.917, and eight steps leave half. The floor of 0.5 s keeps the exponent at
        // 1 or below.
        return (float) Math.pow(0.5, 0.5 / Math.max(0.5, seconds));
    }

    /**
     * Cells below this amount are dropped after every step and skipped on read.
     */
    static final float LEAST = 0.05f;
    /** Most cells kept; past this the faintest cells are dropped. */
    public static final int MOST = 8192;

    /** Largest share of the blood colour in a tinted water colour below the thick steps. */
    public static final float MOST_TINT = 0.85f;

    /**
     * Colour channels are floats in 0..255 so repeated mixing keeps precision. step is cached from
     * blood and compared against the next step's value.
     */
    private static final class Cell {
        float blood;
        float red;
        float green;
        float blue;
        int step = 0;
    }

    /** Water level at a cell: 0 is no water, {@link #SOURCE} a source. */
    public interface Water {
        /**
         * Levels above 0 are water, and 9 is treated as a source throughout step().
         */
        int level(long cell);
    }

    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    public int size() {
        return cells.size();
    }

    public void clear() {
        cells.clear();
    }

    /** Level of a source cell. */
    public static final int SOURCE = 9;
    /**
     * Marks the stream layout written below. read() rejects any other value.
     */
    static final int FORMAT = 0x42695701;

    public void write(DataOutput out) throws IOException {
        out.writeInt(FORMAT);
        out.writeInt(cells.size());
        for (var e : cells.long2ObjectEntrySet()) {
            var c = e.getValue();
            out.writeLong(e.getLongKey());
            out.writeFloat(c.blood);
            out.writeFloat(c.red);
            out.writeFloat(c.green);
            out.writeFloat(c.blue);
        }
    }

    public boolean read(DataInput in) throws IOException {
        // Cleared first, so a rejected or failed read leaves the pool empty rather than half old
        // and half new.
        cells.clear();
        if (in.readInt() != FORMAT) {
            return false;
        }
        int n = in.readInt();
        // Bounds the count before the loop so a corrupt length can't make it read or allocate
        // without limit.
        if (n < 0 || n > MOST) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            long key = in.readLong();
            var c = new Cell();
            c.blood = in.readFloat();
            c.red = in.readFloat();
            c.green = in.readFloat();
            c.blue = in.readFloat();
            // skip negligible or non-finite amounts
            if (c.blood < LEAST || !Float.isFinite(c.blood)) {
                continue;
            }
            // Steps are not stored, so they are rebuilt from the amount.
            c.step = step(c.blood);
            cells.put(key, c);
        }
        return true;
    }

    /**
     * Blood meeting the water: the new amount mixes into the colour already in the cell,
     * weighted by what each contributed.
     */
    public void add(long cell, float blood, int rgb) {
        // The negated comparison also rejects NaN, along with zero and negative amounts.
        if (!(blood > 0)) {
            return;
        }
        var c = cells.computeIfAbsent(cell, k -> new Cell());
        float total = c.blood + blood;
        // Weighted mean by amount. 10 at red 200 plus 5 at red 50 gives (2000 + 250) / 15 = 150. A
        // fresh cell has blood 0, so it takes rgb as is.
        c.red = (c.red * c.blood + ((rgb >> 16) & 0xFF) * blood) / total;
        c.green = (c.green * c.blood + ((rgb >> 8) & 0xFF) * blood) / total;
        c.blue = (c.blue * c.blood + (rgb & 0xFF) * blood) / total;
        c.blood = total;
    }

    static int step(float blood) {
        // Eight steps per FULL amount, capped at THICK_STEPS: 24 gives 8, 48 gives 16, and 60 also
        // gives 16. Below 1.5 it rounds to 0 and the cell is not drawn.
        return Math.min(THICK_STEPS, Math.round(blood / FULL * STEPS));
    }

    /**
     * One step with every water cell treated as a source. {@code changed} collects every
     * position whose step moved.
     */
    public void step(LongPredicate water, LongOpenHashSet changed) {
        // Every water cell gets level 9, so the flow rules never pick a lower neighbour and blood
        // only spreads the source way.
        step((Water) c -> water.test(c) ? SOURCE : 0, changed);
    }

    /**
     * One step: blood off the water spreads evenly into neighbouring water, flowing water
     * carries it to lower neighbours, and source cells share part of it with neighbours
     * that don't take the flow. {@code changed} collects every position whose step moved.
     */
    public void step(Water water, LongOpenHashSet changed) {
        if (cells.isEmpty()) {
            return;
        }
        // Results go to a separate map so every cell reads this step's old amounts, whatever the
        // iteration order.
        var next = new Long2ObjectOpenHashMap<Cell>(cells.size() * 2);
        int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Both arrays are packed by water-neighbour count and reused for every cell. Only the
        // first `flowing` entries are valid.
        boolean[] feeds = new boolean[nb.length];
        long[] adjacent = new long[nb.length];
        for (var e : cells.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            var c = e.getValue();
            int level = water.level(key);
            int flowing = 0;
            int outlets = 0;
            int x = x(key), y = y(key), z = z(key);
            boolean downhill = false;
            for (int i = 0; i < nb.length; i++) {
                int dx = nb[i][0], dy = nb[i][1], dz = nb[i][2];
                long p = key(x + dx, y + dy, z + dz);
                int neighbour = water.level(p);
                if (neighbour > 0) {
                    // A neighbour is fed if it is horizontal with a lower level, or directly
                    // below. Two stacked sources don't feed each other. Every other water
                    // neighbour counts as an outlet.
                    feeds[flowing] = level > 0 && (dy == 0 ? neighbour < level : dy < 0 && !(level == SOURCE && neighbour == SOURCE));
                    if (feeds[flowing]) downhill = true; else outlets++;
                    adjacent[flowing++] = p;
                }
            }
            float carried = c.blood * keep;
            // With no water neighbour at all, flowing is 0 and the blood is simply dropped.
            if (level <= 0) { // not in water: spread evenly into neighbouring water
                for (int i = 0; i < flowing; i++) {
                    into(next, adjacent[i], carried / flowing, c);
                }
                continue;
            }
            if (downhill) {
                for (int i = 0; i < flowing; i++) {
                    if (feeds[i]) {
                        // Each fed neighbour gets the whole carried amount, not a share. carry()
                        // keeps the larger amount, so deliveries from several cells don't stack.
                        carry(next, adjacent[i], carried, c);
                    }
                }
            }
            if (level != SOURCE) {
                if (!downhill) {
                    carry(next, key, carried, c); // no lower neighbour: the blood stays
                }
                continue;
            }
            // a source cell shares part of its blood with the neighbours the flow doesn't reach
            float forward = outlets == 0 ? 0 : carried * SPREAD;
            into(next, key, carried - forward, c);
            for (int i = 0; i < flowing; i++) {
                if (!feeds[i]) {
                    into(next, adjacent[i], forward / outlets, c);
                }
            }
        }
        next.long2ObjectEntrySet().removeIf(e -> e.getValue().blood < LEAST);
        // over the cap: drop the faintest cells
        if (next.size() > MOST) {
            var all = next.values().stream().map(c -> c.blood).sorted().toList();
            // Sorted ascending, so removing everything at or below this value removes at least
            // size − MOST + 1 cells. Ties can remove more, so the pool ends at MOST − 1 or fewer.
            float cut = all.get(next.size() - MOST);
            next.long2ObjectEntrySet().removeIf(e -> e.getValue().blood <= cut);
        }
        // note every cell whose step changed and every drawn cell that vanished
        for (var e : next.long2ObjectEntrySet()) {
            var c = e.getValue();
            c.step = step(c.blood);
            var prev = cells.get(e.getLongKey());
            // A new cell counts as having had step 0, so it is reported once it reaches step 1 or
            // more.
            if ((prev == null ? 0 : prev.step) != c.step) {
                changed.add(e.getLongKey());
            }
        }
        for (var e : cells.long2ObjectEntrySet()) {
            // Vanished cells at step 0 were never drawn, so they need no redraw.
            if (e.getValue().step != 0 && !next.containsKey(e.getLongKey())) {
                changed.add(e.getLongKey());
            }
        }
        cells.clear();
        cells.putAll(next);
    }

    /** Mixes the colour in, but keeps only the larger of the two amounts. */
    private static void carry(Long2ObjectOpenHashMap<Cell> next, long k, float q, Cell in) {
        if (!(q > 0)) {
            return;
        }
        var c = next.computeIfAbsent(k, key -> new Cell());
        float total = c.blood + q;
        c.red = (c.red * c.blood + in.red * q) / total;
        c.green = (c.green * c.blood + in.green * q) / total;
        c.blue = (c.blue * c.blood + in.blue * q) / total;
        c.blood = Math.max(c.blood, q);
    }

    /** Mixes the colour in and adds the amount. */
    private static void into(Long2ObjectOpenHashMap<Cell> next, long k, float q, Cell in) {
        if (!(q > 0)) {
            return;
        }
        var c = next.computeIfAbsent(k, key -> new Cell());
        float total = c.blood + q;
        c.red = (c.red * c.blood + in.red * q) / total;
        c.green = (c.green * c.blood + in.green * q) / total;
        c.blue = (c.blue * c.blood + in.blue * q) / total;
        c.blood = total;
    }

    /** The overlay for this pool: cell -> step << 24 | 0xRRGGBB, for cells with a step. */
    public Long2IntOpenHashMap tints() {
        var out = new Long2IntOpenHashMap();
        for (var e : cells.long2ObjectEntrySet()) {
            var c = e.getValue();
            if (c.step <= 0) {
                continue;
            }
            // Steps reach at most 16 and fit the top byte. Channels are means of 0..255 values, so
            // they round into their byte.
            out.put(e.getLongKey(), (c.step << 24)
                    | (Math.round(c.red) << 16)
                    | (Math.round(c.green) << 8)
                    | Math.round(c.blue));
        }
        return out;
    }

    /** A water colour blended toward a tint from {@link #tints()}, darkened past the thick steps. */
    public static int mixed(int water, int tint) {
        int step = tint >>> 24;
        if (step <= 0) {
            return water;
        }
        // Below the thick steps the tint share grows linearly: step 4 gives 0.85·4/8 = 0.425. Step
        // 12 raises it to 0.925 and darkens by 0.85. Step 16 gives a share of 1 and darkens by
        // 0.7.
        float s = MOST_TINT * Math.min(step, STEPS) / STEPS;
        float d = 1f;
        if (step > STEPS) {
            float m = (Math.min(step, THICK_STEPS) - STEPS) / (float) STEPS;
            s += (1f - s) * m;
            d = 1f - 0.30f * m;
        }
        int r = (water >> 16) & 0xFF, g = (water >> 8) & 0xFF, b = water & 0xFF;
        r = Math.round((r + (((tint >> 16) & 0xFF) - r) * s) * d);
        g = Math.round((g + (((tint >> 8) & 0xFF) - g) * s) * d);
        b = Math.round((b + ((tint & 0xFF) - b) * s) * d);
        // The water's alpha byte is kept unchanged.
        return (water & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    // 26 bits of x, 12 of y, 26 of z.
    public static long key(int x, int y, int z) {
        // x spans −2^25..2^25−1, y −2048..2047, and z the same as x. Coordinates outside these
        // ranges wrap silently.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    public static int x(long key) {
        // Arithmetic shift restores the sign of x from the top 26 bits.
        return (int) (key >> 38);
    }

    public static int y(long key) {
        // Shifting the low 12 bits to the top and back sign-extends y.
        return (int) (key << 52 >> 52);
    }

    public static int z(long key) {
        // Isolates bits 12..37 and sign-extends them as z.
        return (int) (key << 26 >> 38);
    }

}
