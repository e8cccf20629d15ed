package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Resolves a ray against the boxes of a player model to the skin texel it strikes. Each box is
 * intersected, the hits are tried front to back, and the hit point is mapped onto the face it landed
 * on in the 64x64 skin layout, wide or slim. Overlay boxes only take a hit where the skin is opaque.
 *
 * <p>The space is the model's own, in model units, with Y growing downward from the head to the legs.
 */
public final class SkinModelBoxes {

	/**
	 * (u, v) is the corner of the box's cube net in the 64x64 layout, (x, y, z) its low corner,
	 * (dx, dy, dz) its size, and grow the inflation on every side.
	 */
	record Box(int u, int v, float x, float y, float z, int dx, int dy, int dz, float grow, boolean outer) {
	}

	/** Both layouts, built once. */
	private static final Box[] WIDE = boxes(false);
	private static final Box[] SLIM = boxes(true);

	private SkinModelBoxes() {}

	private static Box[] boxes(boolean slim) {
		int arm = slim ? 3 : 4;
		/*
		 * Slim arms are three pixels wide, start half a unit lower, and the right arm starts one unit
		 * further in on X.
		 */
		float armY = slim ? 0.5f : 0.0f;
		return new Box[] {
			new Box( 0,  0, -4f,   -8f,  -4f, 8, 8, 8, 0.000f, false),
			new Box(32,  0, -4f,   -8f,  -4f, 8, 8, 8, 0.500f, true),
			new Box(16, 16, -4f,    0f,  -2f, 8, 12, 4, 0.000f, false),
			new Box(16, 32, -4f,    0f,  -2f, 8, 12, 4, 0.250f, true),
			new Box(40, 16, slim ? -7f : -8f,  armY, -2f, arm, 12, 4, 0.000f, false),
			new Box(40, 32, slim ? -7f : -8f,  armY, -2f, arm, 12, 4, 0.250f, true),
			new Box(32, 48,  4f,    armY, -2f, arm, 12, 4, 0.000f, false),
			new Box(48, 48,  4f,    armY, -2f, arm, 12, 4, 0.250f, true),
			// The legs are offset 0.1 units from the body's edges, leaving them 0.2 units apart.
			new Box( 0, 16, -3.9f, 12f, -2f, 4, 12, 4, 0.000f, false),
			new Box(0, 32, -3.9f, 12f, -2f, 4, 12, 4, 0.250f, true),
			new Box(16, 48, -0.1f, 12f, -2f, 4, 12, 4, 0.000f, false),
			new Box(0, 48, -0.1f, 12f, -2f, 4, 12, 4, 0.250f, true)
		};
	}

	private record Hit(double t, Box box, int axis, boolean low) {
	}

	/** Whether the skin is opaque at this texel. */
	@FunctionalInterface
	public interface Opacity {
		boolean opaque(int u, int v);
	}

	/**
	 * The skin texel to draw blood on, or {@code -1} when nothing visible takes the ray.
	 *
	 * @param includeOuter whether the overlay boxes can take the hit
	 * @param origin       ray origin in model units
	 * @param direction    ray direction, not necessarily normalized
	 */
	public static int pick(boolean slim, boolean includeOuter, double[] origin, double[] direction,
			int textureWidth, int textureHeight, Opacity opaque) {
		ArrayList<Hit> hits = new ArrayList<>();
		for (Box box : (slim ? SLIM : WIDE)) {
			if (box.outer && !includeOuter)
				continue;
			Hit hit = hit(box, origin, direction);
			if (hit != null)
				hits.add(hit);
		}
		// Nearest first. A ray starting inside a box gets t 0, so that box is tried before any box
		// ahead.
		hits.sort(Comparator.comparingDouble(Hit::t));
		for (Hit hit : hits) {
			int texel = texel(hit, origin, direction, textureWidth, textureHeight);
			if (texel < 0)
				continue;
			// Base boxes always take the hit; only the overlay can have holes.
			if (hit.box.outer && !opaque.opaque(texel % textureWidth, texel / textureWidth))
				continue;
			return texel;
		}
		return -1;
	}

	/** Slab intersection, inclusive of the box's grown bounds. */
	private static Hit hit(Box b, double[] o, double[] d) {
		double[] lo = { b.x - b.grow, b.y - b.grow, b.z - b.grow };
		double[] hi = { b.x + b.dx + b.grow, b.y + b.dy + b.grow, b.z + b.dz + b.grow };
		double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
		int axis = -1;
		boolean low = false;
		for (int i = 0; i < 3; i++) {
			// For a ray parallel to this axis, the box is missed unless the origin already lies
			// between the two planes.
			if (Math.abs(d[i]) < 1e-12) {
				if (o[i] < lo[i] || o[i] > hi[i])
					return null;
				continue;
			}
			double t1 = (lo[i] - o[i]) / d[i];
			double t2 = (hi[i] - o[i]) / d[i];
			double near = Math.min(t1, t2), far = Math.max(t1, t2);
			// The axis with the latest entry is the face the ray enters through. low means it
			// enters at the lower plane, which is the top for Y since Y grows downward.
			if (near > tmin) {
				tmin = near;
				axis = i;
				low = d[i] > 0;
			}
			tmax = Math.min(tmax, far);
		}
		// An axis of -1 means every component was near zero. A tmax below 0 means the box lies
		// wholly behind the origin.
		if (axis < 0 || tmin > tmax || tmax < 0)
			return null;
		return new Hit(Math.max(0, tmin), b, axis, low);
	}

	/** The cube-net UV layout, with the hit point mapped into the face it landed on. */
	private static int texel(Hit hit, double[] o, double[] d, int tw, int th) {
		Box b = hit.box;
		double x = o[0] + d[0] * hit.t, y = o[1] + d[1] * hit.t, z = o[2] + d[2] * hit.t;
		// Fractions along the grown box, so an overlay maps onto the same face rectangle as its base.
		double fx = clamp((x - (b.x - b.grow)) / (b.dx + 2 * b.grow));
		double fy = clamp((y - (b.y - b.grow)) / (b.dy + 2 * b.grow));
		double fz = clamp((z - (b.z - b.grow)) / (b.dz + 2 * b.grow));
		// Column and row edges of the face rectangles in the 64x64 net.
		int east = b.u, front = b.u + b.dz, west = front + b.dx, back = west + b.dz;
		int top = b.v, bottom = b.v + b.dz;
		double u, v;
		int fu0, fu1, fv0, fv1;
		if (hit.axis == 1) { // top or bottom
			fu0 = hit.low ? front : west;
			fu1 = fu0 + b.dx;
			u = fu0 + fx * b.dx;
			fv0 = top;
			fv1 = top + b.dz;
			// Low Z lands at the bottom edge of the top rectangle, hence 1 - fz.
			v = top + (1 - fz) * b.dz;
		} else if (hit.axis == 0) { // the two sides
			fu0 = hit.low ? east : west;
			fu1 = fu0 + b.dz;
			u = hit.low ? east + (1 - fz) * b.dz : west + fz * b.dz;
			fv0 = bottom;
			fv1 = bottom + b.dy;
			v = bottom + fy * b.dy;
		} else { // front or back face
			fu0 = hit.low ? front : back;
			fu1 = fu0 + b.dx;
			u = hit.low ? front + fx * b.dx : back + (1 - fx) * b.dx;
			fv0 = bottom;
			fv1 = bottom + b.dy;
			v = bottom + fy * b.dy;
		}
		// Net coordinates scale to the real texture; at 128 wide, u=10.5 gives pu=21.
		double scaleX = tw / 64.0, scaleY = th / 64.0;
		int pu = (int) Math.floor(u * scaleX), pv = (int) Math.floor(v * scaleY);
		// Floating point can push the very first/last texel of a face just outside it: pull in.
		pu = Math.max((int) Math.floor(fu0 * scaleX), Math.min((int) Math.ceil(fu1 * scaleX) - 1, pu));
		pv = Math.max((int) Math.floor(fv0 * scaleY), Math.min((int) Math.ceil(fv1 * scaleY) - 1, pv));
		// The result packs row-major, so pick recovers u and v with % and / by the width.
		return pu < 0 || pv < 0 || pu >= tw || pv >= th ? -1 : pv * tw + pu;
	}

	private static double clamp(double v) {
		return Math.max(0, Math.min(1, v));
	}
}
