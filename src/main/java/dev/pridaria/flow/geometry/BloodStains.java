package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** An entity's visible body coating. */
public final class BloodStains {

    /** Most marks {@link #add(List)} keeps; marks beyond it are dropped. */
    public static final int MAX_MARKS = 16_384;

    /** Upper bound on the marks one hit, wound or puddle yields. */
    public static final int HIT_MARKS = 1_024;

    /** Bit in {@link Mark#place} that flags a splash rather than a wound. */
    public static final int SPLASH_PLACE = Integer.MIN_VALUE;

    /** Most marks {@link #addBody(List)} keeps; further sustained-bleed droplets are dropped. */
    public static final int MAX_BODY_MARKS = 16_384;

    /** A bleed contributes only a fraction of an equal hit. */
    public static final double BODY_ACCUMULATION = 1.0 / 3.0;

    /**
     * Sentinel for "not yet computed". It differs from Long.MIN_VALUE, the answer for no marks, so
     * empty stains cache their answer too. depositedAt is clamped to zero or more, so a real
     * answer never equals it.
     */
    private static final long UNKNOWN = Long.MIN_VALUE + 1;

    /** Stains with no marks. */
    public static final BloodStains EMPTY = new BloodStains(List.of());

    private final List<Mark> marks;
    /**
     * Precomputed List.hashCode of marks. joined extends it with the same 31*h+e step, so it stays
     * equal to marks.hashCode().
     */
    private final int hash;
    private long newest = UNKNOWN;

    /** One droplet with a persistent seed. */
    public record Mark(long seed, int color, int strength, int place, long depositedAt, int approach) {
        /**
         * {@code place} is a packed body-frame point; zero means the mark has no body position.
         */
        public Mark(long seed, int color, int strength, int place, long depositedAt) {
            this(seed, color, strength, place, depositedAt, 0);
        }

        public Mark(long seed, int color) {
            this(seed, color, 255, 0, 0L);
        }

        public Mark(long seed, int color, int strength) {
            this(seed, color, strength, 0, 0L);
        }

        public Mark(long seed, int color, int strength, int place) {
            this(seed, color, strength, place, 0L);
        }

        public Mark {
            // Bits above RGB are masked off, not rejected.
            color &= 0xFF_FF_FF;
            if (strength < 1 || strength > 255) throw new IllegalArgumentException("Invalid blood strength");
            // Negative times become zero, so newest() of non-empty stains is never negative.
            depositedAt = Math.max(0, depositedAt);
            if (!ImpactDirection.valid(approach)) throw new IllegalArgumentException("Invalid impact direction");
        }

        /** Whether this mark is a droplet with a body position rather than a residue. */
        public boolean placed() {
            return place != 0;
        }

        /** Whether this droplet has a body position and is not flagged with {@link #SPLASH_PLACE}. */
        public boolean wound() {
            // place() sets only bits 0..30, so a packed point is a wound unless the caller ORs in
            // SPLASH_PLACE.
            return placed() && (place & Integer.MIN_VALUE) == 0;
        }
    }

    public BloodStains(List<Mark> marks) {
        this.marks = List.copyOf(marks);
        hash = this.marks.hashCode();
    }

    /**
     * Trusts the caller that marks is immutable and that hash equals marks.hashCode().
     */
    private BloodStains(List<Mark> marks, int hash) {
        this.marks = marks;
        this.hash = hash;
    }

    public List<Mark> marks() {
        return marks;
    }

    /**
     * The same stains with {@code strength} cleaned off the part {@code region} (or the whole body when
     * {@code region} is negative). Only placed droplets carry a region, so residue is untouched by a
     * part wash. A full pass ({@code strength} of three or more) removes an area clean; anything less thins
     * it. The same instance is returned when nothing was within reach.
     */
    public BloodStains washed(int region, double strength) {
        if (strength <= 0 || marks.isEmpty()) return this;
        ArrayList<Mark> kept = new ArrayList<>(marks.size());
        boolean changed = false;
        for (Mark mark : marks) {
            // A negative region also takes residue, because && binds tighter than ||.
            boolean within = region < 0 || mark.placed() && BodyGrime.part(mark.place()) == region;
            if (!within) {
                kept.add(mark);
                continue;
            }
            changed = true;
            if (strength >= 3.0) continue;
            // A wash of 1, or anything from 1 to under 3, halves 255 to 128. A wash of 0.2 thins
            // 255 to 230.
            int remaining = (int) Math.round(mark.strength() * (1.0 - Math.min(1.0, strength) * 0.5));
            if (remaining >= 1) {
                kept.add(new Mark(mark.seed(), mark.color(), remaining, mark.place(),
                        mark.depositedAt(), mark.approach()));
            }
        }
        // Any mark within reach counts as a change, even when its strength came out the same.
        return changed ? new BloodStains(kept) : this;
    }

    /**
     * The same stains with every droplet on a part in {@code coveredParts} removed. One bit per
     * {@link BodyGrime} part; a residue, which has no part, is kept. The same instance is returned when
     * nothing is covered, as for {@link #washed(int, double)}.
     */
    public BloodStains withoutHidden(int coveredParts) {
        if (coveredParts == 0 || marks.isEmpty()) return this;
        ArrayList<Mark> visible = new ArrayList<>(marks.size());
        boolean changed = false;
        for (Mark mark : marks) {
            // Java uses only the low five bits of a shift count, so part numbers act mod 32.
            if (mark.placed() && (coveredParts & (1 << BodyGrime.part(mark.place()))) != 0) {
                changed = true;
                continue;
            }
            visible.add(mark);
        }
        return changed ? new BloodStains(visible) : this;
    }

    /**
     * Latest deposit time among the marks, or {@code Long.MIN_VALUE} when there are none. Cached, since
     * the marks never change.
     */
    public long newest() {
        if (newest != UNKNOWN) return newest;
        long found = Long.MIN_VALUE;
        for (Mark mark : marks) found = Math.max(found, mark.depositedAt());
        return newest = found;
    }

    /** Droplets per unit of damage for a wound, before {@link #BODY_ACCUMULATION}. */
    static final double WOUND_MARKS = 5.0;

    /** {@code approach} value that flags a droplet spilled from a held item. */
    public static final int ITEM_PUDDLE = 0x40_00_00_00;

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // The cached hash gives a cheap early rejection before the list comparison.
        return this == other || other instanceof BloodStains stains && hash == stains.hash
                && marks.equals(stains.marks);
    }

    @Override
    public String toString() {
        return "BloodStains[marks=" + marks + "]";
    }

    /** Append sustained-bleed droplets, bounded by {@link #MAX_BODY_MARKS}. */
    public BloodStains addBody(List<Mark> marks) {
        // The cap counts all marks, including hit marks, not only bleed droplets. With no room or
        // nothing to add, this is returned.
        int allowance = Math.min(Math.max(0, MAX_BODY_MARKS - this.marks.size()), marks.size());
        return allowance == 0 ? this : joined(marks, allowance);
    }

    /** Append entity-independent residue without applying the live-body cap. */
    public BloodStains append(List<Mark> marks) {
        return marks.isEmpty() ? this : joined(marks, marks.size());
    }

    private BloodStains joined(List<Mark> marks, int allowance) {
        int base = this.marks.size();
        // The array already has room for the new marks. The loop below fills every slot from base
        // on, since allowance never exceeds marks.size(). List.of would reject any slot left null.
        Mark[] kept = this.marks.toArray(new Mark[base + allowance]);
        int write = base;
        int updated = hash;
        for (Mark mark : marks) {
            if (write == kept.length) break;
            // This is the same step as List.hashCode, so updated equals what a full recompute
            // would give.
            updated = 31 * updated + mark.hashCode();
            kept[write++] = mark;
        }
        return new BloodStains(List.of(kept), updated);
    }

    public boolean isEmpty() {
        return marks.isEmpty();
    }

    /**
     * Whether these stains are an append-only continuation of {@code earlier}, allowing the client to skip
     * copying the existing body marks.
     */
    public boolean extendsFrom(BloodStains earlier) {
        if (this == earlier) return true;
        if (earlier.marks.size() > marks.size()) return false;
        for (int i = 0; i < earlier.marks.size(); i++) {
            Mark mark = earlier.marks.get(i);
            // Checking identity first spares the record equals for shared marks.
            if (mark != marks.get(i) && !mark.equals(marks.get(i))) return false;
        }
        return true;
    }

    /**
     * Whether these stains are a subsequence of {@code earlier}, i.e. marks were only removed.
     */
    public boolean washedFrom(BloodStains earlier) {
        return followed(earlier) == 0;
    }

    /**
     * Whether these stains are {@code earlier} with marks removed and possibly new marks appended.
     * This is weaker than {@link #washedFrom(BloodStains)}. False means replacement.
     */
    public boolean continues(BloodStains earlier) {
        return followed(earlier) >= 0;
    }

    // -1 = replacement, 0 = washed (pure subsequence), >0 = continued (removals plus appends).
    private int followed(BloodStains earlier) {
        if (this == earlier) return 0;
        List<Mark> prior = earlier.marks;
        int i = 0;
        int size = prior.size();
        int kept = 0;
        // Greedy subsequence match against prior. With prior [A,B,C], [A,C] gives 0, [A,C,D] gives
        // 1 and [D] gives -1. An empty this gives 0, and an empty prior with any marks gives 1.
        for (Mark mark : marks) {
            while (i < size && !prior.get(i).equals(mark)) i++;
            // Returns at the first mark not found in prior, and marks after it are not checked.
            if (i == size) return kept > 0 || size == 0 ? 1 : -1;
            kept++;
            i++;
        }
        return 0;
    }

    /** Append hit droplets, bounded by {@link #MAX_MARKS}. */
    public BloodStains add(List<Mark> marks) {
        // Same bounding as addBody, with the cap on the total.
        int allowance = Math.min(Math.max(0, MAX_MARKS - this.marks.size()), marks.size());
        return allowance == 0 ? this : joined(marks, allowance);
    }

    /**
     * The stains of an unplaced one-off strike: a deterministic droplet count drawn from {@code seed}.
     */
    public static List<Mark> hit(double damage, boolean directBlow, int color, long seed) {
        return hit(damage, directBlow, color, seed, 0);
    }

    /**
     * The stains of a hit that struck somewhere.
     *
     * @param place      packed body-frame entry point, or zero for residue
     * @param depositedAt game time of the impact
     */
    public static List<Mark> hit(double damage, boolean directBlow, int color, long seed, int place) {
        return hit(damage, directBlow, color, seed, place, 0L);
    }

    public static List<Mark> hit(double damage, boolean directBlow, int color, long seed,
                                 int place, long depositedAt) {
        return hit(damage, directBlow, color, seed, place, depositedAt, 0);
    }

    /**
     * @param approach {@link ImpactDirection}-packed facing stored on every droplet
     */
    public static List<Mark> hit(double damage, boolean directBlow, int color, long seed,
                                 int place, long depositedAt, int approach) {
        // NaN, infinite, zero or negative damage leaves no marks.
        if (!Double.isFinite(damage) || damage <= 0) return List.of();
        SplittableRandom random = new SplittableRandom(seed);
        // Each unit of damage draws a droplet count; its fractional part rounds up at random.
        double expected = 0;
        // At most 1,024 units are drawn. A direct blow draws 3..7 droplets per unit, otherwise
        // 1..3, and the last partial unit scales its draw. For example, damage 2.5 on a direct
        // blow might draw 5, 4, then 6 × 0.5 = 3, for twelve droplets.
        for (double remaining = Math.min(damage, HIT_MARKS); remaining > 0 && expected < HIT_MARKS; remaining--) {
            double portion = random.nextInt(directBlow ? 3 : 1, directBlow ? 8 : 4) * Math.min(1, remaining);
            int count = (int) portion;
            // A portion of 2.5 adds 2, plus 1 more with probability 0.5.
            expected += count + (random.nextDouble() < portion - count ? 1 : 0);
        }
        // The last draw may overshoot the cap; clamp before allocating.
        int surviving = Math.min((int) expected, HIT_MARKS);
        ArrayList<Mark> marks = new ArrayList<>(surviving);
        // Mark seeds come from the same stream after the count draws, so one seed fixes both the
        // count and every droplet.
        for (int i = 0; i < surviving; i++) marks.add(new Mark(random.nextLong(), color, 255, place, depositedAt, approach));
        return List.copyOf(marks);
    }

    /**
     * The droplets a sustained bleed leaves. The fractional part of the expected count rounds up at random,
     * so many small bleeds still yield about their true total.
     *
     * @param lost    damage the bleed represents
     * @param color   droplet color
     * @param seed    droplet seed, owned by the caller
     * @param place   packed body-frame origin
     */
    public static List<Mark> wound(double lost, int color, long seed, int place, long depositedAt, int approach) {
        if (!Double.isFinite(lost) || lost <= 0) return List.of();
        SplittableRandom random = new SplittableRandom(seed);
        // For lost 2: 2 × 5 = 10, and one third is 3.33, giving 3, or 4 with chance 0.33. The cap
        // is 1,024 / 3 ≈ 341.3, so at most 342 droplets.
        double expected = Math.min(Math.min(lost, HIT_MARKS) * WOUND_MARKS, HIT_MARKS) * BODY_ACCUMULATION;
        int count = (int) expected + (random.nextDouble() < expected - (int) expected ? 1 : 0);
        ArrayList<Mark> marks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) marks.add(new Mark(random.nextLong(), color, 255, place, depositedAt, approach));
        return List.copyOf(marks);
    }

    /**
     * Keep roughly a {@code keep} share of {@code marks}, each independently by one draw from {@code seed},
     * so the same marks and seed thin the same way everywhere.
     * Returns the input unchanged (not a copy) for a keep of one or more, for zero marks, or when all are kept.
     */
    public static List<Mark> thinned(List<Mark> marks, double keep, long seed) {
        if (marks.isEmpty() || keep >= 1) return marks;
        if (!(keep > 0)) return List.of(); // zero or negative, and NaN ("!(keep > 0)" is true for NaN)
        SplittableRandom random = new SplittableRandom(seed);
        ArrayList<Mark> kept = new ArrayList<>((int) Math.ceil(marks.size() * keep) + 1);
        // One draw per mark in list order, so the result depends on order as well as seed.
        for (Mark mark : marks) if (random.nextDouble() < keep) kept.add(mark);
        return kept.size() == marks.size() ? marks : List.copyOf(kept);
    }

    /** Whether a mark is a held item's spilled puddle rather than an impact or residue. */
    public static boolean itemPuddle(Mark mark) {
        return mark.approach() == ITEM_PUDDLE;
    }

    /**
     * The droplets of one spilled puddle. Callers provide the count and a deterministic seed.
     */
    public static List<Mark> puddle(int targetCount, int color, long seed,
                                    int place, long depositedAt, int approach) {
        if (targetCount <= 0) return List.of();
        SplittableRandom random = new SplittableRandom(seed);
        ArrayList<Mark> marks = new ArrayList<>(Math.min(targetCount, HIT_MARKS));
        // Counts above HIT_MARKS are cut to HIT_MARKS.
        for (int i = 0; i < Math.min(targetCount, HIT_MARKS); i++) {
            marks.add(new Mark(random.nextLong(), color, 255, place, depositedAt, approach));
        }
        return List.copyOf(marks);
    }

    /**
     * Pack a body-frame point into ten bits per axis with bit 30 set, so a packed point is never zero.
     * X and Z span -1..1, Y spans -0.5..1.5; values outside are clamped. Non-finite values pack to zero.
     */
    public static int place(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return 0;
        // X fills bits 20..29, Y bits 10..19 and Z bits 0..9, since << binds tighter than |. For
        // example, place(0, 0.5, 0) quantizes each axis to 512 and gives 0x60080200.
        return 0x40000000 | quantize(x, -1, 1) << 20 | quantize(y, -0.5, 1.5) << 10 | quantize(z, -1, 1);
    }

    private static int quantize(double value, double minimum, double maximum) {
        // Every axis spans 2, so one of the 1,023 steps is 2/1023, about 0.002.
        return (int) Math.round((PortMath.clamp(value, minimum, maximum) - minimum) / (maximum - minimum) * 1023.0);
    }

    private static double unquantize(int bits, double minimum, double maximum) {
        // Only the low ten bits are read, so bit 30 and the splash bit never leak into an axis.
        return minimum + (bits & 0x3FF) / 1023.0 * (maximum - minimum);
    }

    /** Unpack one body-frame axis of a packed place. */
    public static double placeX(int place) {
        // Zero (no place) decodes to X = -1, Y = -0.5, Z = -1.
        return unquantize(place >> 20, -1, 1);
    }

    public static double placeY(int place) {
        return unquantize(place >> 10, -0.5, 1.5);
    }

    public static double placeZ(int place) {
        return unquantize(place, -1, 1);
    }
}
