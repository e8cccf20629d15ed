package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * A uniform grid over the bounding boxes of a list of faces, so a box query visits only the faces
 * in the cells it reaches instead of all of them.
 *
 * Each face is listed in every cell its bounding box covers. A query walks the cells its own box
 * reaches, gathers those faces and drops the repeats. Every face whose bounding box overlaps the
 * query box is returned, together with some that merely share a cell with it.
 *
 * The cell size keeps the longest axis at about MOST_CELLS cells and never goes below CELL.
 */
public final class FaceGrid {
    /** The smallest a cell is allowed to get, in model units. */
    static final double CELL = 0.25;
    /** The most cells the model's longest axis is split into. */
    static final int MOST_CELLS = 64;

    private final double x0;
    private final double y0;
    private final double z0;
    private final double cell;
    private final int nx;
    private final int ny;
    private final int nz;
    // Faces in CSR form: start[c] .. start[c+1] slice items[] to give the faces bucketed in cell c.
    private final int[] start;
    private final int[] items;
    private final int faces;

    // De-duplication for near(): a face bucketed in several cells is stamped with the current
    // query the first time it is met, so it is reported only once.
    private int[] stamps;
    private int stamp;

    private FaceGrid(final List<ModelSolid.Face> drawn) {
        this.faces = drawn.size();

        // Each face's bounding box, and the extent of all of them.
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        final double[] bounds = new double[this.faces * 6];
        for (int f = 0; f < this.faces; f++) {
            final double[] c = drawn.get(f).corners();
            double ax = Double.POSITIVE_INFINITY;
            double ay = ax;
            double az = ax;
            double bx = Double.NEGATIVE_INFINITY;
            double by = bx;
            double bz = bx;
            for (int i = 0; i + 2 < c.length; i += 3) {
                ax = Math.min(ax, c[i]);
                ay = Math.min(ay, c[i + 1]);
                az = Math.min(az, c[i + 2]);
                bx = Math.max(bx, c[i]);
                by = Math.max(by, c[i + 1]);
                bz = Math.max(bz, c[i + 2]);
            }
            bounds[f * 6] = ax;
            bounds[f * 6 + 1] = ay;
            bounds[f * 6 + 2] = az;
            bounds[f * 6 + 3] = bx;
            bounds[f * 6 + 4] = by;
            bounds[f * 6 + 5] = bz;
            // A face without corners gives an inverted box; it is left out of the extent.
            if (ax <= bx) {
                minX = Math.min(minX, ax);
                minY = Math.min(minY, ay);
                minZ = Math.min(minZ, az);
                maxX = Math.max(maxX, bx);
                maxY = Math.max(maxY, by);
                maxZ = Math.max(maxZ, bz);
            }
        }
        // The negated test is also true when a bound is NaN. With no face that has corners, the
        // extent collapses to a point at the origin, so the grid is one cell of size CELL.
        if (!(minX <= maxX)) {
            minX = minY = minZ = maxX = maxY = maxZ = 0;
        }
        final double span = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        // For example, a longest axis of 32 gives cells of 0.5, and one of 8 gives 0.125, which is
        // raised to CELL.
        this.cell = Math.max(CELL, span / MOST_CELLS);
        this.x0 = minX;
        this.y0 = minY;
        this.z0 = minZ;
        // With a span of 32 and a cell of 0.5, the longest axis gets floor(64) + 1 = 65 cells,
        // which is the cap.
        this.nx = cells(maxX - minX);
        this.ny = cells(maxY - minY);
        this.nz = cells(maxZ - minZ);

        // Counting sort: tally each cell's faces, prefix-sum, then fill. Two passes over the same
        // coverage rather than a list of lists, so the whole model is two flat arrays.
        this.start = new int[nx * ny * nz + 1];
        // Cell c's count goes in start[c + 1], so the prefix sum below leaves start[c] as the
        // offset of cell c's slice.
        for (int f = 0; f < faces; f++) {
            forCubes(bounds, f, cubeIndex -> start[cubeIndex + 1]++);
        }
        for (int p = 0; p < nx * ny * nz; p++) {
            start[p + 1] += start[p];
        }
        items = new int[start[start.length - 1]];
        // next is a write cursor per cell. Faces are visited in ascending order, so each slice
        // lists its faces in ascending order.
        final int[] next = Arrays.copyOf(start, start.length - 1);
        for (int f = 0; f < faces; f++) {
            final int face = f;
            forCubes(bounds, f, cubeIndex -> items[next[cubeIndex]++] = face);
        }
    }

    /** Passes each index of a cell that face f's bounding box covers to the consumer. */
    private void forCubes(final double[] bounds, final int f, final IntConsumer cube) {
        // The negated test also skips a box with a NaN bound.
        if (!(bounds[f * 6] <= bounds[f * 6 + 3])) {
            return; // face without corners: nothing to place
        }
        final int i0 = at(bounds[f * 6], x0, nx);
        final int i1 = at(bounds[f * 6 + 3], x0, nx);
        final int j0 = at(bounds[f * 6 + 1], y0, ny);
        final int j1 = at(bounds[f * 6 + 4], y0, ny);
        final int k0 = at(bounds[f * 6 + 2], z0, nz);
        final int k1 = at(bounds[f * 6 + 5], z0, nz);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                for (int k = k0; k <= k1; k++) {
                    cube.accept((i * ny + j) * nz + k);
                }
            }
        }
    }

    /**
     * The number of cells along an axis of the given length: one more than the whole cells that
     * fit, so a point exactly on the maximum edge has a cell to land in, capped at MOST_CELLS + 1.
     */
    private int cells(final double length) {
        return Math.max(1, Math.min(MOST_CELLS + 1, (int) Math.floor(length / cell) + 1));
    }

    private int at(final double v, final double origin, final int n) {
        // The result is clamped to 0 .. n - 1, so a point outside the grid lands in the nearest
        // border cell. Example: origin 0, cell 0.5 and v = 1.3 give cell 2.
        return Math.max(0, Math.min(n - 1, (int) Math.floor((v - origin) / cell)));
    }

    // Grids for the eight most recently built face lists, keyed by identity. A miss builds a new
    // grid and drops the oldest one.
    private static final Object[] KEPT = new Object[8];
    private static final FaceGrid[] GRIDS = new FaceGrid[8];

    /** The grid for a face list, reused while the same list is among the last eight built. */
    public static synchronized FaceGrid of(final List<ModelSolid.Face> drawn) {
        // Lookup is by identity. An equal but distinct list builds its own grid, and a list
        // changed after its grid was built gets the old grid back.
        for (int i = 0; i < KEPT.length; i++) {
            if (KEPT[i] == drawn) {
                return GRIDS[i];
            }
        }
        final FaceGrid grid = new FaceGrid(drawn);
        // Every entry moves one slot up and the last one is dropped, so slot 0 always holds the
        // newest.
        System.arraycopy(KEPT, 0, KEPT, 1, KEPT.length - 1);
        System.arraycopy(GRIDS, 0, GRIDS, 1, GRIDS.length - 1);
        KEPT[0] = drawn;
        GRIDS[0] = grid;
        return grid;
    }

    /**
     * The indices, in ascending order, of the faces bucketed in the cells the given box reaches.
     * Synchronized because the de-duplication stamps are per-grid state.
     */
    public synchronized int[] near(final double minX, final double minY, final double minZ,
            final double maxX, final double maxY, final double maxZ) {
        // x0 + nx * cell is the far edge of the last cell, which can reach past the faces' extent.
        if (maxX < x0 || maxY < y0 || maxZ < z0
                || minX > x0 + nx * cell || minY > y0 + ny * cell || minZ > z0 + nz * cell) {
            return NONE; // the whole box is outside the grid
        }
        final int i0 = at(minX, x0, nx);
        final int i1 = at(maxX, x0, nx);
        final int j0 = at(minY, y0, ny);
        final int j1 = at(maxY, y0, ny);
        final int k0 = at(minZ, z0, nz);
        final int k1 = at(maxZ, z0, nz);
        // The array is allocated on the first query and sized to the face count.
        if (stamps == null) {
            stamps = new int[faces];
        }
        // stamps start at 0 and stamp is at least 1 after the increment, so a face not yet met in
        // this query never matches. Before stamp could wrap, all stamps are cleared and numbering
        // restarts at 1.
        if (++stamp == Integer.MAX_VALUE) {
            Arrays.fill(stamps, 0);
            stamp = 1;
        }
        int found = 0;
        int[] out = new int[16];
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                for (int k = k0; k <= k1; k++) {
                    // This uses the same cell index layout as forCubes.
                    final int p = (i * ny + j) * nz + k;
                    for (int at = start[p]; at < start[p + 1]; at++) {
                        final int f = items[at];
                        if (stamps[f] == stamp) {
                            continue;
                        }
                        stamps[f] = stamp;
                        if (found == out.length) {
                            out = Arrays.copyOf(out, found * 2);
                        }
                        out[found++] = f;
                    }
                }
            }
        }
        final int[] result = Arrays.copyOf(out, found); // the caller's array survives the next call
        Arrays.sort(result); // ascending face order
        return result;
    }

    // Shared result for a query outside the grid; every other result is a fresh array.
    private static final int[] NONE = new int[0];
}
