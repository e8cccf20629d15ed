/*
 * Turns wrapped wall patches into clipped polygons whose half-width shrinks from full to MIN_WIDTH
 * over TRANSITION_DEPTH past an opening depth; each vertex carries position, texture flow and an
 * across coordinate. project works in each patch's (h, t) parameter space, splits pieces where the
 * narrowing ends, and clips them with clipDistance against depth, flow and both tapered sides.
 * joinNormals then gives each vertex one vertical normal sign shared across polygons.
 * undersideCoverage measures how much h-range an underside polygon covers over most of its depth.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

/**
 * Tapers wrapped wall patches into polygons with texture coordinates, without Minecraft state.
 */
public final class WallSurfaceTaper {
	/** Width factor reached at the end of the transition. */
	public static final double MIN_WIDTH = 0.5;

	/** Stretch applied to the underside length. */
	public static final double UNDERSIDE_LENGTH_SCALE = 1.3;

	/** Depth over which the width narrows from 1 to MIN_WIDTH. */
	public static final double TRANSITION_DEPTH = 0.10400000000000001;

	/** Upper bound for the depth of the underside. */
	public static final double MAX_UNDERSIDE_DEPTH = 0.325;

	private static final double EPS = 1e-8;

	private WallSurfaceTaper() {
	}

	public record Vertex(
		double h,
		double y,
		double depth,
		double flow,
		double across,
		double normalY
	) {
	}

	/**
	 * The two-argument constructor leaves topside false.
	 */
	public record Polygon(List<Vertex> vertices, boolean underside, boolean topside) {
		public Polygon(List<Vertex> v, boolean underside) {
			this(v, underside, false);
		}
	}

	public record Coverage(double minH, double maxH, double y, double minDepth, double maxDepth) {
	}

	/**
	 * A point in a patch's parameter space, where h runs across the lane and t goes from 0 at the
	 * patch start to 1 at its end.
	 */
	private record Point(double h, double t) {
	}

	private record Lane(double minH, double maxH) {}

	/** 1 at the opening, MIN_WIDTH once TRANSITION_DEPTH past it. */
	public static double width(double depth, double maxDepth) {
		// Example: a depth 0.052 past maxDepth gives progress 0.5 and width 0.75; depths before
		// maxDepth clamp to width 1.
		double progress = Math.max(0, Math.min(1, (depth - maxDepth) / TRANSITION_DEPTH));
		return 1 - (1 - MIN_WIDTH) * progress;
	}

	/** Clips the patches to the tapered wall outline and assigns texture coordinates. */
	public static List<Polygon> project(
		List<WallSurfaceWrap.Patch> patches,
		double minH,
		double maxH,
		double flowLength
	) {
		if (patches.isEmpty() || maxH - minH <= EPS || flowLength <= EPS) {
			return List.of();
		}
		// Keeps, per lane, the underside patch with the smallest startFlow; its startD becomes the
		// opening for patches of that lane whose flow runs past it.
		var rimDepths = new HashMap<Lane, WallSurfaceWrap.Patch>();
		for (WallSurfaceWrap.Patch patch : patches) {
			if (patch.underside()) {
				rimDepths.merge(
					new Lane(patch.minH(), patch.maxH()), patch,
					(first, second) -> first.startFlow() <= second.startFlow() ? first : second
				);
			}
		}
		double centerH = (minH + maxH) * 0.5;
		double wallHalfLength = (maxH - minH) * 0.5;
		double wallLength = maxH - minH;
		// A wall of length 1 gives min(0.325, 0.325) = 0.325, and a wall of length 0.5 gives
		// 0.1625.
		double undersideDepth = Math.min(
			MAX_UNDERSIDE_DEPTH,
			wallLength * 0.25 * UNDERSIDE_LENGTH_SCALE
		);
		// A flow length of 1 on a wall of length 1 gives max(3.33, 2.5) / 1.3, about 2.56.
		double undersideFlowScale = Math.max(
			3.3333333333333335, flowLength / (wallLength * 0.4)
		) / UNDERSIDE_LENGTH_SCALE;
		List<Polygon> out = new ArrayList<>();
		for (WallSurfaceWrap.Patch quad : patches) {
			WallSurfaceWrap.Patch rim = rimDepths.get(
				new Lane(quad.minH(), quad.maxH())
			);
			double opening = rim != null && quad.endFlow() > rim.startFlow() + EPS
				? rim.startD() : quad.startD();
			var cuts = new TreeSet<>(List.of(0.0, 1.0));
			double span = quad.topside() ? 0 : quad.endD() - quad.startD();
			if (Math.abs(span) > EPS) {
				// Splits at the depth where the narrowing ends, so width stays linear in t within
				// each piece and the linear crossing in clipDistance is exact on the tapered
				// sides. Topside patches keep a constant taper depth and need no split.
				double cut = (opening + TRANSITION_DEPTH - quad.startD()) / span;
				if (cut > EPS && cut < 1 - EPS) {
					cuts.add(cut);
				}
			}
			var ts = new ArrayList<>(cuts);
			for (int i = 1; i < ts.size(); i++) {
				double a = ts.get(i - 1), b = ts.get(i);
				List<Point> poly = List.of(
					new Point(quad.minH(), a), new Point(quad.maxH(), a),
					new Point(quad.maxH(), b), new Point(quad.minH(), b)
				);
				// Keeps depth within undersideDepth past the opening.
				poly = clipDistance(
					poly,
					pos -> opening + undersideDepth - taperDepth(quad, pos.t)
				);
				// Keeps texture flow within flowLength.
				poly = clipDistance(
					poly,
					pos -> flowLength - textureFlow(
						quad, pos.t, opening, undersideFlowScale
					)
				);
				poly = clip(poly, quad, opening, centerH, wallHalfLength, 1);
				poly = clip(poly, quad, opening, centerH, wallHalfLength, -1);
				if (poly.size() < 3 || area(poly) <= EPS) {
					continue;
				}
				var vertices = new ArrayList<Vertex>();
				for (Point p : poly) {
					double depth = mix(quad.startD(), quad.endD(), p.t);
					// across maps the tapered width to 0..1 with 0.5 at centerH; normalY starts at
					// 0 and is set by joinNormals.
					vertices.add(new Vertex(
						p.h,
						mix(quad.startY(), quad.endY(), p.t),
						depth,
						textureFlow(quad, p.t, opening, undersideFlowScale),
						0.5 + (p.h - centerH) / (
							wallHalfLength * 2 * width(taperDepth(quad, p.t), opening)
						), 0
					));
				}
				out.add(new Polygon(
					List.copyOf(vertices), quad.underside(), quad.topside()
				));
				// Stops once 4096 polygons exist, still running joinNormals over what was built.
				if (out.size() >= 4096) {
					return joinNormals(out);
				}
			}
		}
		return joinNormals(out);
	}

	private static double taperDepth(WallSurfaceWrap.Patch quad, double t) {
		return quad.topside() ? quad.startD() : mix(quad.startD(), quad.endD(), t);
	}

	private record Position(long h, long y, long d) {
		/**
		 * Rounds to 1e-7 so that vertices shared by neighbouring polygons match despite
		 * floating-point noise.
		 */
		static Position of(Vertex vertex) {
			return new Position(
				Math.round(vertex.h * 1e7), Math.round(vertex.y * 1e7),
				Math.round(vertex.depth * 1e7)
			);
		}
	}

	/** Gives vertices at a shared position one normal direction, summed over their polygons. */
	private static List<Polygon> joinNormals(List<Polygon> polygons) {
		var normals = new HashMap<Position, Integer>();
		for (Polygon polygon : polygons) {
			for (Vertex vertex : polygon.vertices) {
				// Underside counts -1 and topside +1, so a position shared by both ends with
				// normal 0. Every vertex is merged here first, so the later lookup always finds
				// its key.
				normals.merge(
					Position.of(vertex), polygon.underside ? -1 : (polygon.topside ? 1 : 0),
					Integer::sum
				);
			}
		}
		var result = new ArrayList<Polygon>();
		for (Polygon polygon : polygons) {
			result.add(new Polygon(
				polygon.vertices.stream()
					.map(vertex -> new Vertex(
						vertex.h, vertex.y, vertex.depth, vertex.flow, vertex.across,
						Math.signum(normals.get(Position.of(vertex)))
					)).toList(),
				polygon.underside, polygon.topside
			));
		}
		return List.copyOf(result);
	}

	private static List<Point> clip(
		List<Point> poly,
		WallSurfaceWrap.Patch quad,
		double maxDepth,
		double centerH,
		double halfLength,
		int sign
	) {
		return clipDistance(poly, pos -> distance(
			pos, quad, maxDepth, centerH, halfLength, sign
		));
	}

	/** Continues the quad texture past its original finite side depth. */
	private static double textureFlow(
		WallSurfaceWrap.Patch quad,
		double t,
		double maxDepth,
		double scale
	) {
		// Adds (scale - 1) per unit of depth past maxDepth; with scale 2.56, a depth 0.1 past the
		// opening adds about 0.156 flow.
		return mix(quad.startFlow(), quad.endFlow(), t)
			+ (taperDepth(quad, t) - maxDepth) * (scale - 1);
	}

	/**
	 * Keeps the part of a polygon where distance is non-negative and inserts the interpolated
	 * crossing on each edge that changes sign; an edge going from value 1 to -3 crosses at t =
	 * 0.25.
	 */
	private static List<Point> clipDistance(
		List<Point> poly, ToDoubleFunction<Point> distance
	) {
		if (poly.isEmpty()) {
			return poly;
		}
		var out = new ArrayList<Point>();
		Point previous = poly.get(poly.size() - 1);
		double oldValue = distance.applyAsDouble(previous);
		for (Point current : poly) {
			double value = distance.applyAsDouble(current);
			if ((value >= 0) != (oldValue >= 0)) {
				double t = oldValue / (oldValue - value);
				out.add(new Point(
					mix(previous.h, current.h, t),
					mix(previous.t, current.t, t)
				));
			}
			if (value >= 0) {
				out.add(current);
			}
			previous = current;
			oldValue = value;
		}
		return out;
	}

	private static double distance(
		Point point,
		WallSurfaceWrap.Patch quad,
		double maxDepth,
		double centerH,
		double halfLength,
		int sign
	) {
		// Positive inside the tapered half-width on the side given by sign; with halfLength 0.5
		// and width 0.5, points with |h - centerH| up to 0.25 remain.
		return halfLength * width(taperDepth(quad, point.t), maxDepth)
			- sign * (point.h - centerH);
	}

	/**
	 * Shoelace area in (h, t) space, used only to drop degenerate pieces.
	 */
	private static double area(List<Point> poly) {
		double sum = 0;
		for (int i = 0; i < poly.size(); i++) {
			Point a = poly.get(i), b = poly.get((i + 1) % poly.size());
			sum += a.h * b.t - b.h * a.t;
		}
		return Math.abs(sum) * 0.5;
	}

	private static double mix(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/**
	 * Returns null for polygons that are not underside, have no depth extent, or whose two slices
	 * do not overlap; y is taken from the first vertex.
	 */
	public static Coverage undersideCoverage(Polygon polygon) {
		if (!polygon.underside) {
			return null;
		}
		double minDepth = polygon.vertices.stream()
			.mapToDouble(Vertex::depth).min().orElse(0);
		double maxDepth = polygon.vertices.stream()
			.mapToDouble(Vertex::depth).max().orElse(0);
		if (maxDepth - minDepth <= EPS) {
			return null;
		}
		// Measure the covered span at 20% and 80% of the depth range.
		double depthA = mix(minDepth, maxDepth, 0.2);
		double depthB = mix(minDepth, maxDepth, 0.8);
		double[] spanA = slice(polygon.vertices, depthA);
		double[] spanB = slice(polygon.vertices, depthB);
		double minH = Math.max(spanA[0], spanB[0]);
		double maxH = Math.min(spanA[1], spanB[1]);
		return maxH - minH > EPS
			? new Coverage(minH, maxH, polygon.vertices.get(0).y, depthA, depthB)
			: null;
	}

	/**
	 * Collects the h values where polygon edges cross the given depth, skipping edges of constant
	 * depth. If no edge crosses, the span runs from positive to negative infinity and
	 * undersideCoverage returns null.
	 */
	private static double[] slice(List<Vertex> vertices, double depth) {
		double minH = Double.POSITIVE_INFINITY;
		double maxH = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < vertices.size(); i++) {
			Vertex a = vertices.get(i);
			Vertex b = vertices.get((i + 1) % vertices.size());
			if (Math.abs(b.depth - a.depth) <= EPS) {
				continue;
			}
			double t = (depth - a.depth) / (b.depth - a.depth);
			if (t < 0 || t > 1) {
				continue;
			}
			double h = mix(a.h, b.h, t);
			minH = Math.min(minH, h);
			maxH = Math.max(maxH, h);
		}
		return new double[] { minH, maxH };
	}
}
