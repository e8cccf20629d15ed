package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the faces, wall solids and floor boxes touched by one freshly deposited droplet. Each
 * list is capped at {@link #LIMIT} entries.
 */
public final class StainFootprint {
	public static final int LIMIT = 2048;
	public static final double FRONT_REACH = 0.25, BACK_REACH = 2;
	/**
	 * Wall solids have their depth interval clamped to [-1, 2].
	 */
	private static final double WRAP_FRONT = -1.0, WRAP_BACK = BACK_REACH;

	private final ArrayList<SurfaceProjection.Face> faces = new ArrayList<>();
	private final ArrayList<WallSurfaceWrap.Solid> solids = new ArrayList<>();
	private final ArrayList<FloorSurfaceWrap.Box> floors = new ArrayList<>();
	private SurfaceFrame frame = SurfaceFrame.UP;
	private double center, minU, maxU, minV, maxV;
	private int firstU, spanU, firstV, spanV, nearest, behind, layers;
	private final int[] cell = new int[3];

	/** Sets the footprint rectangle and the block slab that {@link #seek(int)} walks: normal depth, then v, then u. */
	public void begin(SurfaceFrame frame, double x, double y, double z, double radius, double rise) {
		this.frame = frame;
		center = SurfaceRaster.component(x, y, z, frame.normalAxis);
		double u = SurfaceRaster.component(x, y, z, frame.uAxis), v = SurfaceRaster.component(x, y, z, frame.vAxis);
		// Axis 1 is y. A rise stretches the footprint only downward along that axis.
		boolean risesU = frame.uAxis == 1, risesV = frame.vAxis == 1;
		minU = u - radius - (risesU ? rise : 0);
		maxU = u + radius;
		minV = v - radius - (risesV ? rise : 0);
		maxV = v + radius;
		// Depth grows in the direction opposite the normal.
		behind = -frame.normalSign;
		int atCenter = (int) Math.floor(center + frame.normalSign);
		boolean upright = frame.normalAxis == 1;
		// Upward or downward frames start one block behind and walk 3 layers. Side frames start at
		// atCenter and walk 4.
		nearest = upright ? atCenter + behind : atCenter;
		layers = upright ? 3 : 4;
		firstU = (int) Math.floor(minU) - (risesU ? 1 : 0);
		// The span is inclusive. minU 0.3 and maxU 2.1 with no rise give firstU 0 and spanU 3.
		spanU = (int) Math.floor(maxU) - firstU + 1;
		firstV = (int) Math.floor(minV) - (risesV ? 1 : 0);
		spanV = (int) Math.floor(maxV) - firstV + 1;
		faces.clear();
		solids.clear();
		floors.clear();
	}

	public int cells() {
		return spanU * spanV * layers;
	}

	public void seek(int index) {
		// The layer varies fastest, then v, then u. With 4 layers and spanV 3, index 13 is layer
		// 1, v offset 0 and u offset 1.
		int across = index / layers;
		cell[frame.normalAxis] = nearest + behind * (index - across * layers);
		cell[frame.vAxis] = firstV + across % spanV;
		cell[frame.uAxis] = firstU + across / spanV;
	}

	public int x() {
		return cell[0];
	}

	public int y() {
		return cell[1];
	}

	public int z() {
		return cell[2];
	}

	/**
	 * Adds one obstruction. Upward stains keep the unclipped floor box; side frames keep a wall solid
	 * with its depth interval clamped. A face clipped to the footprint rectangle is added when its
	 * near depth lies within the front and back reach.
	 */
	public void take(double x0, double x1, double y0, double y1, double z0, double z1) {
		int n = frame.normalAxis;
		// Either corner can be nearer, depending on the sign of `behind`.
		double first = depth(pick(n, x0, y0, z0)), second = depth(pick(n, x1, y1, z1));
		double near = Math.min(first, second), far = Math.max(first, second);
		if (frame == SurfaceFrame.UP) {
			// Floor and wall entries are recorded even when the face test below rejects the
			// obstruction.
			if (floors.size() < LIMIT) floors.add(new FloorSurfaceWrap.Box(x0, x1, y0, y1, z0, z1));
		} else if (n != 1 && solids.size() < LIMIT) solids.add(new WallSurfaceWrap.Solid(n == 0 ? z0 : x0,
				n == 0 ? z1 : x1, y0, y1, Math.max(WRAP_FRONT, near), Math.min(WRAP_BACK, far)));
		if (faces.size() >= LIMIT || near < -FRONT_REACH || near > BACK_REACH) return;
		double uFrom = Math.max(minU, pick(frame.uAxis, x0, y0, z0)), uTo = Math.min(maxU, pick(frame.uAxis, x1, y1, z1));
		// Overlaps of zero width, negative width or NaN are skipped.
		if (!(uFrom < uTo)) return;
		double vFrom = Math.max(minV, pick(frame.vAxis, x0, y0, z0)), vTo = Math.min(maxV, pick(frame.vAxis, x1, y1, z1));
		if (vFrom < vTo) faces.add(new SurfaceProjection.Face(new SurfaceProjection.Rect(uFrom, uTo, vFrom, vTo), near));
	}

	private double depth(double coordinate) {
		return (coordinate - center) * behind;
	}

	private static double pick(int axis, double x, double y, double z) {
		return axis == 0 ? x : axis == 1 ? y : z;
	}

	public SurfaceFrame frame() {
		return frame;
	}

	public double center() {
		return center;
	}

	public double minU() {
		return minU;
	}

	public double maxU() {
		return maxU;
	}

	public double minV() {
		return minV;
	}

	public double maxV() {
		return maxV;
	}

	public List<SurfaceProjection.Face> faces() {
		return faces;
	}

	public List<WallSurfaceWrap.Solid> solids() {
		return solids;
	}

	/** Horizontal-face boxes, gathered only for upward frames. */
	public List<FloorSurfaceWrap.Box> floors() {
		return floors;
	}

	/** False once the floor box limit was reached and later boxes were dropped. */
	public boolean floorsComplete() {
		return floors.size() < LIMIT;
	}

	public DecalGeometry.Bounds bounds() {
		return new DecalGeometry.Bounds(frame, center, minU, maxU, minV, maxV);
	}

	public SurfaceRunoff.Blocks floorBlocks() {
		return new SurfaceRunoff.Blocks((int) Math.floor(minV), (int) Math.floor(maxV), nearest - 2,
				nearest, (int) Math.floor(minU), (int) Math.floor(maxU));
	}
}
