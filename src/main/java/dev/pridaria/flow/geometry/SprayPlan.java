package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Lays out the drops of one hit: where each one starts, how fast it is thrown and how big it is.
 *
 * <p>
 * Everything here is pure geometry over plain numbers and a {@link DoubleSupplier}, so a plan can be reproduced and tested without a level.
 */
public final class SprayPlan {

    private SprayPlan() {
    }

    /**
     * How the hit came about, which decides where its spray goes.
     *
     * <ul>
     * <li>{@link #MELEE} fans out across the strike, with a few drops going around the wound.
     * <li>{@link #RANGED} sprays on along the shot, with some splatter back toward the shooter.
     * <li>{@link #OTHER} sprays in a cone along the hit direction.
     * </ul>
     */
    public enum Kind {
        MELEE,
        RANGED,
        OTHER,
    }

    /**
     * One drop of the plan: where it starts, its velocity, how big it is, and how ragged its edge is.
     */
    public record Drop(
        double x,
        double y,
        double z,
        double vx,
        double vy,
        double vz,
        float size,
        float spread) {

        /** Compares every component by its bit pattern. */
        @Override
        public boolean equals(Object other) {
            // Bitwise comparison makes a NaN component equal to itself and tells 0.0 from -0.0;
            // hashCode below hashes the same bits, so the two stay consistent.
            return other instanceof Drop that && Double.doubleToLongBits(x) == Double.doubleToLongBits(that.x) && Double.doubleToLongBits(y) == Double.doubleToLongBits(
                that.y) && Double.doubleToLongBits(z) == Double.doubleToLongBits(that.z) && Double.doubleToLongBits(vx) == Double.doubleToLongBits(
                    that.vx) && Double.doubleToLongBits(vy) == Double.doubleToLongBits(that.vy) && Double.doubleToLongBits(vz) == Double.doubleToLongBits(
                        that.vz) && Float.floatToIntBits(size) == Float.floatToIntBits(that.size) && Float.floatToIntBits(
                            spread) == Float.floatToIntBits(that.spread);
        }

        @Override
        public int hashCode() {
            // The shift binds tighter than the XOR, so each double folds its high and low 32 bits
            // together before the 31-multiplier chain.
            int h = (int) (Double.doubleToLongBits(x) ^ Double.doubleToLongBits(x) >>> 32);
            h = 31 * h + (int) (Double.doubleToLongBits(y) ^ Double.doubleToLongBits(y) >>> 32);
            h = 31 * h + (int) (Double.doubleToLongBits(z) ^ Double.doubleToLongBits(z) >>> 32);
            h = 31 * h + (int) (Double.doubleToLongBits(vx) ^ Double.doubleToLongBits(vx) >>> 32);
            h = 31 * h + (int) (Double.doubleToLongBits(vy) ^ Double.doubleToLongBits(vy) >>> 32);
            h = 31 * h + (int) (Double.doubleToLongBits(vz) ^ Double.doubleToLongBits(vz) >>> 32);
            h = 31 * h + Float.floatToIntBits(size);
            return 31 * h + Float.floatToIntBits(spread);
        }
    }

    // --- The melee fan. --------------------------------------------------------------------------------------------------------------------

    /** Half-width of the melee fan when the arm did not sweep. */
    public static final double MELEE_FAN_HALF = Math.toRadians(75.0);

    /** How far a full sweep turns the fan sideways. */
    public static final double MELEE_SWING_TURN = Math.toRadians(50.0);

    /** Half-width of the melee fan after a full sweep. */
    public static final double MELEE_SWEPT_HALF = Math.toRadians(60.0);

    /** The fan never reaches further round than this on either side. */
    public static final double MELEE_FAN_EDGE = Math.toRadians(100.0);

    // --- How the fraction that goes around the side is chosen. -----------------------------------------------------------------------------

    /** Melee's share of the drops that go around the wound, once there are at least four drops. */
    public static final double MELEE_AROUND_SHARE = 0.12;

    /** Shortest reach of the drops that go around the wound. */
    public static final double AROUND_NEAR = 0.30;

    /** Longest reach of the drops that go around the wound. */
    public static final double AROUND_FAR = 0.85;

    /** How fast the slowest of the drops going around are thrown. */
    public static final double AROUND_SLOWEST = 0.25;

    /** How fast the fastest of the drops going around are thrown. */
    public static final double AROUND_FASTEST = 0.45;

    /** How much shorter the fan's reach gets toward its edges. */
    static final double EDGE_SHORTER = 0.35;

    // --- Reach and speed of each part of the spray. ----------------------------------------------------------------------------------------

    /** Ranged: half-angles of the cone splattering back toward the shooter and of the cone spraying on along the shot. */
    public static final double SHOT_BACK_HALF = Math.toRadians(40.0);
    public static final double SHOT_ON_HALF = Math.toRadians(28.0);
    /**
     * Reach bounds share SprayReach's distance units: melee lands 1.0 to 2.5 out, splatter back
     * 0.5 to 1.5, and the onward shot 2.0 to 4.5.
     */
    public static final double MELEE_NEAR = 1.0;
    public static final double MELEE_FAR = 2.5;
    public static final double SHOT_BACK_NEAR = 0.5;
    public static final double SHOT_BACK_FAR = 1.5;
    public static final double SHOT_ON_NEAR = 2.0;
    public static final double SHOT_ON_FAR = 4.5;
    /** How fast drops are thrown. */
    public static final double MELEE_SLOWEST = 0.50;
    public static final double MELEE_FASTEST = 0.85;
    public static final double SHOT_BACK_SLOWEST = 0.45;
    public static final double SHOT_BACK_FASTEST = 0.75;
    public static final double SHOT_ON_SLOWEST = 0.80;
    public static final double SHOT_ON_FASTEST = 1.30;
    /** The share of a ranged spray that splatters back toward the shooter. */
    public static final double SHOT_BACK_SHARE = 0.25;
    /** How far in front of the wound a drop starts, clear of the body it was emitted from. */
    public static final double OUT = 0.06;
    /** The smallest and largest spray scale. */
    public static final double SMALLEST = 0.10;
    public static final double LARGEST = 1.2;
    /** Spread of the drops' size shares, and the bounds each share is clamped to. */
    static final double SIZE_SIGMA = 0.55;
    static final double SIZE_MOST = 3.0;
    static final double SIZE_LEAST = 0.35;
    /** The smallest and largest group sizes for drops thrown together. */
    static final int TOGETHER_LEAST = 2;
    static final int TOGETHER_MOST = 4;
    /** How much the reach changes from one drop to the next in a group thrown in line. */
    static final double IN_LINE = 0.1;

    /**
     * Damage for spray size: {@link #SMALLEST} at 1 damage, {@link #LARGEST} at 20 and beyond, linear in between.
     */
    public static double scale(double damage) {
        // NaN or infinite damage falls back to the smallest spray instead of carrying into every
        // later size and speed.
        if (!Double.isFinite(damage)) {
            return SMALLEST;
        }
        double span = LARGEST - SMALLEST;
        // Damage 10.5 gives (10.5 - 1) / 19 = 0.5, so scale 0.10 + 1.1 * 0.5 = 0.65; damage at or
        // below 1 stays at 0.10.
        return SMALLEST + span * Math.max(0.0, Math.min(1.0, (damage - 1.0) / 19.0));
    }

    /** The point size for a drop of this scale. */
    public static float particleSize(double scale) {
        // The exponent keeps big scales from growing the point size in proportion.
        return (float) (0.83 * Math.pow(Math.max(0.05, scale), 0.8));
    }

    /** How ragged a drop's edge is, rising with scale from 1.31 to 1.66. */
    public static float spread(double scale) {
        // Scale 0.65 sits halfway between SMALLEST and LARGEST, so the spread is 1.31 + 0.35 * 0.5
        // = 1.485.
        return (float) (1.31 + 0.35 * Math.max(0.0, Math.min(1.0, (scale - SMALLEST) / (LARGEST - SMALLEST))));
    }

    /**
     * How many marks a drop of this scale leaves, counted in {@link DropPixels}' pixels.
     */
    public static int puddleMarks(double scale) {
        return DropPixels.count(particleSize(scale));
    }

    /**
     * Lay out the whole plan for one hit.
     *
     * @param kind how the hit came about; it decides where the spray goes (see {@link Kind})
     * @param entry the wound's centre
     * @param exit the far wound, when there is one
     * @param toward the way the hit travelled; the main spray follows it
     */
    public static List<Drop> plan(
        Kind kind,
        int count,
        double damage,
        double[] entry,
        double[] exit,
        double[] toward,
        double baseY,
        double reach,
        double emission,
        DoubleSupplier rand) {
        // A swing of 0 leaves the melee fan centred on the strike at its full 75-degree
        // half-width.
        return plan(kind, count, damage, entry, exit, toward, 0, baseY, reach, emission, rand);
    }

    /**
     * {@link #plan(Kind, int, double, double[], double[], double[], double, double, double, double, DoubleSupplier)} with the way the
     * attacker's arm was turned. Only melee reads it.
     *
     * @param swing clamped to [-1, 1]; turns the melee fan sideways and narrows it
     */
    public static List<Drop> plan(
        Kind kind,
        int count,
        double damage,
        double[] entry,
        double[] exit,
        double[] toward,
        double swing,
        double baseY,
        double reach,
        double emission,
        DoubleSupplier rand) {
        // Capacity is floored at 0 because ArrayList rejects a negative capacity; any count at or
        // below 0 yields an empty plan.
        List<Drop> drops = new ArrayList<>(Math.max(0, count));
        if (count <= 0) {
            return drops;
        }
        double scale = scale(damage);
        float spread = spread(scale);
        // Each helper below takes the next entry of sizes through drops.size(), so the parts must
        // add drops in this order and their counts must sum to count, or an index runs past the
        // array.
        float[] sizes = sizes(count, damage);
        double[] backward = { -toward[0], -toward[1], -toward[2] };
        // Without a far wound both ends are the entry, so the melee ring collapses to a point and
        // the onward cone starts at the entry.
        double[] from = (exit != null) ? exit : entry;
        switch (kind) {
            case MELEE -> {
                // With four or more drops, a share goes around the wound so the spray has width.
                int around = count < 4 ? 0 : (int) Math.round(count * MELEE_AROUND_SHARE);
                Across across = new Across(toward);
                // The fan runs first, so it takes the first count - around sizes and the drops
                // going around take the rest.
                fan(drops, count - around, entry, from, across, swing, baseY, sizes, spread, rand);
                around(drops, around, entry, from, across, baseY, sizes, spread, rand);
            }
            case RANGED -> {
                // Some of the impact splatters back toward the shooter.
                int back = (count < 2) ? 0 : Math.max(1, (int) Math.round(count * SHOT_BACK_SHARE));
                // The back splatter leaves from the entry wound, the onward spray from the far
                // wound when there is one.
                cone(drops, back, entry, backward, SHOT_BACK_HALF, SHOT_BACK_NEAR, SHOT_BACK_FAR, SHOT_BACK_SLOWEST, SHOT_BACK_FASTEST, baseY, sizes, spread, rand);
                cone(drops, count - back, from, toward, SHOT_ON_HALF, SHOT_ON_NEAR, SHOT_ON_FAR, SHOT_ON_SLOWEST, SHOT_ON_FASTEST, baseY, sizes, spread, rand);
            }
            default -> {
                // Other hits spray in a cone along the hit direction.
                for (int i = 0; i < count; i++) {
                    // r1 scales the angle linearly, so directions are even in angle out to 56
                    // degrees rather than even over the cone's area.
                    double[] dir = coneDirection(toward, MELEE_HALF_ANGLE, rand.getAsDouble(), rand.getAsDouble());
                    // Only this branch reads reach and emission; melee and ranged take their reach
                    // from the constants above.
                    double d = SprayReach.distance(reach, emission, rand.getAsDouble());
                    // Here the speed is solved from the distance; melee and ranged instead fix a
                    // speed and solve the launch angle in flat.
                    drops.add(drop(entry, dir, d, baseY, sizes[i], spread));
                }
            }
        }
        return drops;
    }

    // Half-angle of the cone for hits that are neither melee nor ranged.
    public static final double MELEE_HALF_ANGLE = Math.toRadians(56.0);

    // The sizes of one volley of drops together: each drop takes a share drawn from a golden-ratio sequence, and the shares are
    // normalised so the volley as a whole follows the damage.
    static float[] sizes(int count, double damage) {
        // plan only calls this with count at least 1; a negative count throws here.
        double[] raw = new double[count];
        double sum = 0.0;
        for (int i = 0; i < count; i++) {
            // Golden-ratio steps spread the draws evenly over (0,1) whatever the count.
            double u = (i + 0.5) * 0.6180339887498949 % 1.0;
            // Clamping keeps u / (1 - u) finite and positive, so the logarithm never sees 0 and
            // there is no division by zero.
            u = Math.min(0.995, Math.max(0.005, u));
            // Logit of the draw, turned into a clamped lognormal-like share.
            double z = 0.5513 * Math.log(u / (1.0 - u));
            // Each share stays within [0.35, 3.0] whatever the draw, so sum is always positive.
            raw[i] = Math.max(SIZE_LEAST, Math.min(SIZE_MOST, Math.exp(SIZE_SIGMA * z)));
            sum += raw[i];
        }
        float[] sizes = new float[count];
        for (int i = 0; i < count; i++) {
            // The second argument reuses the golden-ratio step, starting at 0 for the first drop.
            int budget = DropPixels.forDamage(damage, i * 0.6180339887498949 % 1.0);
            // raw[i] * count / sum averages 1 across the volley, so pixel counts stay near the
            // budget, each within 2 to 96. Budget 20, share 1.5, count 4 and sum 4 give 30 pixels.
            int mine = (int) Math.max(2, Math.min(96, Math.round(budget * raw[i] * count / sum)));
            sizes[i] = DropPixels.sizeFor(mine);
        }
        return sizes;
    }

    /**
     * A horizontal frame along the hit direction, so headings can be turned sideways from it.
     */
    private static final class Across {
        /** Along the strike, horizontally. */
        final double onX;
        final double onZ;
        /** Across the strike, a quarter turn from it. */
        final double leftX;
        final double leftZ;

        /**
         * Only the horizontal part of the hit direction counts; a straight up or down hit falls
         * back to facing +z.
         */
        Across(double[] toward) {
            double tx = toward[0];
            double tz = toward[2];
            double length = Math.sqrt(tx * tx + tz * tz);
            if (length < 1.0e-6) {
                tx = 0.0;
                tz = 1.0;
            } else {
                tx /= length;
                tz /= length;
            }
            this.onX = tx;
            this.onZ = tz;
            // Turned a quarter round, so "across" is horizontal too.
            this.leftX = tz;
            this.leftZ = -tx;
        }

        /** The strike, turned round by the given angle. */
        double[] heading(double angle) {
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            // Both frame vectors are unit and at right angles, so every heading is a unit
            // horizontal vector; angle 0 is the strike itself.
            return new double[] { onX * c + leftX * s, 0.0, onZ * c + leftZ * s };
        }
    }

    // A start point on the ring around the middle of the two wounds; its height moves toward the far wound the more the heading
    // points along the strike.
    private static double[] start(double[] entry, double[] from, double[] outward, Across across) {
        double cx = (entry[0] + from[0]) * 0.5;
        double cz = (entry[2] + from[2]) * 0.5;
        double dx = from[0] - entry[0];
        double dz = from[2] - entry[2];
        // With no far wound halfDist is 0, so every start sits at the entry.
        double halfDist = Math.sqrt(dx * dx + dz * dz) * 0.5;
        // Cosine between the heading and the strike, within [-1, 1] since both are unit and
        // horizontal.
        double toward = outward[0] * across.onX + outward[2] * across.onZ;
        // A heading along the strike (1) starts at the far wound's height, against it (-1) at the
        // entry's, across it (0) halfway.
        double midY = entry[1] + (from[1] - entry[1]) * (1.0 + toward) * 0.5;
        // The start lies on a circle of radius halfDist around the midpoint, out along the
        // heading.
        return new double[] { cx + outward[0] * halfDist, midY, cz + outward[2] * halfDist };
    }

    /**
     * The melee spray: groups of drops fanned across the strike, each starting on the ring around the wounds, reaching less far toward the
     * fan's edges.
     */
    private static void fan(List<Drop> drops, int count, double[] entry, double[] from, Across across, double swing,
        double baseY, float[] sizes, float spread, DoubleSupplier rand) {
        if (count <= 0) {
            return;
        }
        // The fan leans the way the arm swept, and a sweep narrows it.
        double swept = Math.max(-1.0, Math.min(1.0, swing));
        // A full sweep one way (1) leans the fan 50 degrees toward negative angles; -1 leans it
        // the other way.
        double lean = -MELEE_SWING_TURN * swept;
        // The half-width goes from 75 degrees with no sweep to 60 with a full sweep; a half sweep
        // gives 67.5.
        double halfFan = MELEE_FAN_HALF + (MELEE_SWEPT_HALF - MELEE_FAN_HALF) * Math.abs(swept);

        // Leaning can push an edge past 100 degrees, which is cut off: swing 1 gives lo -110
        // clipped to -100 and hi 10, so mid -45 and half 55.
        double lo = Math.max(lean - halfFan, -MELEE_FAN_EDGE);
        double hi = Math.min(lean + halfFan, MELEE_FAN_EDGE);
        double mid = (lo + hi) * 0.5;
        double half = (hi - lo) * 0.5;
        double near = MELEE_NEAR;
        // Drops are thrown in groups that travel together.
        int[] groups = together(count, rand);
        for (int g = 0; g < groups.length; g++) {
            // Each group gets its own slice of the fan, jittered within it.
            double t = fanAt((g + 0.15 + 0.70 * rand.getAsDouble()) / groups.length);
            double a = mid + half * t;
            // Reach tapers toward the edges of the fan.
            double range = MELEE_NEAR + (MELEE_FAR - MELEE_NEAR) * (1.0 - EDGE_SHORTER * t * t);
            // A group is either strung out along one heading or set side by side.
            boolean line = rand.getAsDouble() < 0.5;
            // The group's reach is sized on its first drop, whose size index is the current list
            // length.
            double groupReach = distance(near, range, sizes[drops.size()], rand.getAsDouble());
            // All drops of a group share one speed.
            double speed = MELEE_SLOWEST + (MELEE_FASTEST - MELEE_SLOWEST) * rand.getAsDouble();
            int n = groups[g];
            for (int k = 0; k < n; k++) {
                int i = drops.size();
                // Offsets are centred on the group: three drops sit at -1, 0 and 1, two at -0.5
                // and 0.5.
                double spacing = k - (n - 1) * 0.5;
                double dist = groupReach;
                double aim = a;
                if (line) {
                    // In line, a reach of 2.0 becomes 1.8, 2.0 and 2.2 for three drops, then stays
                    // within [near, range].
                    dist = Math.max(near, Math.min(range, dist * (1.0 + IN_LINE * spacing)));
                } else {
                    // Side by side, kept inside the fan: try the other side, then the group's own heading.
                    aim = a + ABREAST * spacing;
                    // half measures the fan after clipping to MELEE_FAN_EDGE, so no drop heads
                    // past that edge.
                    if (Math.abs(aim - mid) > half) {
                        aim = a - ABREAST * spacing;
                    }
                    if (Math.abs(aim - mid) > half) {
                        aim = a;
                    }
                }
                double[] dir = across.heading(aim);
                // Each drop starts on the ring at its own heading, not at the group's.
                drops.add(flat(start(entry, from, dir, across), dir, dist, baseY, sizes[i], spread, speed));
            }
        }
    }

    /**
     * Maps {@code u} in (0,1) to a position in [-1, 1] across the fan, denser toward the centre than toward the edges.
     */
    static double fanAt(double u) {
        // Uniform u bunches toward 0: u from 0.25 to 0.75, half of all draws, maps within ±1/3.
        return (2.0 / Math.PI) * Math.asin(Math.max(-1.0, Math.min(1.0, 2.0 * u - 1.0)));
    }

    /**
     * Drops that go around the wound in every direction: short and slow.
     */
    private static void around(List<Drop> drops, int count, double[] entry, double[] from, Across across,
        double baseY, float[] sizes, float spread, DoubleSupplier rand) {
        // A count of 0 runs no iterations, so the division by count never meets zero.
        for (int i = 0; i < count; i++) {
            // One drop per equal slice of the circle, jittered within its slice.
            double[] dir = across.heading(((i + rand.getAsDouble()) / count) * Math.PI * 2.0);
            // Reach falls between 0.30 and 0.85 and speed between 0.25 and 0.45, shorter and
            // slower than the fan.
            double d = 0.30 + 0.55 * rand.getAsDouble();
            double io = 0.25 + 0.20 * rand.getAsDouble();
            drops.add(flat(start(entry, from, dir, across), dir, d, baseY, sizes[drops.size()], spread, io));
        }
    }

    // Angle between neighbouring drops of a group set side by side.
    static final double ABREAST = Math.toRadians(5);

    // Drops at least this many pixels and this fast break up in breakUp; the pieces turn up to BREAK_TURN degrees away and each
    // later piece is BREAK_SLOWER slower.
    public static final int BREAKS_FROM_PIXELS = 24;
    public static final double BREAKS_FROM_SPEED = 0.6;
    static final double BREAK_TURN = 7.0;
    static final double BREAK_SLOWER = 0.05;

    /** Splits {@code count} drops into groups of random size; groups get bigger when there are more drops. */
    static int[] together(int count, DoubleSupplier rand) {
        // count / 5 sets the biggest group, within 1 to 4: fewer than 10 drops give 1, 12 give 2,
        // 20 or more give 4.
        int biggest = Math.max(1, Math.min(TOGETHER_MOST, count / 5));
        // Below 16 drops groups may be single; smallest never exceeds biggest.
        int smallest = Math.min(biggest, count < 16 ? 1 : TOGETHER_LEAST);
        int made = 0;
        int left = count;
        // Sized for the worst case of one drop per group, then trimmed.
        int[] groups = new int[Math.max(0, count)];
        while (left > 0) {
            // The last group takes only what is left, so it can be smaller than smallest; the
            // groups always add up to count.
            int want = Math.min(left, smallest + (int) (rand.getAsDouble() * (biggest - smallest + 1)));
            groups[made++] = want;
            left -= want;
        }
        return Arrays.copyOf(groups, made);
    }

    /**
     * Throws count drops in groups from one point, each group along a heading from way; drops set
     * side by side only take headings that keeps accepts.
     */
    private static void groups(List<Drop> drops, int count, double[] from, Supplier<double[]> way, Predicate<double[]> keeps,
        double near, double far, double slowest, double fastest, double baseY, float[] sizes, float spread, DoubleSupplier rand) {
        for (int group : together(count, rand)) {
            // One heading per group; way may draw from rand on each call.
            double[] dir = way.get();
            // Strung out along one heading, or set side by side.
            boolean along = rand.getAsDouble() < 0.5;
            // Sized on the group's leader.
            double d = distance(near, far, sizes[drops.size()], rand.getAsDouble());
            // One speed per group.
            double speed = slowest + (fastest - slowest) * rand.getAsDouble();
            for (int k = 0; k < group; k++) {
                int i = drops.size();
                float size = sizes[i];
                double spacing = k - (group - 1) * 0.5;
                double[] aim = dir;
                double dist = d;
                if (along) {
                    dist = Math.max(near, Math.min(far, dist * (1.0 + IN_LINE * spacing)));
                } else {
                    // Side by side, kept inside the cone: try the other side, then the group's own heading.
                    aim = turned(dir, ABREAST * spacing);
                    if (!keeps.test(aim)) {
                        aim = turned(dir, -ABREAST * spacing);
                    }
                    if (!keeps.test(aim)) {
                        aim = dir;
                    }
                }
                // Unlike the melee fan, every drop here starts at from itself.
                drops.add(flat(from, aim, dist, baseY, size, spread, speed));
            }
        }
    }

    /**
     * Rotates a direction about the vertical axis by the given angle, leaving its vertical part as
     * it is.
     */
    private static double[] turned(double[] dir, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new double[] { dir[0] * c - dir[2] * s, dir[1], dir[0] * s + dir[2] * c };
    }

    /** Cosine of the horizontal angle between two directions; 1 when either has no horizontal part. */
    private static double along(double[] a, double[] b) {
        double la = Math.sqrt(a[0] * a[0] + a[2] * a[2]);
        double lb = Math.sqrt(b[0] * b[0] + b[2] * b[2]);
        if (la < 1.0e-9 || lb < 1.0e-9) {
            return 1.0;
        }
        return (a[0] * b[0] + a[2] * b[2]) / (la * lb);
    }

    /** A distance between near and far; bigger drops lean toward the far end. */
    private static double distance(double near, double far, float size, double draw) {
        // Pixels over 10, within [0.2, 4], set the exponent 1/share: 10 pixels use the draw as is,
        // 40 turn a draw of 0.5 into 0.84 of the span, 2 turn it into 0.03.
        double share = Math.max(0.2, Math.min(4.0, DropPixels.count(size) / 10.0));
        return near + (far - near) * Math.pow(Math.max(0.0, Math.min(1.0, draw)), 1.0 / share);
    }

    /**
     * Splits big, fast drops into two or three smaller pieces that leave in slightly different directions.
     */
    public static List<Drop> breakUp(List<Drop> drops) {
        // Pieces take their drop's place, so the output keeps the input's order.
        ArrayList<Drop> out = new ArrayList<>(drops.size());
        for (int index = 0; index < drops.size(); index++) {
            Drop drop = drops.get(index);
            int bits = DropPixels.count(drop.size());
            double speed = Math.sqrt(drop.vx() * drop.vx() + drop.vy() * drop.vy() + drop.vz() * drop.vz());
            // Drops under 24 pixels or slower than 0.6 pass through unchanged.
            if (bits < BREAKS_FROM_PIXELS || speed < BREAKS_FROM_SPEED) {
                out.add(drop);
                continue;
            }
            // 48 pixels or more break in three, 50/30/20; smaller drops in two, 60/40.
            double[] shares = (bits >= BREAKS_FROM_PIXELS * 2) ? new double[] { 0.5, 0.3, 0.2 } : new double[] { 0.6, 0.4 };
            int remaining = bits;
            for (int b = 0; b < shares.length; b++) {
                // The last piece takes what is left, so pixels are conserved: 30 pixels give 18
                // and 12, 50 give 25, 15 and 10.
                int piece = (b == shares.length - 1) ? remaining : Math.max(2, (int) Math.round(bits * shares[b]));
                remaining -= piece;
                // The first piece keeps the drop's heading; the others turn off it by a spread of angles and rolls.
                double turn = (b == 0) ? 0.0
                    : Math.toRadians(BREAK_TURN) * (0.35 + 0.65 * ((index * 0.6180339887498949 + b * 0.3819660112501051) % 1.0));
                // Later pieces turn between 0.35 * 7 = 2.45 and 7 degrees off the heading; turn
                // and roll come from golden-ratio steps over index and piece, so the same list
                // always breaks the same way.
                double roll = ((index * 0.7548776662466927 + b * 0.5698402909980532) % 1.0) * Math.PI * 2.0;
                // speed is at least BREAKS_FROM_SPEED here, so the division never meets zero; r1
                // of 1 puts the piece exactly turn away from the heading.
                double[] dir = coneDirection(new double[] { drop.vx() / speed, drop.vy() / speed, drop.vz() / speed }, turn, 1.0, roll / (Math.PI * 2.0));
                // The second piece leaves at 95% of the speed, the third at 90%.
                double pieceSpeed = speed * (1.0 - BREAK_SLOWER * b);
                // Every piece starts where the drop started and keeps its spread.
                out.add(new Drop(drop.x(), drop.y(), drop.z(), dir[0] * pieceSpeed, dir[1] * pieceSpeed, dir[2] * pieceSpeed, DropPixels.sizeFor(piece), drop.spread()));
            }
        }
        return out;
    }

    /** Throws drops in groups inside a cone around {@code axis}. */
    private static void cone(List<Drop> drops, int count, double[] from, double[] axis, double halfAngle, double near, double far, double slowest,
        double fastest, double baseY, float[] sizes, float spread, DoubleSupplier rand) {
        // The keep test compares horizontal angles only, with a small tolerance so a heading on
        // the edge still counts; an axis with no horizontal part accepts every heading.
        groups(
            drops,
            count,
            from,
            () -> coneDirection(axis, halfAngle, rand.getAsDouble(), rand.getAsDouble()),
            dir -> along(dir, axis) >= Math.cos(halfAngle) - 1e-9,
            near,
            far,
            slowest,
            fastest,
            baseY,
            sizes,
            spread,
            rand);
    }

    /**
     * A drop thrown at the given speed, its launch angle chosen so it lands {@code distance} out horizontally.
     *
     * <p>
     * Falls back to {@link #drop} when the heading has no horizontal part or no angle reaches that far.</p>
     */
    private static Drop flat(double[] entry, double[] toward, double distance, double baseY, float size, float spread, double speed) {
        double hLen = Math.sqrt(toward[0] * toward[0] + toward[2] * toward[2]);
        // A vertical heading cannot be aimed at a horizontal distance, so drop solves a speed
        // instead.
        if (hLen < 1.0e-6) {
            return drop(entry, toward, distance, baseY, size, spread);
        }
        double hx = toward[0] / hLen;
        double hz = toward[2] / hLen;
        // The start moves out horizontally only; the height stays at the wound.
        double x = entry[0] + hx * OUT;
        double y = entry[1];
        double z = entry[2] + hz * OUT;
        double drag = SprayReach.drag(size);
        // flattest returns the sine of the launch angle; the heading's own vertical part is
        // ignored.
        double vy = SprayReach.flattest(speed, y - baseY, distance, drag);
        // NaN means no angle at this speed reaches the distance.
        if (Double.isNaN(vy)) {
            return drop(entry, toward, distance, baseY, size, spread);
        }
        // Cosine from the sine, floored at 0 against rounding, so the velocity has length speed.
        double vh = Math.sqrt(Math.max(0.0, 1.0 - vy * vy));
        return new Drop(x, y, z, hx * vh * speed, vy * speed, hz * vh * speed, size, spread);
    }

    /** A drop thrown along the direction at the speed that lands it {@code distance} out. */
    private static Drop drop(double[] entry, double[] forward, double distance, double baseY, float size, float spread) {
        // Start a little out from the wound, clear of the body.
        double x = entry[0] + forward[0] * OUT;
        // Unlike flat, the offset follows the full direction, height included.
        double y = entry[1] + forward[1] * OUT;
        double z = entry[2] + forward[2] * OUT;
        // A heading with no horizontal part gets speed 0.1 from speedFor.
        double speed = SprayReach.speedFor(forward[0], forward[1], forward[2], y - baseY, distance, SprayReach.drag(size));
        return new Drop(x, y, z, forward[0] * speed, forward[1] * speed, forward[2] * speed, size, spread);
    }

    /** A direction within {@code halfAngle} of {@code axis}: {@code r1} picks the angle out from the axis, {@code r2} the turn around it. */
    static double[] coneDirection(double[] axis, double halfAngle, double r1, double r2) {
        double ax = axis[0];
        double ay = axis[1];
        double az = axis[2];
        double aLen = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis falls back to +z.
        if (aLen > 1.0e-9) {
            ax /= aLen;
            ay /= aLen;
            az /= aLen;
        } else {
            ax = 0.0;
            ay = 0.0;
            az = 1.0;
        }
        // Two axes perpendicular to the axis direction.
        double[] t = Math.abs(ay) < 0.99 ? new double[] { 0.0, 1.0, 0.0 } : new double[] { 1.0, 0.0, 0.0 };
        double ux = ay * t[2] - az * t[1];
        double uy = az * t[0] - ax * t[2];
        double uz = ax * t[1] - ay * t[0];
        double uLen = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= uLen;
        uy /= uLen;
        uz /= uLen;
        // v = u × axis, so axis, u and v are unit and mutually at right angles.
        double vx = uy * az - uz * ay;
        double vy = uz * ax - ux * az;
        double vz = ux * ay - uy * ax;
        // r1 = 0 gives the axis itself, r1 = 1 a direction exactly halfAngle off it; r2 from 0 to
        // 1 goes once round.
        double theta = r1 * halfAngle;
        double phi = r2 * Math.PI * 2.0;
        double st = Math.sin(theta);
        double ct = Math.cos(theta);
        double wx = Math.cos(phi) * st;
        double wy = Math.sin(phi) * st;
        // The result is unit length for any r1 and r2.
        return new double[] { ax * ct + ux * wx + vx * wy, ay * ct + uy * wx + vy * wy, az * ct + uz * wx + vz * wy };
    }
}
