package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The pure placement core of the model blood painter. A strike on a model face
 * is described as a {@linkplain Cell painting cell}: a texel-sized quad on that
 * face.
 *
 * <p>This file has no Minecraft dependency. It holds
 * <ul>
 *   <li>{@link #lift}, how far a stain sits above its quad;</li>
 *   <li>{@link #place}, which assigns a strike group's marks to
 *   {@linkplain Cell cells}, one distinct cell per mark; and</li>
 *   <li>{@link #interpolate}, a bilinear blend of four corner values.</li>
 * </ul>
 */
public final class ModelBloodPattern {

    private ModelBloodPattern() {
    }

    /** Minimum clearance of a model stain above its face. */
    public static final double SURFACE_LIFT = 1.0 / 4096.0;

    /** Fraction of a texel's size used as lift. */
    public static final double LIFT_PER_TEXEL = 1.0 / 32.0;

    /**
     * Lift above a quad given by its corners (x, y, z per corner), scaled to
     * the smaller texel edge and never below {@link #SURFACE_LIFT}.
     */
    public static double lift(float[] corners, int texWidth, int texHeight) {
        // Corners are x, y, z triples: 0-2 are corner 0, 3-5 corner 1, 9-11 corner 3. The edge
        // from corner 0 to corner 1 spans the texture width and the edge from 0 to 3 its height.
        // Widths below 1 divide by 1.
        double uScale = Math.sqrt(square(corners[3] - corners[0])
                + square(corners[4] - corners[1])
                + square(corners[5] - corners[2])) / Math.max(1, texWidth);
        double vScale = Math.sqrt(square(corners[9] - corners[0])
                + square(corners[10] - corners[1])
                + square(corners[11] - corners[2])) / Math.max(1, texHeight);
        // Example: a 1-block edge with 16 texels gives 1/16 per texel, so the lift is 1/16 * 1/32
        // = 1/512, above the 1/4096 floor.
        double scale = Math.min(uScale, vScale);
        // A zero-length edge gives 0, and bad corners give NaN or infinity. Both fall back to the
        // floor.
        if (!Double.isFinite(scale) || scale <= 0.0) return SURFACE_LIFT;
        return Math.max(SURFACE_LIFT, scale * LIFT_PER_TEXEL);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * A texel-sized painting cell: texel {@code (u, v)} of a
     * {@code width x height} grid on bakery quad {@code face}.
     */
    public record Cell(int face, int u, int v, int width, int height) {
    }

    /**
     * One cell painted a given shade at a given {@code strength}, stamped with
     * the time its mark was deposited.
     */
    public record Painted(Cell cell, int color, int strength, long depositedAt) {

        public Painted(Cell cell, int color, int strength) {
            this(cell, color, strength, 0L);
        }
    }

    /**
     * Assign the marks of {@code marks} to {@code cells}, one distinct cell
     * apiece. Each mark hashes to a starting cell and takes the first free cell
     * from there, wrapping to the start; placement stops once every cell is
     * taken.
     */
    public static List<Painted> place(List<Cell> cells, BloodStains marks) {
        if (cells.isEmpty() || marks.isEmpty()) return List.of();
        BitSet used = new BitSet(cells.size());
        List<Painted> painted = new ArrayList<>();
        for (BloodStains.Mark mark : marks.marks()) {
            // Stopping once every cell is taken ensures the searches below always find a free bit.
            if (painted.size() == cells.size()) break;
            // Unsigned remainder keeps the start in [0, size) even when the mixed seed is
            // negative.
            int start = (int) Long.remainderUnsigned(mix(mark.seed()), cells.size());
            int slot = used.nextClearBit(start);
            // nextClearBit returns size or more when nothing from start on is free, so the search
            // wraps to 0. Marks with equal seeds take successive free cells.
            if (slot >= cells.size()) slot = used.nextClearBit(0);
            used.set(slot);
            painted.add(new Painted(cells.get(slot), mark.color(), mark.strength(),
                    mark.depositedAt()));
        }
        return List.copyOf(painted);
    }

    /**
     * Scrambles the seed so the start cell is not simply the seed modulo the cell count.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /** Bilinear blend of four corners by {@code (u, v)}: {@code c00}(0,0) {@code c10}(1,0) {@code c11}(1,1) {@code c01}(0,1). */
    public static double interpolate(double c00, double c10, double c11, double c01,
                                     double u, double v) {
        // Example: u = 0.5, v = 0 gives the midpoint of c00 and c10.
        return (1.0 - v) * ((1.0 - u) * c00 + u * c10)
                + v * ((1.0 - u) * c01 + u * c11);
    }
}
