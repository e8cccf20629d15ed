/*
 * Picks a ceiling pixel to drip from and returns it as a point at the centre of one mask texel.
 * select keeps the previous point while it stays valid. Otherwise it gathers every painted pixel
 * on downward-facing planes and indexes that list by the random fraction. at tests a single pixel.
 * Both methods decide through painted, which looks the pixel up in the visible tile masks for the
 * given color.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.Map;

/**
 * Converts the puddle mask's sixteen-pixel coordinates to one source texel. The
 * scan is mask-local, keeps a still-painted previous pixel, and otherwise selects
 * a candidate by the given random index.
 */
public final class PixelDrips {
    /**
     * One texel's size in point coordinates, since a point here is a texel index plus 0.5, divided
     * by 16.
     */
    public static final double WIDTH = 1.0 / 16.0;

    private PixelDrips() {}

    public static CeilingDrips.Point select(Map<SurfaceRaster.Plane, PuddleMask> source,
            Map<SurfaceUnion.Tile, PuddleMask> visible, int color, CeilingDrips.Point previous, double random) {
        // The previous point is turned back into a mask key from floor(z * 16) and floor(x * 16).
        // It is kept only while its plane still holds that cell and the cell is still painted.
        if (previous != null) {
            SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(SurfaceFrame.DOWN, previous.y());
            long pixel = PuddleMask.key((int) Math.floor(previous.z() * 16.0), (int) Math.floor(previous.x() * 16.0));
            if (source.containsKey(plane) && source.get(plane).cells().containsKey(pixel)
                    && painted(visible, plane, pixel, color)) return previous;
        }
        ArrayList<CeilingDrips.Point> candidates = new ArrayList<>();
        for (Map.Entry<SurfaceRaster.Plane, PuddleMask> entry : source.entrySet()) {
            if (entry.getKey().frame() != SurfaceFrame.DOWN) continue;
            for (long pixel : entry.getValue().cells().keySet()) {
                if (painted(visible, entry.getKey(), pixel, color)) {
                    // The point's x comes from the mask's z and its z from the mask's x. Mask x 5,
                    // z 3 gives (3.5/16, height, 5.5/16) = (0.21875, height, 0.34375).
                    candidates.add(new CeilingDrips.Point((PuddleMask.z(pixel) + 0.5) / 16.0,
                            entry.getKey().height(), (PuddleMask.x(pixel) + 0.5) / 16.0));
                }
            }
        }
        if (candidates.isEmpty()) return null;
        // Clamping the fraction below 1 keeps the index under size, and a non-finite input becomes
        // 0.5. With 4 candidates, 0.6 picks index 2 and 1.0 picks index 3. The candidate order
        // follows the maps' iteration order.
        int index = (int) (PortMath.clamp(Double.isFinite(random) ? random : 0.5,
                0.0, Math.nextDown(1.0)) * candidates.size());
        return candidates.get(index);
    }

    /** The drip point of a painted ceiling pixel, or null. */
    public static CeilingDrips.Point at(SurfacePixel pixel,
            Map<SurfaceUnion.Tile, PuddleMask> visible, int color) {
        if (pixel.plane().frame() == SurfaceFrame.DOWN && painted(visible, pixel.plane(), pixel.key(), color)) {
            return new CeilingDrips.Point((PuddleMask.z(pixel.key()) + 0.5) / 16.0,
                    pixel.plane().height(), (PuddleMask.x(pixel.key()) + 0.5) / 16.0);
        }
        return null;
    }

    private static boolean painted(Map<SurfaceUnion.Tile, PuddleMask> visible,
            SurfaceRaster.Plane plane, long pixel, int color) {
        // floorDiv groups pixels into 16-wide tiles and rounds negatives down, so pixel -1 lands
        // in tile -1, not tile 0.
        SurfaceUnion.Tile tile = new SurfaceUnion.Tile(plane,
                Math.floorDiv(PuddleMask.x(pixel), 16), Math.floorDiv(PuddleMask.z(pixel), 16), color);
        PuddleMask mask = visible.get(tile);
        // A missing cell counts as 0, which is below the painted threshold of 34.
        return mask != null && mask.cells().getOrDefault(pixel, 0) >= 34;
    }
}
