/*
 * Keys its cache weakly on the source mask, so a cached entry can be dropped once nothing else
 * holds that mask, and each source keeps only its latest kept region.
 */
package dev.pridaria.flow.client.scratch;

import dev.pridaria.flow.geometry.SkinStainMask;

import java.util.WeakHashMap;

/**
 * Applies a body's kept stain region to a scratch mask: samples inside the kept region are excluded from
 * pigmenting. An empty or absent region leaves the mask unchanged. The derived mask is cached per source
 * mask and reused while the kept region stays equal.
 */
final class SkinMaskedMasks {
    /**
     * Equality is by value and tolerates null components.
     */
    private record Derived(SkinStainMask kept, ScratchAlphaCache.Mask mask) {
        @Override public boolean equals(Object other) {
            return other instanceof Derived that
                && (kept == that.kept || (kept != null && kept.equals(that.kept)))
                && (mask == that.mask || (mask != null && mask.equals(that.mask)));
        }
        @Override public int hashCode() {
            return (kept == null ? 0 : kept.hashCode()) * 31 + (mask == null ? 0 : mask.hashCode());
        }
    }

    /**
     * Not synchronized; holds one entry per base mask, and a call with a different kept region
     * overwrites it.
     */
    private static final WeakHashMap<ScratchAlphaCache.Mask, Derived> DERIVED = new WeakHashMap<>();

    private SkinMaskedMasks() {}

    static ScratchAlphaCache.Mask apply(ScratchAlphaCache.Mask base, SkinStainMask kept) {
        if (base == null || kept == null || kept.isEmpty()) return base;
        Derived known = DERIVED.get(base);
        // The identity check skips equals when the caller passes the same region object again.
        if (known != null && (known.kept == kept || known.kept.equals(kept))) return known.mask;
        int width = base.sampleWidth();
        int height = base.sampleHeight();
        // The long product avoids int overflow; if the sample grid does not match the alpha
        // length, the base is returned unchanged.
        if (width < 1 || height < 1 || (long) width * height != base.alpha().length) return base;
        byte[] allowed = new byte[width * height];
        boolean automatic = !base.flame();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                // With per-sample pigment alpha, a sample is eligible when its value is non-zero;
                // without it, every sample is eligible unless the mask is a flame mask, which then
                // allows none.
                boolean eligible = base.pigmentAlpha() == null
                    ? automatic : base.pigmentAlpha()[index] != 0;
                allowed[index] = (byte) (eligible && !kept.keptSample(x, y, width, height) ? 255 : 0);
            }
        }
        ScratchAlphaCache.Mask derived = new ScratchAlphaCache.Mask(
            base.alpha(), base.width(), base.height(), width, height, base.flame(),
            base.rgba(), base.animated(), allowed, base.stainable(), base.name(),
            base.frameUScale(), base.frameVScale(), base.rules(), base.cover()
        );
        // Records the base as the derived mask's source before caching it.
        ScratchAlphaCache.madeFrom(derived, base);
        DERIVED.put(base, new Derived(kept, derived));
        return derived;
    }
}
