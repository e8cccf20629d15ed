/*
 * Identifies one keyed texel on a surface plane; the hash mixes the plane's hash with the key's
 * PuddleMask hash.
 */
package dev.pridaria.flow.geometry;

public record SurfacePixel(SurfaceRaster.Plane plane, long key) {
    @Override public int hashCode() { return 31 * (plane == null ? 0 : plane.hashCode()) + PuddleMask.hash(key); }
    @Override public boolean equals(Object o) { return o instanceof SurfacePixel p && (plane == p.plane || plane != null && plane.equals(p.plane)) && key == p.key; }
}
