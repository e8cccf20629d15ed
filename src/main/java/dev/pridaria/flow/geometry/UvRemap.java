/*
 * Rewrites texture coordinates in a vertex buffer over consecutive vertex ranges, each tied to a
 * texture region and optional copies. Opening a range closes the previous one at the new start,
 * while a start below the previous one discards all earlier ranges. apply reads U and V floats at
 * offset and offset+4 of each vertex's stride, skips identity regions, and writes the remapped
 * values in place.
 */
package dev.pridaria.flow.geometry;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class UvRemap {
    public static final class Range { final int start; int end = Integer.MAX_VALUE; final ModelTextureRegion region; final ModelTextureCopies copies; final int corners;
        Range(int start, ModelTextureRegion region) { this(start, region, null, 4); }
        Range(int start, ModelTextureRegion region, ModelTextureCopies copies, int corners) { this.start=start; this.region=region; this.copies=copies; this.corners=Math.max(1, corners); } }
    private final ArrayList<Range> ranges = new ArrayList<>();
    public Range open(int start, ModelTextureRegion region) { return open(start,region,null,4); }
    public Range open(int start, ModelTextureRegion region, ModelTextureCopies copies, int corners) { int n=ranges.size(); if (n>0 && start<ranges.get(n-1).start) ranges.clear(); else if (n>0) close(ranges.get(n-1), start); Range range=new Range(start,region,copies,corners); ranges.add(range); return range; }
    /**
     * End only ever shrinks and never drops below start, so closing at or before start leaves an
     * empty range.
     */
    public static void close(Range range, int end) { if (range != null && end < range.end) range.end = Math.max(range.start, end); }
    public boolean isEmpty() { return ranges.isEmpty(); }
    /**
     * True only for the newest range while it is still open-ended.
     */
    public boolean isLast(Range range) { int n=ranges.size(); return n>0 && ranges.get(n-1)==range && range.end==Integer.MAX_VALUE; }
    public void apply(ByteBuffer data, int count, int stride, int offset) {
        for (Range range : ranges) { if (range.region.identity()) continue; int last = Math.min(count, range.end), copy = 0;
            for (int vertex = Math.max(0, range.start); vertex < last; ++vertex) { int at = vertex * stride + offset; float u = data.getFloat(at), v = data.getFloat(at+4);
                // The copy index is taken from vertices for which first returns true and is reused
                // for the following vertices.
                if (range.copies != null && ModelTextureCopies.first(vertex - range.start, range.corners)) copy = range.copies.copy(u, v);
                data.putFloat(at, range.region.u(u)); data.putFloat(at+4, range.copies == null ? range.region.v(v) : range.copies.v(range.region, v, copy)); } }
    }
}
