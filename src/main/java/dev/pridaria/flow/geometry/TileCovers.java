package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Builds texel covers for quad faces, sharing edge masks between faces and caching covers by face key. */
public final class TileCovers {
    private record Entry(SurfaceFlatTile.Image image, int[][] border, int[] masks, TexelCover cover) {}
    private record Edge(double x0, double y0, double z0, double x1, double y1, double z1) {}
    /** Quad face with a cache key, an image and its corner positions. */
    public interface Face { Object key(); SurfaceFlatTile.Image image(); /** Four corners, three coordinates each. */ double[] corners(); }

    // Corner indices of the start and end of each side.
    private static final int[] FROM = new int[4], TO = new int[4]; static { FROM[0]=0;TO[0]=3;FROM[1]=1;TO[1]=2;FROM[2]=0;TO[2]=1;FROM[3]=3;TO[3]=2; }
    /**
     * Edge positions run 0..N, so a side mask needs N+1 = 17 bits.
     */
    private static final int N = 16, MAX_QUADS = 128; private static final int[] WHOLE = {0,N,0,N};
    private HashMap<Object, Entry> entries = new HashMap<>();
    private long made, kept;

    /**
     * Corners are packed three values each. s steps toward corner 1 (offset 3) and t toward corner
     * 3 (offset 9), in units of 1/N.
     */
    public static double point(double[] corner, int axis, float s, float t) { return corner[axis] + (corner[3+axis]-corner[axis])*(s/N) + (corner[9+axis]-corner[axis])*(t/N); }
    public long made() { return made; }
    public long kept() { return kept; }
    public void clear() { entries = new HashMap<>(); }

    /** Returns covers parallel to faces; a changed image rebuilds the face's cover, and faces not listed leave the cache. */
    public TexelCover[] covers(List<? extends Face> faces) {
        int n = faces.size(); Entry[] old = new Entry[n]; int[][][] borders = new int[n][][];
        HashMap<Edge,int[]> edges = new HashMap<>(n*6); int[][] edgeByFaceSide = new int[n*4][]; boolean[] faceEdgeForward = new boolean[n*4];
        for (int i = 0; i < n; ++i) {
            Face face = faces.get(i); SurfaceFlatTile.Image image = face.image();
            // Identity is checked before equals. An entry whose image changed is dropped and
            // rebuilt.
            Entry entry = entries.get(face.key()); if (entry != null && entry.image() != image && !entry.image().equals(image)) entry = null;
            old[i] = entry; int[][] border = borders[i] = entry == null ? TexelCover.border(image.rects(), N) : entry.border(); double[] c = face.corners();
            for (int side = 0; side < 4; ++side) {
                int fa = FROM[side] * 3, fb = TO[side] * 3;
                // Orient each side by position so a side shared by two faces gets one key.
                boolean fore = compare(c,fa,fb) <= 0; int a = fore ? fa : fb, b = fore ? fb : fa;
                // Adding 0.0 turns -0.0 into 0.0 so signed zeros of one position compare and hash identically.
                Edge key = new Edge(c[a] + 0d, c[a+1] + 0d, c[a+2] + 0d, c[b] + 0d, c[b+1] + 0d, c[b+2] + 0d);
                // Faces sharing a side share this one-element cell, so their edge points merge.
                int[] combined = edges.computeIfAbsent(key, ignored -> new int[1]);
                int mask = 0; for (int texel : border[side]) mask |= 1 << texel;
                // Cells hold masks in the key's orientation, so a side running the other way is
                // flipped before merging.
                combined[0] |= fore ? mask : flip(mask); edgeByFaceSide[i*4+side] = combined; faceEdgeForward[i*4+side] = fore;
            }
        }
        HashMap<Object,Entry> next = new HashMap<>(Math.max(16, n*2)); TexelCover[] out = new TexelCover[n];
        for (int i = 0; i < n; ++i) {
            Face face = faces.get(i); int[] masks = new int[4];
            // Runs only after every face has merged, so each face sees its neighbours' points,
            // flipped back into its own orientation.
            for (int side = 0; side < 4; ++side) { int combined = edgeByFaceSide[i*4+side][0]; masks[side] = faceEdgeForward[i*4+side] ? combined : flip(combined); }
            Entry entry = old[i];
            // The old cover is reused only when the image matched and the merged edge masks are
            // unchanged.
            if (entry != null && Arrays.equals(entry.masks(), masks)) kept++;
            else {
                int[][] intervals = new int[4][]; for (int side = 0; side < 4; ++side) intervals[side] = positions(masks[side]);
                TexelCover cover = TexelCover.of(face.image().rects(), N, intervals, MAX_QUADS, null);
                // A null result falls back to the whole grid with no quad limit, keeping the same
                // edge points.
                if (cover == null) cover = TexelCover.of(WHOLE, N, intervals, Integer.MAX_VALUE, null);
                entry = new Entry(face.image(), borders[i], masks, cover); made++;
            }
            next.put(face.key(), entry); out[i] = entry.cover();
        }
        // Replacing the map evicts faces not listed in this call.
        entries = next; return out;
    }
    /**
     * Adding 0.0 makes -0.0 and 0.0 order equally, matching the Edge keys.
     */
    private static int compare(double[] c, int a, int b) { for (int i = 0; i < 3; ++i) { int order = Double.compare(c[a+i]+0d, c[b+i]+0d); if (order != 0) return order; } return 0; }
    /**
     * Mirrors a 17-bit mask, moving bit p to bit N-p. For example, bit 0 becomes bit 16.
     */
    private static int flip(int mask) { return Integer.reverse(mask) >>> (32 - (N + 1)); }
    private static int[] positions(int mask) { int[] out = new int[Integer.bitCount(mask)]; for (int p = 0, i = 0; p <= N; ++p) if ((mask & (1 << p)) != 0) out[i++] = p; return out; }
}
