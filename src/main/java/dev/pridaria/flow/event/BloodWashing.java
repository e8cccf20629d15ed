package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModComponents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * How blood comes off: the rules behind splashes, swimming, rain and fading, for entities and for
 * stacks. Blood is stored as {@link BloodStains}, a list of marks, and every wash here returns the
 * marks that remain.
 */
public final class BloodWashing {

    // Timing.

    /** How recent a splash must be, in ticks, for a body to count as freshly hosed. */
    public static final int SPLASH_TICKS = 2;

    /** Share of the marks one rain tick takes, before {@link #rainSpeed} scales it. */
    public static final double RAIN_SHARE = 0.5;

    /** Least marks one rain tick may take from a body. */
    public static final int RAIN_LEAST = 8;

    /** Least marks one rain tick may take from a stack. */
    public static final int RAIN_LEAST_ITEM = 4;

    /**
     * Holds only static members and is never instantiated.
     */
    private BloodWashing() {
    }

    /**
     * How many marks a single rain tick takes: a share of them scaled by {@link #rainSpeed}, never
     * fewer than {@code least}.
     */
    public static int inRain(int marks, int least) {
        // The result can exceed marks, and rinsed then takes them all. With rainSpeed 1, 30 marks
        // give ceil(15) = 15, and 5 marks give ceil(2.5) = 3, which is raised to least.
        return Math.max(least, (int) Math.ceil(marks * RAIN_SHARE * rainSpeed));
    }

    /**
     * Recently splashed entities and when, weak-keyed so nothing leaks.
     */
    private static final Map<Entity, Long> SPLASHED = Collections.synchronizedMap(new WeakHashMap<>());

    /** Grace in ticks added after the drying and fade-out before a mark counts as faded. */
    public static final int WATER_TICKS = 60;

    /** Whether an entity is being washed this instant: splashed, swimming (if allowed) or in rain. */
    public static boolean wet(Entity e) {
        // Short-circuits: water and rain are checked only when no recent splash is stamped.
        return sprayed(e) || (waterWashes() && e.isInWater()) || raining(e);
    }

    /** Whether swimming washes bodies, as the config says. */
    public static boolean waterWashes() {
        return BloodMarksConfig.get(BloodMarksConfig.WATER_WASHES_BODIES);
    }

    /** Whether fan washing is enabled in the config. */
    public static boolean fanWashes() {
        return BloodMarksConfig.get(BloodMarksConfig.FAN_WASHING);
    }

    /**
     * The tick before which a deposited mark has certainly finished fading: the drying and fade-out
     * times from the config plus a grace of {@link #WATER_TICKS}.
     */
    public static long fadedBefore(long now) {
        // Seconds become ticks at 20 per second. With 30 s drying and 10 s fade-out, now 1000
        // gives 1000 - 800 - 60 = 140.
        long fade = 20L * (BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_DRYING_SECONDS)
                + BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_OUT_SECONDS));
        return now - fade - WATER_TICKS;
    }

    /**
     * Drops the marks deposited before {@code before}; returns the same instance when none go.
     */
    public static BloodStains faded(BloodStains stains, long before) {
        if (stains.isEmpty()) {
            return stains;
        }
        List<BloodStains.Mark> marks = stains.marks();
        // Stays null until the first mark goes, so nothing is copied when every mark survives.
        List<BloodStains.Mark> kept = null;
        for (int i = 0; i < marks.size(); i++) {
            // Strictly earlier: a mark deposited exactly at before is kept.
            boolean gone = marks.get(i).depositedAt() < before;
            if (gone && kept == null) {
                kept = new ArrayList<>(marks.size());
                // Every mark ahead of the first dropped one survived, so they are copied in one
                // go.
                kept.addAll(marks.subList(0, i));
            } else if (!gone && kept != null) {
                kept.add(marks.get(i));
            }
        }
        // Dropping every mark yields the shared EMPTY rather than a new empty instance.
        return kept == null ? stains : (kept.isEmpty() ? BloodStains.EMPTY : new BloodStains(kept));
    }

    /** Whether this entity was splashed recently enough to still read as wet. */
    public static boolean sprayed(Entity e) {
        Long t = SPLASHED.get(e);
        return t != null && stillWet(e.level().getGameTime(), t);
    }

    /** Whether rain washing is enabled and it is raining on the top of this entity. */
    public static boolean raining(Entity e) {
        return BloodMarksConfig.get(BloodMarksConfig.WASH_AWAY_IN_RAIN)
                && GrimeHandler.rainsOn(e.level(),
                        BlockPos.containing(e.getX(), e.getBoundingBox().maxY, e.getZ()));
    }

    /** Whether a splash at {@code splashed} still reads as wet at {@code now}, clock-skew safe. */
    public static boolean stillWet(long now, long splashed) {
        // Splashed at 100, this is true at 100, 101 and 102, and false at 103 or at any now before
        // 100.
        return now >= splashed && now - splashed <= SPLASH_TICKS;
    }

    /** Stamps an entity as splashed at its current time. */
    public static void splashed(Entity e) {
        // Stamped with the entity's own level time, the clock that sprayed compares it against. A
        // later splash overwrites the earlier stamp.
        SPLASHED.put(e, e.level().getGameTime());
    }

    /** Whether a stack carries any {@link BloodStains} to wash. */
    public static boolean stained(ItemStack stack) {
        return !stack.isEmpty() && stack.has(ModComponents.BLOOD.get());
    }

    /** A washed copy of a stack; the original is left untouched. */
    public static ItemStack clean(ItemStack stack) {
        // Copied first, so removing the component leaves the caller's stack as it was.
        ItemStack c = stack.copy();
        c.remove(ModComponents.BLOOD.get());
        return c;
    }

    // Water and depth.

    /** Depth at which a body counts as fully submerged. */
    public static final double UNDER = 0.95;

    /** How far above the water surface a placed mark must sit to stay dry. */
    private static final double SHALLOW = 0.03;

    /** Multiplier on how much one rain tick takes; volatile so it can be changed at runtime. */
    public static volatile double rainSpeed = 1;

    /** Whether a mark stays above the water at this depth. */
    private static boolean staysDry(BloodStains.Mark m, double d) {
        // A placed mark must sit clear of the surface: at depth 0.5, one at y 0.52 goes under and
        // one at 0.6 stays. Unplaced marks stay dry only while depth is below 0.6.
        return m.placed()
                ? BloodStains.placeY(m.place()) > d + SHALLOW
                : d < 0.6; // marks without a place count as mid-body
    }

    /** What a body keeps after standing at this depth: every submerged mark goes at once. */
    public static BloodStains underWater(BloodStains stains, double depth) {
        // Depth zero or less means not in water, and the same instance comes back.
        if (stains.isEmpty() || depth <= 0) {
            return stains;
        }
        // At or past UNDER every mark goes, without looking at heights.
        if (depth >= UNDER) {
            return BloodStains.EMPTY;
        }
        List<BloodStains.Mark> marks = stains.marks();
        int n = marks.size();
        int first = 0;
        // Leading marks that stay dry are kept as one block.
        while (first < n && staysDry(marks.get(first), depth)) {
            first++;
        }
        if (first == n) {
            return stains; // nothing is under water
        }
        // At least the mark at first goes, so n - 1 is enough room.
        List<BloodStains.Mark> kept = new ArrayList<>(n - 1);
        kept.addAll(marks.subList(0, first));
        // Starts after first, which is known to be under water.
        for (int i = first + 1; i < n; i++) {
            if (staysDry(marks.get(i), depth)) {
                kept.add(marks.get(i));
            }
        }
        return new BloodStains(kept);
    }

    /**
     * What remains after {@code count} marks are rinsed off: whole marks go, highest first. Marks at
     * the cut height go in list order until the count is met.
     */
    public static BloodStains rinsed(BloodStains stains, int count) {
        if (stains.isEmpty() || count <= 0) {
            return stains;
        }
        // Asking for as many marks as there are, or more, clears everything.
        if (count >= stains.marks().size()) {
            return BloodStains.EMPTY;
        }
        List<BloodStains.Mark> marks = stains.marks();
        int n = marks.size();
        // Heights become ordered longs so that plain long comparisons keep their order.
        long[] above = new long[n];
        for (int i = 0; i < n; i++) {
            above[i] = ordered(height(marks.get(i)));
        }
        // Cloned because highest reorders its array, while above must stay in list order for the
        // passes below. cut is the count-th highest height.
        long cut = highest(above.clone(), count);
        // How many of the marks exactly at the cut still have to go.
        int atCut = count;
        // Taking away the marks strictly above the cut leaves how many at the cut must go. Heights
        // 0.9, 0.5, 0.5, 0.2 with count 2 give cut 0.5 with one mark above, so the first 0.5 in
        // list order goes and the second stays.
        for (long h : above) {
            if (h > cut) {
                atCut--;
            }
        }
        // Exactly count marks go, so n - count is the final size.
        List<BloodStains.Mark> kept = new ArrayList<>(n - count);
        for (int i = 0; i < n; i++) {
            // Marks above the cut are never added.
            if (above[i] <= cut) {
                if (above[i] == cut && atCut > 0) {
                    atCut--;
                } else {
                    kept.add(marks.get(i));
                }
            }
        }
        return new BloodStains(kept);
    }

    /** Height of a mark on the body; marks without a place count as mid-body. */
    private static double height(BloodStains.Mark m) {
        return m.placed() ? BloodStains.placeY(m.place()) : 0.5;
    }

    /** Maps a double to a long that compares in the same order as the double. */
    static long ordered(double v) {
        long b = Double.doubleToLongBits(v);
        // Positive doubles keep their bits. For negative ones b >> 63 is all ones, so every bit
        // but the sign flips, which reverses their order while they stay negative: -0.0 maps to
        // -1, just below 0.0 at 0.
        return b ^ (b >> 63 & Long.MAX_VALUE);
    }

    /**
     * The {@code rank}-th largest of the values (quickselect), reordering the array in place.
     */
    static long highest(long[] values, int rank) {
        // Index of the wanted value in ascending order. Needs 1 <= rank <= length; rank 2 of {5,
        // 1, 4, 2} gives k = 2 and the value 4.
        int k = values.length - rank;
        int lo = 0;
        int hi = values.length - 1;
        while (lo < hi) {
            // + binds tighter than >>>, so this is (lo + hi) >>> 1. The unsigned shift keeps the
            // midpoint right even if the sum overflows.
            int p = lo + hi >>> 1;
            long a = values[lo];
            long b = values[p];
            long c = values[hi];
            // Median of the first, middle and last values.
            long pivot = a < b ? (b < c ? b : Math.max(a, c)) : (a < c ? a : Math.max(b, c));
            int i = lo;
            int j = hi;
            while (i <= j) {
                while (values[i] < pivot) {
                    i++;
                }
                while (values[j] > pivot) {
                    j--;
                }
                if (i <= j) {
                    long swap = values[i];
                    values[i] = values[j];
                    values[j] = swap;
                    i++;
                    j--;
                }
            }
            // After partitioning, lo..j hold values no greater than pivot and i..hi none smaller.
            // Anything strictly between j and i equals pivot, so a k there is the answer.
            if (k <= j) {
                hi = j;
            } else if (k < i) {
                return values[k];
            } else {
                lo = i;
            }
        }
        return values[k];
    }

    // Dwell washing: how long blood survives in water.

    /** The longest any mark survives in water, in ticks. */
    public static volatile int waterTicks = WATER_TICKS;

    /** The height band of a mark, 0 to 9; marks without a place fall in band 6. */
    public static int band(BloodStains.Mark m) {
        // y 0.37 gives band 3. y 1.0 and above clamp to 9, and negatives clamp to 0. The ten bands
        // match the elapsed array in underWater.
        return m.placed()
                ? Math.max(0, Math.min(9,
                        (int) Math.floor(BloodStains.placeY(m.place()) * 10.0)))
                : 6;
    }

    /**
     * What a body keeps at this depth when each submerged mark goes only after its own time under
     * water. {@code since} gives the ticks a height band has been under, asked at most once per band.
     */
    public static BloodStains underWater(BloodStains stains, double depth, IntToLongFunction since) {
        if (stains.isEmpty() || depth <= 0) {
            return stains;
        }
        // Unlike the two-argument underWater, no depth clears everything at once; each submerged
        // mark waits out its own life.
        List<BloodStains.Mark> marks = stains.marks();
        // -1 marks a band whose time has not been asked yet.
        long[] elapsed = new long[10];
        Arrays.fill(elapsed, -1L);
        List<BloodStains.Mark> kept = null;
        for (int i = 0; i < marks.size(); i++) {
            BloodStains.Mark mark = marks.get(i);
            // Dry marks are never washed here, however long their band reports.
            boolean under = !staysDry(mark, depth);
            boolean gone = false;
            if (under) {
                int band = band(mark);
                if (elapsed[band] < 0) {
                    elapsed[band] = since.applyAsLong(band);
                }
                gone = washedBy(mark.seed(), elapsed[band]);
            }
            if (gone && kept == null) {
                kept = new ArrayList<>(marks.size());
                kept.addAll(marks.subList(0, i));
            } else if (!gone && kept != null) {
                kept.add(mark);
            }
        }
        return kept == null ? stains : (kept.isEmpty() ? BloodStains.EMPTY : new BloodStains(kept));
    }

    /**
     * Whether a mark with this seed is washed out after {@code touched} ticks in water. Each mark's
     * life is a hashed share of {@link #waterTicks}, at least one tick.
     */
    public static boolean washedBy(long seed, long touched) {
        // unit is in [0, 1), so a life lies in (0, waterTicks], raised to at least 1. With
        // waterTicks 60 and unit 0.25, the mark goes once touched reaches 45. touched 0 never
        // washes.
        return touched >= Math.max(1.0, (1 - unit(seed)) * waterTicks);
    }

    /** Hashes a seed to a value in [0, 1). */
    static double unit(long seed) {
        // The same seed always hashes to the same value, so a mark's life does not change between
        // ticks.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1P-53;
    }

    /** What a stack keeps after {@code waterTicks} in water: every mark {@link #washedBy} approves goes. */
    public static BloodStains washedItem(BloodStains stains, long waterTicks) {
        if (stains.isEmpty()) {
            return stains;
        }
        List<BloodStains.Mark> marks = stains.marks();
        List<BloodStains.Mark> kept = null;
        for (int i = 0; i < marks.size(); i++) {
            // The parameter is the time in water; washedBy still scales lives by the static field
            // of the same name.
            boolean gone = washedBy(marks.get(i).seed(), waterTicks);
            if (gone && kept == null) {
                kept = new ArrayList<>(marks.size());
                kept.addAll(marks.subList(0, i));
            } else if (!gone && kept != null) {
                kept.add(marks.get(i));
            }
        }
        return kept == null ? stains : (kept.isEmpty() ? BloodStains.EMPTY : new BloodStains(kept));
    }

    /** What a stack keeps after {@code count} marks are rinsed off: the first marks in the list go. */
    public static BloodStains rinsedItem(BloodStains stains, int count) {
        if (stains.isEmpty() || count <= 0) {
            return stains;
        }
        if (count >= stains.marks().size()) {
            return BloodStains.EMPTY;
        }
        // The first count marks go: 5 marks with count 2 keep the last 3.
        return new BloodStains(stains.marks().subList(count, stains.marks().size()));
    }

}
