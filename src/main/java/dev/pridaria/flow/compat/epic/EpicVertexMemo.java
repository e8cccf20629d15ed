/*
 * Deduplicates vertex data within one part. position(index) and normal(position, normal) look up a
 * slot and return -1 when it is absent. The forms that take xyz append the values to a growing
 * float array and record the new slot. clearPart forgets all slots but keeps the array capacity
 * for the next part.
 */
package dev.pridaria.flow.compat.epic;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

/** Vertex reuse for one Epic Fight part's scratch vertex space. */
public final class EpicVertexMemo {
	private static final class Positions extends Int2IntOpenHashMap {
		Positions() { super(32); }

		long retainedBytes() {
			return 128
					+ 4L * key.length
					+ 4L * value.length;
		}
	}

	private static final class Normals extends Long2IntOpenHashMap {
		Normals() { super(32); }

		long retainedBytes() {
			return 128
					+ 8L * key.length
					+ 4L * value.length;
		}
	}

	/**
	 * Slots are handed out in order, so slot s occupies floats 3s to 3s+2 of its array.
	 */
	private final Positions positionIndices = new Positions();
	private final Normals normalIndices = new Normals();
	private float[] positions = new float[48];
	private float[] normals = new float[48];
	private int positionCount;
	private int normalCount;

	public EpicVertexMemo() {
		positionIndices.defaultReturnValue(-1);
		normalIndices.defaultReturnValue(-1);
	}

	public void clearPart() {
		positionIndices.clear();
		normalIndices.clear();
		positionCount = 0;
		normalCount = 0;
	}

	public long retainedBytes() {
		return 152
				+ 4L * positions.length
				+ 24
				+ 4L * normals.length
				+ positionIndices.retainedBytes()
				+ normalIndices.retainedBytes();
	}

	public int position(int index) {
		return positionIndices.get(index);
	}

	public int normal(int position, int normal) {
		return normalIndices.get(key(position, normal));
	}

	/**
	 * This always appends: storing an index again leaves the old slot's data in place and points
	 * the map at the new slot.
	 */
	public int position(int index, float x, float y, float z) {
		int slot = positionCount++;
		positions = grow(positions, slot * 3 + 3);
		store(positions, slot, x, y, z);
		positionIndices.put(index, slot);
		return slot;
	}

	public int normal(int position, int normal, float x, float y, float z) {
		int slot = normalCount++;
		normals = grow(normals, slot * 3 + 3);
		store(normals, slot, x, y, z);
		normalIndices.put(key(position, normal), slot);
		return slot;
	}

	public float px(int slot) { return positions[slot * 3]; }
	public float py(int slot) { return positions[slot * 3 + 1]; }
	public float pz(int slot) { return positions[slot * 3 + 2]; }
	public float nx(int slot) { return normals[slot * 3]; }
	public float ny(int slot) { return normals[slot * 3 + 1]; }
	public float nz(int slot) { return normals[slot * 3 + 2]; }

	/**
	 * The normal is masked so that a negative value cannot overwrite the position bits; key(1, -1)
	 * is 0x00000001FFFFFFFF.
	 */
	private static long key(int position, int normal) {
		return ((long) position << 32) | (normal & 0xFFFFFFFFL);
	}

	/**
	 * Grows to at least double the length: with 48 floats (16 slots), adding slot 16 needs 51 and
	 * yields 96. multiplyExact throws ArithmeticException rather than overflowing.
	 */
	private static float[] grow(float[] values, int need) {
		return need <= values.length
				? values
				: Arrays.copyOf(values, Math.max(need, Math.multiplyExact(values.length, 2)));
	}

	private static void store(
			float[] values, int slot, float x, float y, float z) {
		int offset = slot * 3;
		values[offset] = x;
		values[offset + 1] = y;
		values[offset + 2] = z;
	}
}
