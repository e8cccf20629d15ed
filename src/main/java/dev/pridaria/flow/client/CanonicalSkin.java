package dev.pridaria.flow.client;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.SkinBlood;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Standing pose: the cells are laid out from the canonical figure, one per stainable skin texel that some part of
 * the figure maps to.
 */
public final class CanonicalSkin {

    private CanonicalSkin() {}

    /**
     * Looked up by mask, then by figure. Both levels are weak-keyed, and all access goes through
     * the synchronized of().
     */
    private static final Map<ScratchAlphaCache.Mask, Map<CanonicalHumanoid, SkinBlood.Skin>> SKINS = new WeakHashMap<>();

    /** The skin for this figure and mask, built on first use and cached. */
    public static synchronized SkinBlood.Skin of(CanonicalHumanoid map, ScratchAlphaCache.Mask mask) {
        // The first call for a pair builds the skin while holding the class lock, so each pair is
        // built only once.
        return SKINS.computeIfAbsent(mask, k -> new WeakHashMap<>()).computeIfAbsent(map, k -> build(map, mask));
    }

    /** Distance outside the surface from which the anchor ray is cast back inward. */
    private static final double OUTSIDE = 1.5;

    private static final int THROUGH = 24;

    private static SkinBlood.Skin build(CanonicalHumanoid map, ScratchAlphaCache.Mask mask) {
        int w = mask.gridWidth(), h = mask.gridHeight();
        // For each texel centre, record which part of the figure it belongs to (negative when none).
        int[] part = new int[w * h];
        boolean[] eligible = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Samples the texel centre. For example, x = 0 with w = 64 gives u = 0.5 / 64 =
                // 0.0078125.
                double u = (x + 0.5) / w;
                double v = (y + 0.5) / h;
                int idx = y * w + x;
                part[idx] = map.find(u, v);
                // A texel takes blood only if it lies on a part and the mask calls it stainable.
                eligible[idx] = part[idx] >= 0 && mask.sampleStainable(u, v);
            }
        }
        ModelBloodLayout.Builder lb = new ModelBloodLayout.Builder();
        // Face 0 covers the whole grid. The predicate reads eligible in the same row-major order
        // (y * w + x) used above.
        lb.addFace(0, w, h, (x, y) -> eligible[y * w + x]);
        ModelBloodLayout cells = lb.build();

        float[] pos = new float[cells.size() * 3], nrm = new float[cells.size() * 3];
        int[] cellPart = new int[cells.size()];
        // Reverse index from texel to cell, -1 where no cell sits.
        int[] cellAtTexel = new int[w * h];
        java.util.Arrays.fill(cellAtTexel, -1);
        // Only eligible texels become cells, so part[txIdx] is never negative here.
        cells.forEachCell((i, p, cx, cy, aw, ah) -> {
            int txIdx = cy * w + cx;
            int bone = part[txIdx];
            cellAtTexel[txIdx] = i;
            cellPart[i] = bone;
            // Each cell's position comes from its texel centre. Its normal comes only from its
            // part, so all cells of one part share a normal.
            map.position(bone, (cx + 0.5) / w, (cy + 0.5) / h, pos, i * 3);
            nrm[i * 3] = map.nx(bone);
            nrm[i * 3 + 1] = map.ny(bone);
            nrm[i * 3 + 2] = map.nz(bone);
        });


        // Finds the texel a point on the model maps to, or -1 when no eligible texel is hit.
        WeakReference<CanonicalHumanoid> mapRef = new WeakReference<>(map);
        SkinBlood.Anchor anchor = (ox, oy, oz, dx, dy, dz) -> {
            CanonicalHumanoid m = mapRef.get();
            if (m == null) {
                return -1;
            }
            // Start OUTSIDE units out along the direction and cast back inward; the first hit on an
            // eligible texel is the anchor.
            double[] res = new double[24 * 3];
            // The ray starts 1.5 units out along (dx, dy, dz) and points back along the negated
            // direction. Hits come back as triples, with u at offset 1 and v at offset 2.
            int count = m.hits(ox + dx * OUTSIDE, oy + dy * OUTSIDE, oz + dz * OUTSIDE, -dx, -dy, -dz, res);
            if (count == 0) {
                return -1;
            }
            for (int i = 0; i < count; i++) {
                // Flooring turns u and v into texel indices. A hit at exactly u = 1.0 gives w,
                // which the bounds check then skips.
                int u = (int) Math.floor(res[i * 3 + 1] * w), v = (int) Math.floor(res[i * 3 + 2] * h);
                if (u < 0 || v < 0 || u >= w || v >= h) {
                    continue;
                }
                int t = v * w + u;
                if (eligible[t]) {
                    // This is a texel index, not a cell index; cellAtTexel maps one to the other.
                    return t;
                }
            }
            return -1;
        };
        return new SkinBlood.Skin(cells, pos, nrm, cellPart, cellAtTexel, w, h,
                CanonicalHumanoid.standingWidth(), CanonicalHumanoid.standingHeight(), anchor);
    }
}
