/*
 * Groups triangles from a flat index array into pairs that together form one texture-aligned
 * rectangle, so each pair can be drawn as a single quad. analyze reads nine ints per triangle,
 * drops invalid or degenerate triangles and counts the triangles on each undirected edge. Each
 * edge shared by exactly two triangles goes to pair. pair builds a Pair only when the four
 * vertices sit on the corners of their UV bounding box, the shared edge is a diagonal and both
 * triangles wind alike. A pair is kept only if neither triangle has another candidate, and a Plan
 * indexes the result by triangle.
 */
package dev.pridaria.flow.compat.epic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Finds native Epic Fight triangles that can be represented by one quad. */
public final class EpicTrianglePairs {
	/**
	 * Above this many triangles, analyze returns an unsupported Plan without examining any
	 * geometry.
	 */
	public static final int MAX_TRIANGLES = 8_192;

	private EpicTrianglePairs() {}

	/**
	 * Two corners are the same vertex only when the position, uv and normal indices all match;
	 * compareTo orders by those three in turn so Edge.of can orient each edge.
	 */
	private record Vertex(int position, int uv, int normal) implements Comparable<Vertex> {
		@Override
		public int compareTo(Vertex other) {
			int result = Integer.compare(position, other.position);
			if (result == 0) result = Integer.compare(uv, other.uv);
			if (result == 0) result = Integer.compare(normal, other.normal);
			return result;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Vertex other
					&& position == other.position
					&& uv == other.uv
					&& normal == other.normal;
		}

		@Override
		public int hashCode() {
			return ((position * 31 + uv) * 31) + normal;
		}
	}

	/**
	 * Undirected edge key: of puts the smaller vertex first, so (p, q) and (q, p) from
	 * neighbouring triangles hit one map entry.
	 */
	private record Edge(Vertex a, Vertex b) {
		static Edge of(Vertex first, Vertex second) {
			return first.compareTo(second) < 0
					? new Edge(first, second)
					: new Edge(second, first);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Edge other
					&& (a == other.a || a != null && a.equals(other.a))
					&& (b == other.b || b != null && b.equals(other.b));
		}

		@Override
		public int hashCode() {
			return (a == null ? 0 : a.hashCode()) * 31 + (b == null ? 0 : b.hashCode());
		}
	}

	/**
	 * Records the first two triangles seen on an edge; count keeps rising past two, so analyze
	 * skips an edge used by three or more triangles.
	 */
	private static final class Use {
		final int first;
		int second = -1;
		int count = 1;

		Use(int first) { this.first = first; }

		void add(int triangle) {
			if (count == 1) second = triangle;
			count++;
		}
	}

	/**
	 * c0 to c3 are source vertex ids (triangle * 3 + corner) at canonical corners 0 (u0,v0), 1
	 * (u1,v0), 2 (u1,v1) and 3 (u0,v1); firstOrder and secondOrder pack each triangle vertex's
	 * corner in two bits; mode is 2 for a 0-2 diagonal and 3 for a 1-3 diagonal.
	 */
	public record Pair(
			int firstTriangle,
			int secondTriangle,
			int c0,
			int c1,
			int c2,
			int c3,
			int firstOrder,
			int secondOrder,
			int mode,
			float u0,
			float v0,
			float u1,
			float v1) {
		public int cornerVertex(int corner) {
			return switch (corner) {
				case 0 -> c0;
				case 1 -> c1;
				case 2 -> c2;
				case 3 -> c3;
				default -> throw new IndexOutOfBoundsException(corner);
			};
		}

		/**
		 * Example: an order of 36 is binary 100100, which maps triangle vertices 0, 1 and 2 to
		 * corners 0, 1 and 2.
		 */
		public int nativeCorner(boolean second, int triangleVertex) {
			if (triangleVertex < 0 || triangleVertex >= 3) {
				throw new IndexOutOfBoundsException(triangleVertex);
			}
			int order = second ? secondOrder : firstOrder;
			return (order >>> (triangleVertex * 2)) & 3;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Pair other
					&& firstTriangle == other.firstTriangle
					&& secondTriangle == other.secondTriangle
					&& c0 == other.c0
					&& c1 == other.c1
					&& c2 == other.c2
					&& c3 == other.c3
					&& firstOrder == other.firstOrder
					&& secondOrder == other.secondOrder
					&& mode == other.mode
					&& Float.floatToIntBits(u0) == Float.floatToIntBits(other.u0)
					&& Float.floatToIntBits(v0) == Float.floatToIntBits(other.v0)
					&& Float.floatToIntBits(u1) == Float.floatToIntBits(other.u1)
					&& Float.floatToIntBits(v1) == Float.floatToIntBits(other.v1);
		}

		@Override
		public int hashCode() {
			int hash = firstTriangle;
			hash = hash * 31 + secondTriangle;
			hash = hash * 31 + c0;
			hash = hash * 31 + c1;
			hash = hash * 31 + c2;
			hash = hash * 31 + c3;
			hash = hash * 31 + firstOrder;
			hash = hash * 31 + secondOrder;
			hash = hash * 31 + mode;
			hash = hash * 31 + Float.floatToIntBits(u0);
			hash = hash * 31 + Float.floatToIntBits(v0);
			hash = hash * 31 + Float.floatToIntBits(u1);
			hash = hash * 31 + Float.floatToIntBits(v1);
			return hash;
		}
	}

	/**
	 * pairAt gives the same Pair for both of its triangles; it gives null for an unpaired
	 * triangle, and for every triangle when the plan is unsupported.
	 */
	public static final class Plan {
		private final int triangleCount;
		private final Pair[] pairs;
		private final boolean supported;
		private final int pairCount;

		private Plan(int triangleCount, Pair[] pairs, boolean supported, int pairCount) {
			this.triangleCount = triangleCount;
			this.pairs = pairs;
			this.supported = supported;
			this.pairCount = pairCount;
		}

		public boolean supported() { return supported; }
		public int triangleCount() { return triangleCount; }
		public int pairCount() { return pairCount; }

		public Pair pairAt(int triangle) {
			if (triangle < 0 || triangle >= triangleCount) {
				throw new IndexOutOfBoundsException(triangle);
			}
			return pairs == null ? null : pairs[triangle];
		}

		public long retainedBytes() {
			return 128
					+ (pairs == null ? 0 : 8L * pairs.length + 128L * pairCount);
		}
	}

	public static Plan analyze(int[] quads, float[] textures) {
		// Lengths that are not whole triangles or whole UV pairs give an unsupported Plan; its
		// triangle count is quads.length / 9 rounded down, or 0 for a null array.
		if (quads == null || textures == null || quads.length % 9 != 0
				|| textures.length % 2 != 0) {
			return new Plan(quads == null ? 0 : quads.length / 9, null, false, 0);
		}
		int triangles = quads.length / 9;
		if (triangles > MAX_TRIANGLES) {
			return new Plan(triangles, null, false, 0);
		}
		Vertex[][] source = new Vertex[triangles][];
		HashMap<Edge, Use> uses = new HashMap<>();
		for (int triangle = 0; triangle < triangles; triangle++) {
			Vertex[] corners = new Vertex[3];
			boolean valid = true;
			for (int corner = 0; corner < 3; corner++) {
				int at = triangle * 9 + corner * 3;
				int position = quads[at];
				int uv = quads[at + 1];
				int normal = quads[at + 2];
				// A corner is rejected when any index is negative, its uv has no full pair in
				// textures, or either coordinate is NaN or infinite. The whole triangle is then
				// skipped, and source[triangle] stays null.
				if (position < 0 || normal < 0 || uv < 0 || uv >= textures.length / 2
						|| !Float.isFinite(textures[uv * 2])
						|| !Float.isFinite(textures[uv * 2 + 1])) {
					valid = false;
					break;
				}
				corners[corner] = new Vertex(position, uv, normal);
			}
			// A triangle with a repeated corner is degenerate; it adds no edges, so it can never
			// be paired.
			if (!valid || corners[0].equals(corners[1])
					|| corners[1].equals(corners[2])
					|| corners[2].equals(corners[0])) {
				continue;
			}
			source[triangle] = corners;
			for (int corner = 0; corner < 3; corner++) {
				Edge edge = Edge.of(corners[corner], corners[(corner + 1) % 3]);
				Use use = uses.get(edge);
				if (use == null) uses.put(edge, new Use(triangle));
				else use.add(triangle);
			}
		}
		Pair[] candidate = new Pair[triangles];
		int[] degree = new int[triangles];
		for (Map.Entry<Edge, Use> edge : uses.entrySet()) {
			Use use = edge.getValue();
			if (use.count != 2) continue;
			// Sorting the indices puts the lower triangle in firstTriangle, which the selection
			// loop relies on to count each pair once.
			int first = Math.min(use.first, use.second);
			int second = Math.max(use.first, use.second);
			Pair pair = pair(first, second, source[first], source[second],
					edge.getKey(), textures);
			if (pair == null) continue;
			degree[first]++;
			degree[second]++;
			candidate[first] = pair;
			candidate[second] = pair;
		}
		Pair[] selected = new Pair[triangles];
		int pairs = 0;
		// A pair survives only when both of its triangles have exactly one candidate, so no
		// triangle joins two quads. With a degree of 1, candidate holds that one pair, and the
		// firstTriangle check keeps the pair from being visited twice.
		for (int triangle = 0; triangle < triangles; triangle++) {
			Pair pair = candidate[triangle];
			if (pair != null && pair.firstTriangle() == triangle
					&& degree[pair.firstTriangle()] == 1
					&& degree[pair.secondTriangle()] == 1) {
				selected[pair.firstTriangle()] = pair;
				selected[pair.secondTriangle()] = pair;
				pairs++;
			}
		}
		return new Plan(triangles, selected, true, pairs);
	}

	/**
	 * Returns null when the two triangles cannot be one UV rectangle; ta or tb is null if analyze
	 * rejected that triangle.
	 */
	private static Pair pair(int first, int second, Vertex[] ta, Vertex[] tb,
			Edge shared, float[] textures) {
		if (ta == null || tb == null) return null;
		ArrayList<Vertex> vertices = new ArrayList<>(4);
		ArrayList<Integer> sourceVertices = new ArrayList<>(4);
		for (int face = 0; face < 2; face++) {
			for (int vertex = 0; vertex < 3; vertex++) {
				Vertex candidate = (face == 0 ? ta : tb)[vertex];
				if (!vertices.contains(candidate)) {
					vertices.add(candidate);
					sourceVertices.add((face == 0 ? first : second) * 3 + vertex);
				}
			}
		}
		if (vertices.size() != 4) return null;
		float u0 = Float.POSITIVE_INFINITY;
		float v0 = Float.POSITIVE_INFINITY;
		float u1 = Float.NEGATIVE_INFINITY;
		float v1 = Float.NEGATIVE_INFINITY;
		// Besides finding the UV bounds, this rejects any two of the four vertices that share a
		// position index or a uv index.
		for (int vertex = 0; vertex < 4; vertex++) {
			Vertex candidate = vertices.get(vertex);
			for (int earlier = 0; earlier < vertex; earlier++) {
				if (candidate.position() == vertices.get(earlier).position()
						|| candidate.uv() == vertices.get(earlier).uv()) {
					return null;
				}
			}
			float u = textures[candidate.uv() * 2];
			float v = textures[candidate.uv() * 2 + 1];
			u0 = Math.min(u0, u);
			u1 = Math.max(u1, u);
			v0 = Math.min(v0, v);
			v1 = Math.max(v1, v);
		}
		if (u1 <= u0 || v1 <= v0) return null;
		Vertex[] canonical = new Vertex[4];
		int[] canonicalSources = new int[4];
		// Each vertex must land on its own box corner. For example, UVs (0,0), (1,0), (1,1) and
		// (0,1) fill corners 0, 1, 2 and 3 in that order.
		for (int vertex = 0; vertex < 4; vertex++) {
			Vertex candidate = vertices.get(vertex);
			int corner = corner(candidate, textures, u0, v0, u1, v1);
			if (corner < 0 || canonical[corner] != null) return null;
			canonical[corner] = candidate;
			canonicalSources[corner] = sourceVertices.get(vertex);
		}
		// If the shared edge lay along a side, the two triangles would overlap instead of tiling
		// the rectangle, so only the 0-2 and 1-3 diagonals are accepted.
		int sharedFirst = corner(shared.a(), textures, u0, v0, u1, v1);
		int sharedSecond = corner(shared.b(), textures, u0, v0, u1, v1);
		int mode;
		if (sharedFirst == 0 && sharedSecond == 2
				|| sharedFirst == 2 && sharedSecond == 0) {
			mode = 2;
		} else if (sharedFirst == 1 && sharedSecond == 3
				|| sharedFirst == 3 && sharedSecond == 1) {
			mode = 3;
		} else {
			return null;
		}
		// The signed UV areas must be non-zero and of the same sign, so both triangles face the
		// same way in texture space.
		double areaA = area(ta, textures);
		double areaB = area(tb, textures);
		if (areaA == 0.0 || areaB == 0.0
				|| Math.copySign(1.0, areaA) != Math.copySign(1.0, areaB)) {
			return null;
		}
		int firstOrder = order(ta, canonical);
		int secondOrder = order(tb, canonical);
		return new Pair(first, second, canonicalSources[0], canonicalSources[1],
				canonicalSources[2], canonicalSources[3], firstOrder, secondOrder,
				mode, u0, v0, u1, v1);
	}

	private static int order(Vertex[] triangle, Vertex[] canonical) {
		int order = 0;
		for (int vertex = 0; vertex < 3; vertex++) {
			for (int corner = 0; corner < 4; corner++) {
				if (triangle[vertex].equals(canonical[corner])) {
					order |= corner << (vertex * 2);
				}
			}
		}
		return order;
	}

	/**
	 * Corner 0 is (u0,v0), 1 is (u1,v0), 2 is (u1,v1) and 3 is (u0,v1); any other point gives -1.
	 * Coordinates are compared by raw bits, so 0.0 and -0.0 count as different values.
	 */
	private static int corner(Vertex vertex, float[] textures, float u0, float v0,
			float u1, float v1) {
		int u = Float.floatToRawIntBits(textures[vertex.uv() * 2]);
		int v = Float.floatToRawIntBits(textures[vertex.uv() * 2 + 1]);
		int x = u == Float.floatToRawIntBits(u0) ? 0
				: u == Float.floatToRawIntBits(u1) ? 1 : -1;
		int y = v == Float.floatToRawIntBits(v0) ? 0
				: v == Float.floatToRawIntBits(v1) ? 1 : -1;
		if (x < 0 || y < 0) return -1;
		return y == 0 ? x : x == 1 ? 2 : 3;
	}

	/**
	 * Twice the signed UV area, from the cross product of the two edges leaving vertex 0; its sign
	 * gives the winding.
	 */
	private static double area(Vertex[] triangle, float[] textures) {
		double ax = textures[triangle[0].uv() * 2];
		double ay = textures[triangle[0].uv() * 2 + 1];
		double bx = textures[triangle[1].uv() * 2] - ax;
		double by = textures[triangle[1].uv() * 2 + 1] - ay;
		double cx = textures[triangle[2].uv() * 2] - ax;
		double cy = textures[triangle[2].uv() * 2 + 1] - ay;
		return bx * cy - by * cx;
	}
}
