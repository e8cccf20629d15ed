package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns baked quads into the <em>solid they enclose</em>, as boxes, and
 * nothing else.
 *
 * <p>
 * Every quad is marked into a membership grid over the block's cells, the grid
 * is flood filled from the edge of the frame around the marked cells, and what
 * the fill could not reach, plus the cells of two-sided faces, is the solid.
 * The solid cells are then merged greedily into boxes.
 */
public final class ModelSolid {

	/**
	 * Cells per block edge.
	 */
	public static final int GRID = 16;

	/**
	 * Blocks outside the model's own bounding box that the grid covers, so the
	 * flood can walk around it.
	 */
	static final int REACH = 1;

	/**
	 * Blocks per edge of {@link Space#BLOCK}.
	 */
	public static final int FAR = 3;

	/**
	 * Cells per edge of {@link Space#BLOCK}.
	 */
	static final int SIDE = 48;

	/**
	 * A solid box, in block units.
	 */
	public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
	}

	/**
	 * One face as it arrives: corners in model space, in order, an outward
	 * direction to test against, and the texture's opacity.
	 *
	 * @param corners four corners, twelve doubles in block units
	 * @param hintX   outward direction, x, not necessarily unit length
	 * @param hintY   outward direction, y
	 * @param hintZ   outward direction, z
	 * @param opacity the texture's, or null for a face drawn everywhere
	 */
	public record Face(double[] corners, double hintX, double hintY, double hintZ, Opacity opacity) {

		/**
		 * A face whose pixels are not known.
		 */
		public Face(double[] corners, double hintX, double hintY, double hintZ) {
			this(corners, hintX, hintY, hintZ, null);
		}
	}

	private ModelSolid() {
	}

	/**
	 * Merged boxes for the solid a model's faces enclose, with one block of grid
	 * past the model on every side.
	 */
	public static List<Box> boxes(List<Face> faces) {
		return boxes(faces, REACH);
	}

	/**
	 * Like {@link #boxes(List)}, but with {@code reach} extra blocks of grid past
	 * the model on every side, at least one.
	 */
	public static List<Box> boxes(List<Face> faces, int reach) {
		// No faces enclose nothing, and returning here skips allocating a grid.
		if (faces.isEmpty()) return List.of();
		return boxesInSpace(faces, Space.around(faces, reach));
	}

	/**
	 * Boxes for the solid inside {@code space}, which need not be centred on the
	 * model's origin.
	 */
	static List<Box> boxesInSpace(List<Face> faces, Space space) {
		// Two-sided faces go in their own grid, allocated only when one appears. They never wall
		// off the flood.
		boolean[] surface = new boolean[space.cells()];
		boolean[] panes = null;
		boolean any = false;
		for (Face face : faces) {
			if (face.opacity() != null && face.opacity().twoSided()) {
				if (panes == null) panes = new boolean[space.cells()];
				any |= mark(face, panes, space);
			} else {
				any |= mark(face, surface, space);
			}
		}
		// No face touched a cell, so there is nothing to enclose.
		if (!any) return List.of();

		// The frame must cover pane cells too. Otherwise panes beyond the surface's extent fall
		// outside the region, and the merge drops them.
		Region around = Region.around(surface, panes, space);
		boolean[] solid = fill(surface, around, space);
		// Panes join only after the flood, so a two-sided face is kept as a thin solid but does
		// not seal off the space behind it.
		if (panes != null) for (int i = 0; i < solid.length; i++) solid[i] |= panes[i];
		return merge(solid, around, space);
	}

	/**
	 * The cells within the grid's frame, so the flood knows where it is and where
	 * it must not be.
	 *
	 * @param x0..x1 bounds inclusive, in grid cells
	 */
	record Region(int x0, int y0, int z0, int x1, int y1, int z1) {

		/**
		 * Surrounds every cell a face reaches, one cell out, clipped to the grid.
		 */
		static Region around(boolean[] surface, Space space) {
			return around(surface, null, space);
		}

		static Region around(boolean[] surface, boolean[] additional, Space space) {
			// Starts inverted. With no marked cell the bounds stay inverted, and boxesInSpace only
			// gets here after a mark.
			int x0 = space.nx(), y0 = space.ny(), z0 = space.nz(), x1 = -1, y1 = -1, z1 = -1;
			for (int x = 0; x < space.nx(); x++) for (int y = 0; y < space.ny(); y++) for (int z = 0; z < space.nz(); z++) {
				int index = space.index(x, y, z);
				if (surface[index] || additional != null && additional[index]) {
					x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
					x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
				}
			}
			// One cell of margin keeps the frame's edge free of surface, so the flood has a shell
			// to start from. Where the grid ends, the margin is clipped and a surface cell may sit
			// on the edge.
			return new Region(Math.max(0, x0 - 1), Math.max(0, y0 - 1), Math.max(0, z0 - 1),
				Math.min(space.nx() - 1, x1 + 1), Math.min(space.ny() - 1, y1 + 1), Math.min(space.nz() - 1, z1 + 1));
		}

		boolean edge(int x, int y, int z) {
			return x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
		}

		int volume() {
			// Upper bound on the flood queue, since each frame cell is enqueued at most once.
			return (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
		}
	}

	static int index(int x, int y, int z) {
		return Space.BLOCK.index(x, y, z);
	}

	/**
	 * A grid of {@code nx * ny * nz} cells whose first cell sits at
	 * {@code (x0, y0, z0)}, in cells from the model origin.
	 */
	record Space(int x0, int y0, int z0, int nx, int ny, int nz) {

		/**
		 * Spans one block each side of the origin block: cells -16..31 on each axis, 48 per edge.
		 */
		static final Space BLOCK = new Space(-GRID, -GRID, -GRID, GRID * 3, GRID * 3, GRID * 3);

		int index(int x, int y, int z) {
			// x-major, z fastest. fill decodes indices by this layout, so the two must change
			// together.
			return (x * ny + y) * nz + z;
		}

		int cells() {
			return nx * ny * nz;
		}

		int size(int axis) {
			return axis == 0 ? nx : axis == 1 ? ny : nz;
		}

		int origin(int axis) {
			return axis == 0 ? x0 : axis == 1 ? y0 : z0;
		}

		/**
		 * A grid one cell past the faces' own bounding box, clamped to
		 * {@code reach} blocks on either side of the origin block.
		 */
		static Space around(List<Face> faces, int reach) {
			reach = Math.max(1, reach);
			int[] lo = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
			int[] hi = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
			for (Face face : faces) {
				for (int i = 0; i < 4; i++) {
					for (int axis = 0; axis < 3; axis++) {
						// Corners in cells, widened one cell each way. Non-finite coordinates are
						// skipped so they cannot spoil the bounds.
						double v = face.corners()[i * 3 + axis] * GRID;
						if (!Double.isFinite(v)) continue;
						lo[axis] = Math.min(lo[axis], (int) Math.floor(v) - 1);
						hi[axis] = Math.max(hi[axis], (int) Math.floor(v) + 1);
					}
				}
			}
			// No finite x coordinate at all, so the default three-block grid is used.
			if (lo[0] > hi[0]) return BLOCK;

			// Allowed cells. Reach 1 gives -16..31, the same span as BLOCK, and reach 2 gives
			// -32..47.
			int min = -reach * GRID, max = (1 + reach) * GRID - 1;
			int x0 = PortMath.clamp(lo[0], min, max), y0 = PortMath.clamp(lo[1], min, max), z0 = PortMath.clamp(lo[2], min, max);
			int x1 = PortMath.clamp(hi[0], min, max), y1 = PortMath.clamp(hi[1], min, max), z1 = PortMath.clamp(hi[2], min, max);
			// Bounds are inclusive, hence the +1.
			return new Space(x0, y0, z0, x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1);
		}
	}

	static boolean mark(Face face, boolean[] grid) {
		return mark(face, grid, Space.BLOCK);
	}

	/**
	 * Marks the cells whose centres lie up to one pixel behind the face's plane,
	 * on the side away from its outward hint, and project inside the quad onto a
	 * drawn pixel.
	 *
	 * @return whether any cell was marked
	 */
	static boolean mark(Face face, boolean[] grid, Space space) {
		double[] c = face.corners();
		// Newell's method, so a slightly bent quad still gets a sensible normal.
		double nx = 0.0, ny = 0.0, nz = 0.0;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			nx += (c[i * 3 + 1] - c[j * 3 + 1]) * (c[i * 3 + 2] + c[j * 3 + 2]);
			ny += (c[i * 3 + 2] - c[j * 3 + 2]) * (c[i * 3] + c[j * 3]);
			nz += (c[i * 3] - c[j * 3]) * (c[i * 3 + 1] + c[j * 3 + 1]);
		}
		double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A zero-area quad, or one with a non-finite corner, has no plane and marks nothing.
		if (!Double.isFinite(length) || length < 1e-12) return false;
		nx /= length; ny /= length; nz /= length;
		// Flips the normal to agree with the hint. A hint perpendicular to the normal leaves it as
		// wound.
		double out = nx * face.hintX() + ny * face.hintY() + nz * face.hintZ() < 0.0 ? -1.0 : 1.0;

		int[] lo = new int[3], hi = new int[3];
		for (int axis = 0; axis < 3; axis++) {
			double min = Math.min(Math.min(c[axis], c[3 + axis]), Math.min(c[6 + axis], c[9 + axis]));
			double max = Math.max(Math.max(c[axis], c[3 + axis]), Math.max(c[6 + axis], c[9 + axis]));
			// Quad bounds in grid-local cells, one cell wider each side and clipped to the grid. A
			// face wholly outside on any axis marks nothing.
			lo[axis] = Math.max(0, (int) Math.floor(min * 16.0) - space.origin(axis) - 1);
			hi[axis] = Math.min(space.size(axis) - 1, (int) Math.floor(max * 16.0) - space.origin(axis) + 1);
			if (lo[axis] > hi[axis]) return false;
		}

		boolean marked = false;
		// One cell, 1/GRID of a block.
		double pixel = 0.0625;
		double[] normal = {nx, ny, nz};
		// Sweep the plane over the two axes it is least steep along, and only walk
		// the dominant axis over the span where the plane can be.
		int m = Math.abs(nx) >= Math.abs(ny) && Math.abs(nx) >= Math.abs(nz) ? 0 : Math.abs(ny) >= Math.abs(nz) ? 1 : 2;
		int p = (m + 1) % 3, q = (m + 2) % 3;
		// After normalising, the dominant component is at least 1/√3 in size, so the divisions
		// below never divide by zero.
		double slope = normal[m] * out;
		double om = space.origin(m) * pixel, op = space.origin(p) * pixel, oq = space.origin(q) * pixel;
		int[] cube = new int[3];
		for (int i = lo[p]; i <= hi[p]; i++) {
			for (int j = lo[q]; j <= hi[q]; j++) {
				double across = (((i + 0.5) * pixel + op - c[p]) * normal[p]
					+ ((j + 0.5) * pixel + oq - c[q]) * normal[q]) * out;
				// Offsets along the dominant axis at which the distance d below is -pixel and 0.
				// Converted to cell centres, with one cell of slack each side, k0..k1 spans the
				// only cells that can pass the distance test.
				double near = (-pixel - across) / slope, far = -across / slope;
				int k0 = Math.max(lo[m], (int) Math.floor((c[m] + Math.min(near, far) - om) * 16.0 - 0.5) - 1);
				int k1 = Math.min(hi[m], (int) Math.ceil((c[m] + Math.max(near, far) - om) * 16.0 - 0.5) + 1);
				cube[p] = i;
				cube[q] = j;
				for (int k = k0; k <= k1; k++) {
					cube[m] = k;
					double px = (cube[0] + space.x0() + 0.5) * pixel;
					double py = (cube[1] + space.y0() + 0.5) * pixel;
					double pz = (cube[2] + space.z0() + 0.5) * pixel;
					double d = ((px - c[0]) * nx + (py - c[1]) * ny + (pz - c[2]) * nz) * out;
					// Keep centres from on the plane to under one pixel behind it. The 1e-9 lets a
					// centre lying exactly on the plane count.
					if (d > 1e-9 || d <= -pixel) continue;
					// Foot of the perpendicular on the plane. d carries the out sign, so
					// multiplying by out again gives the raw signed distance.
					double qx = px - d * out * nx, qy = py - d * out * ny, qz = pz - d * out * nz;
					if (within(c, nx, ny, nz, qx, qy, qz) && Opacity.drawnAt(face.opacity(), c, qx, qy, qz)) {
						grid[space.index(cube[0], cube[1], cube[2])] = true;
						marked = true;
					}
				}
			}
		}
		return marked;
	}

	/**
	 * Whether a point on the face's plane lies inside its quad, tested edge by
	 * edge; degenerate edges are skipped.
	 */
	private static boolean within(double[] c, double nx, double ny, double nz, double x, double y, double z) {
		// A hair of tolerance past each edge, so that only a point a measurable
		// distance outside gets turned away.
		final double EPSILON = 1e-9;
		// n comes from these same corners by Newell's method, so for a convex quad the inside of
		// every edge gives a positive turn, whatever the winding.
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			double ex = c[j * 3] - c[i * 3], ey = c[j * 3 + 1] - c[i * 3 + 1], ez = c[j * 3 + 2] - c[i * 3 + 2];
			// Edges shorter than 1e-9 are skipped, so a triangle passed as a quad with a doubled
			// corner is tested against its three real edges.
			if (ex * ex + ey * ey + ez * ez < 1e-18) continue;
			double px = x - c[i * 3], py = y - c[i * 3 + 1], pz = z - c[i * 3 + 2];
			// (e × p) · n, positive for a point on the inside of this edge.
			double turn = (ey * pz - ez * py) * nx + (ez * px - ex * pz) * ny + (ex * py - ey * px) * nz;
			if (turn < -EPSILON) return false;
		}
		return true;
	}

	static boolean[] fill(boolean[] surface, Region region, Space space) {
		int cells = surface.length;
		// Strides of the x-major, z-fastest index layout.
		int plane = space.ny() * space.nz(), row = space.nz();
		boolean[] outside = new boolean[cells];
		// Each cell is marked outside before it is queued, so it enters at most once, and the
		// frame's volume bounds the queue.
		int[] queue = new int[region.volume()];
		int head = 0, tail = 0;

		// Every free cell on the frame's edge is outside, by the definition of
		// the frame.
		for (int x = region.x0(); x <= region.x1(); x++) for (int y = region.y0(); y <= region.y1(); y++) for (int z = region.z0(); z <= region.z1(); z++) {
			if (region.edge(x, y, z)) {
				int i = space.index(x, y, z);
				if (!surface[i] && !outside[i]) {
					outside[i] = true;
					queue[tail++] = i;
				}
			}
		}

		while (head < tail) {
			int i = queue[head++];
			int x = i / plane, y = (i / row) % space.ny(), z = i % row;
			// Neighbour steps stay inside the frame, so the flood never leaves it or wraps across
			// a row.
			if (x > region.x0()) tail = enter(i - plane, surface, outside, queue, tail);
			if (x < region.x1()) tail = enter(i + plane, surface, outside, queue, tail);
			if (y > region.y0()) tail = enter(i - row, surface, outside, queue, tail);
			if (y < region.y1()) tail = enter(i + row, surface, outside, queue, tail);
			if (z > region.z0()) tail = enter(i - 1, surface, outside, queue, tail);
			if (z < region.z1()) tail = enter(i + 1, surface, outside, queue, tail);
		}

		// Solid is everything in the frame the flood could not reach, the
		// surface cells included.
		boolean[] solid = new boolean[cells];
		for (int x = region.x0(); x <= region.x1(); x++) for (int y = region.y0(); y <= region.y1(); y++) for (int z = region.z0(); z <= region.z1(); z++) {
			// Cells outside the frame stay false, and the merge walks only the frame.
			solid[space.index(x, y, z)] = !outside[space.index(x, y, z)];
		}
		return solid;
	}

	private static int enter(int i, boolean[] surface, boolean[] outside, int[] queue, int tail) {
		if (surface[i] || outside[i]) return tail;
		outside[i] = true;
		queue[tail] = i;
		return tail + 1;
	}

	/**
	 * Merges the solid cells greedily into non-overlapping boxes.
	 */
	static List<Box> merge(boolean[] solid, Region region, Space space) {
		boolean[] used = new boolean[solid.length];
		ArrayList<Box> result = new ArrayList<>();

		// From each unused solid cell, grow a run along z, then widen it along x,
		// then stack it along y, as far as every cell stays solid and unused.
		for (int y = region.y0(); y <= region.y1(); y++) for (int x = region.x0(); x <= region.x1(); x++) for (int z = region.z0(); z <= region.z1(); z++) {
			if (!solid[space.index(x, y, z)] || used[space.index(x, y, z)]) continue;

			int z1 = z;
			while (z1 + 1 <= region.z1() && free(solid, used, space, x, y, z1 + 1)) z1++;

			int x1 = x;
			grow: while (x1 + 1 <= region.x1()) {
				for (int zz = z; zz <= z1; zz++) if (!free(solid, used, space, x1 + 1, y, zz)) break grow;
				x1++;
			}

			int y1 = y;
			grow: while (y1 + 1 <= region.y1()) {
				for (int xx = x; xx <= x1; xx++) for (int zz = z; zz <= z1; zz++) {
					if (!free(solid, used, space, xx, y1 + 1, zz)) break grow;
				}
				y1++;
			}

			// Marking the box used is what keeps later boxes from overlapping it.
			for (int xx = x; xx <= x1; xx++) for (int yy = y; yy <= y1; yy++) for (int zz = z; zz <= z1; zz++) {
				used[space.index(xx, yy, zz)] = true;
			}
			// Cell index plus the grid origin, over GRID, gives block units. Cell 0 in a grid
			// starting at -16 is at -1.0.
			result.add(new Box((x + space.x0()) / (double) GRID, (y + space.y0()) / (double) GRID, (z + space.z0()) / (double) GRID,
				(x1 + 1 + space.x0()) / (double) GRID, (y1 + 1 + space.y0()) / (double) GRID, (z1 + 1 + space.z0()) / (double) GRID));
		}
		return result;
	}

	private static boolean free(boolean[] solid, boolean[] used, Space space, int x, int y, int z) {
		int i = space.index(x, y, z);
		return solid[i] && !used[i];
	}

	/**
	 * Splits the boxes by the block they fall in, keyed by that block's offset in
	 * blocks from the model origin, with each piece relative to its block.
	 *
	 * <p>
	 * Slivers thinner than a millionth of a block are dropped rather than kept as
	 * degenerate pieces.
	 */
	public static Map<List<Integer>, List<Box>> byBlock(List<Box> boxes) {
		LinkedHashMap<List<Integer>, List<Box>> out = new LinkedHashMap<>();
		for (Box box : boxes) {
			// Blocks run from floor(min) up to below max, so a box ending exactly on a boundary
			// does not spill over. minX -0.5 and maxX 1.25 give blocks -1, 0 and 1, with pieces
			// 0.5..1, 0..1 and 0..0.25.
			for (int x = (int) Math.floor(box.minX()); x < box.maxX(); x++) {
				for (int y = (int) Math.floor(box.minY()); y < box.maxY(); y++) {
					for (int z = (int) Math.floor(box.minZ()); z < box.maxZ(); z++) {
						double ox0 = Math.max(box.minX(), x) - x, ox1 = Math.min(box.maxX(), x + 1) - x;
						double oy0 = Math.max(box.minY(), y) - y, oy1 = Math.min(box.maxY(), y + 1) - y;
						double oz0 = Math.max(box.minZ(), z) - z, oz1 = Math.min(box.maxZ(), z + 1) - z;
						if (ox1 - ox0 < 1e-6 || oy1 - oy0 < 1e-6 || oz1 - oz0 < 1e-6) continue;
						// List.of keys compare by value, and the map keeps blocks in first-seen
						// order.
						out.computeIfAbsent(List.of(x, y, z), k -> new ArrayList<>()).add(new Box(ox0, oy0, oz0, ox1, oy1, oz1));
					}
				}
			}
		}
		return out;
	}
}
