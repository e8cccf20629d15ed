/*
 * Stores up to 24,576 vertices as interleaved position, uv and normal floats in one array that
 * grows and never shrinks; reset only rewinds the count. Appends past the limit are dropped and
 * flagged, so callers check complete with the expected count before reading vertices.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;

/** Grow-only buffer of pose vertices, eight floats each. */
public final class ModelPoseBuffer {
    public static final int MAX_VERTICES = 24_576;
    private float[] values = new float[0];
    private int count;
    private boolean overflow;

    public void reset() {
        count = 0;
        overflow = false;
    }

    public void append(float x, float y, float z, float u, float v,
            float nx, float ny, float nz) {
        if (count >= MAX_VERTICES) {
            overflow = true;
            return;
        }
        int at = count * 8;
        if (at + 8 > values.length) {
            // Capacity goes from 0 to 512 floats, then doubles, capped at 196,608 floats, which is
            // exactly MAX_VERTICES times 8.
            values = Arrays.copyOf(values, Math.min(MAX_VERTICES * 8,
                    Math.max(512, values.length * 2)));
        }
        values[at] = x;
        values[at + 1] = y;
        values[at + 2] = z;
        values[at + 3] = u;
        values[at + 4] = v;
        values[at + 5] = nx;
        values[at + 6] = ny;
        values[at + 7] = nz;
        count++;
    }

    /** False after an overflow or when the vertex count differs from the expected one. */
    public boolean complete(int expected) {
        return !overflow && count == expected;
    }

    public int size() { return count; }

    public boolean uvMatches(int vertex, float u, float v) {
        if (vertex < 0 || vertex >= count) return false;
        // Raw bit comparison means identical NaN bits match, while 0.0 and -0.0 differ.
        return Float.floatToRawIntBits(values[vertex * 8 + 3]) == Float.floatToRawIntBits(u)
                && Float.floatToRawIntBits(values[vertex * 8 + 4]) == Float.floatToRawIntBits(v);
    }

    public void copy(int vertex, int corner, float[] xyz, float[] uv, float[] normals) {
        if (vertex < 0 || vertex >= count) throw new IndexOutOfBoundsException(vertex);
        // corner picks the slot in the caller's arrays: three floats per corner for position and
        // normal, two for uv.
        int at = vertex * 8, p = corner * 3, t = corner * 2;
        System.arraycopy(values, at, xyz, p, 3);
        System.arraycopy(values, at + 3, uv, t, 2);
        System.arraycopy(values, at + 5, normals, p, 3);
    }

    /**
     * Counts allocated capacity, not the vertices in use.
     */
    public long retainedBytes() { return 64L + 4L * values.length; }
}
