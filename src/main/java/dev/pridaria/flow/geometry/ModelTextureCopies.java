/*
 * Assigns exact UV pairs a copy index so that faces reusing one source rectangle can sample a
 * duplicate placed further along V. Builder.next gives a rectangle's first use copy 0 and any
 * later use copy 1, and fixes the answer for each UV pair on its first call. build keeps only
 * nonzero answers in an open-addressed table that copy reads, and copy returns 0 for any pair not
 * stored.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelTextureCopies {
    public static final int MAX = 2;

    private final long[] keys; private final byte[] copies; private final boolean[] used;
    private final int mask, size, stride;
    private ModelTextureCopies(long[] keys, byte[] copies, int size, int stride) {
        // Capacity is the power of two above 4*size-1, so the table is at most a quarter full and
        // every probe chain reaches an empty slot; size 3 gives highestOneBit(11)=8, shifted to
        // 16.
        int c = Integer.highestOneBit(Math.max(4, size * 4 - 1)) << 1; this.keys = new long[c]; this.copies = new byte[c];
        used = new boolean[c]; mask = c - 1; this.size = size; this.stride = stride;
        for (int i=0;i<size;i++) { int s=slot(keys[i]); while (used[s] && this.keys[s] != keys[i]) s=(s+1)&mask; used[s]=true; this.keys[s]=keys[i]; this.copies[s]=copies[i]; }
    }
    /**
     * Packs the raw float bits, so 0.0 and -0.0 give different keys and equal UVs must match bit
     * for bit.
     */
    public static long key(float u, float v) { return (((long) Float.floatToRawIntBits(u)) << 32) | (Float.floatToRawIntBits(v) & 0xffff_ffffL); }
    private int slot(long key) { long x=key * 0x9e3779b97f4a7c15L; return (int) (x ^ (x >>> 29)) & mask; }
    /**
     * True when vertex is a multiple of faceVertexCount; with 4, vertex 8 gives 8&3=0, and counts
     * that are not powers of two use floorMod, which also handles negative vertices.
     */
    public static boolean first(int vertex, int faceVertexCount) {
        return (faceVertexCount & faceVertexCount - 1) == 0 ? (vertex & faceVertexCount - 1) == 0 : Math.floorMod(vertex, faceVertexCount) == 0;
    }
    public int copy(float u, float v) { long key = key(u, v); for (int s=slot(key); used[s]; s=(s+1)&mask) if (keys[s]==key) return copies[s]; return 0; }
    public int stride() { return stride; } public int size() { return size; }
    /**
     * Copy n shifts the region n*stride texels along V; with y=10, height 32, atlasHeight 128,
     * stride 34, copy 1 and v=0.5 the result is (10+34+16)/128=0.46875.
     */
    public float v(ModelTextureRegion region, float v, int copy) {
        return copy == 0 ? region.v(v) : (region.y() + copy * stride + v * region.height()) / region.atlasHeight();
    }

    public static final class Builder {
        private final HashMap<Long,Integer> decided = new HashMap<>();
        private final HashMap<List<Float>,Integer> rectangles = new HashMap<>();
        public int next(float u0, float v0, float minU, float minV, float maxU, float maxV) {
            int seen = rectangles.merge(List.of(minU, minV, maxU, maxV), 1, Integer::sum) - 1;
            int count = Math.min(seen, 1); return decided.computeIfAbsent(key(u0, v0), ignored -> count);
        }
        public ModelTextureCopies build(int stride) {
            int count=0; for (int copy : decided.values()) if (copy > 0) count++; if (count==0) return null;
            long[] keys=new long[count]; byte[] copies=new byte[count]; int s=0;
            for (Map.Entry<Long,Integer> e : decided.entrySet()) if (e.getValue()>0) { keys[s]=e.getKey(); copies[s++]=(byte)e.getValue().intValue(); }
            // Sorting by key makes insertion order, and so the probe layout, independent of
            // HashMap iteration order.
            Integer[] order=new Integer[count]; for (int i=0;i<count;i++) order[i]=i; Arrays.sort(order,(a,b)->Long.compare(keys[a],keys[b]));
            long[] sortedKeys=new long[count]; byte[] sortedCopies=new byte[count]; for (int i=0;i<count;i++) { sortedKeys[i]=keys[order[i]]; sortedCopies[i]=copies[order[i]]; }
            return new ModelTextureCopies(sortedKeys, sortedCopies, count, stride);
        }
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true; if (!(other instanceof ModelTextureCopies that) || that.size != size || that.stride != stride) return false;
        for (int i=0;i<keys.length;i++) if (used[i] && that.copy(Float.intBitsToFloat((int) (keys[i] >>> 32)), Float.intBitsToFloat((int) keys[i])) != copies[i]) return false;
        return true;
    }
    @Override public int hashCode() {
        int value=size*31+stride; for (int i=0;i<keys.length;i++) if (used[i]) value += Long.hashCode(keys[i])*31+copies[i]; return value;
    }
}
