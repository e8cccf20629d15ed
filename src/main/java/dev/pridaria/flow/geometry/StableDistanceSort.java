package dev.pridaria.flow.geometry;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.joml.Vector3f;

/**
 * Orders transparent quads back-to-front for one camera position using an LSD radix over the
 * IEEE 754 bits of the squared distances. Negative descending distance maps to unsigned ascending
 * keys, and the radix passes are stable. Each thread reuses its key and scratch arrays.
 */
public final class StableDistanceSort {
	/**
	 * Batches above 2^20 points are rejected before any work array is grown.
	 */
	public static final int MAX_POINTS = 1 << 20;
	private static final Vector3f ORIGIN = new Vector3f();
	/**
	 * Keys and scratch live per thread, so concurrent sorts on different threads never share
	 * arrays.
	 */
	private static final ThreadLocal<Workspace> WORK = ThreadLocal.withInitial(Workspace::new);

	private StableDistanceSort() {
	}

	/** True for batch sizes this sorter handles; larger batches need another sorter. */
	public static boolean supports(int count) {
		return count >= 0 && count <= MAX_POINTS;
	}

	/** Indices of the points in descending distance from the origin; the caller's array is left unchanged. */
	public static int[] distanceToOrigin(Vector3f[] centers) {
		Workspace work = workspace(centers.length);
		int[] order = new int[centers.length];
		boolean ordered = true;
		int previous = 0;
		for (int i = 0; i < centers.length; i++) {
			int key = descendingKey(ORIGIN.distanceSquared(centers[i]));
			work.keys[i] = key;
			// Keys already in ascending unsigned order skip the radix and return the identity
			// order; equal neighbours do not break this.
			if (ordered && i > 0 && Integer.compareUnsigned(key, previous) < 0) ordered = false;
			previous = key;
			order[i] = i;
		}
		if (!ordered) radix(work, order);
		return order;
	}

	/** Quad-stride mode averages the first and opposite vertices of each quad. */
	public static int[] distanceToOrigin(FloatBuffer vertices, int primitives, int components, int offset) {
		Workspace work = workspace(primitives);
		int[] order = new int[primitives];
		boolean ordered = true;
		int previous = 0;
		for (int i = 0; i < primitives; i++) {
			// Each primitive spans four vertices of `components` floats; `across` is vertex 2,
			// opposite vertex 0. With components 3 and offset 0, primitive 1 reads floats 12 and
			// 18.
			int base = i * components * 4 + offset;
			int across = base + components * 2;
			// The midpoint of that diagonal stands in for the quad's position.
			float x = (vertices.get(base) + vertices.get(across)) / 2;
			float y = (vertices.get(base + 1) + vertices.get(across + 1)) / 2;
			float z = (vertices.get(base + 2) + vertices.get(across + 2)) / 2;
			int key = descendingKey(ORIGIN.distanceSquared(x, y, z));
			work.keys[i] = key;
			if (ordered && i > 0 && Integer.compareUnsigned(key, previous) < 0) ordered = false;
			previous = key;
			order[i] = i;
		}
		if (!ordered) radix(work, order);
		return order;
	}

	static int[] descending(float[] distances) {
		Workspace work = workspace(distances.length);
		int[] order = new int[distances.length];
		for (int i = 0; i < distances.length; i++) {
			work.keys[i] = descendingKey(distances[i]);
			order[i] = i;
		}
		radix(work, order);
		return order;
	}

	private static int descendingKey(float distance) {
		int bits = Float.floatToIntBits(distance);
		// Non-negative floats keep sign 0 and flip the other bits, so larger distances get smaller
		// unsigned keys. For example, 4.0f gives 0x3f7fffff and 1.0f gives 0x407fffff. Negative
		// values keep their bits and sort after every non-negative value.
		return bits < 0 ? bits : bits ^ 0x7fffffff;
	}

	private static Workspace workspace(int count) {
		if (!supports(count)) throw new IllegalArgumentException("Native sorting required for batch size " + count);
		Workspace work = WORK.get();
		work.ensure(count);
		return work;
	}

	private static void radix(Workspace work, int[] order) {
		if (order.length < 2) return;
		int[] source = order, target = work.scratch, buckets = work.buckets;
		// Four stable 8-bit passes make a full 32-bit LSD sort. The even pass count leaves the
		// result back in `order`.
		for (int shift = 0; shift < 32; shift += 8) {
			// Buckets are shared per thread, so each pass must reset them.
			Arrays.fill(buckets, 0);
			for (int i = 0; i < order.length; i++) buckets[work.keys[source[i]] >>> shift & 255]++;
			int offset = 0;
			// Exclusive prefix sums turn digit counts into start positions.
			for (int i = 0; i < buckets.length; i++) {
				int count = buckets[i];
				buckets[i] = offset;
				offset += count;
			}
			for (int i = 0; i < order.length; i++) {
				int value = source[i];
				// Scattering in source order keeps equal digits in their previous order, which is
				// what makes the passes stable.
				target[buckets[work.keys[value] >>> shift & 255]++] = value;
			}
			int[] swap = source;
			source = target;
			target = swap;
		}
	}

	private static final class Workspace {
		int[] keys = new int[0], scratch = new int[0];
		final int[] buckets = new int[256];

		void ensure(int count) {
			if (keys.length >= count) return;
			// Capacity doubles from at least 16, so a count of 100 allocates 128. Arrays never
			// shrink.
			int next = Math.max(16, keys.length);
			while (next < count) next <<= 1;
			keys = new int[next];
			scratch = new int[next];
		}
	}
}
