package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.HashMap;
import java.util.Map;

/**
 * The immediate act of hitting: the seed puddle that grows under a strike.
 *
 * <p>The growth is an ease-out so the puddle blooms quickly and settles.</p>
 */
public final class HitFeedback {
    /** Ticks to full size. */
    public static final int GROW_TICKS = 6;

    private HitFeedback() {}

    /** The flat-decal scale for {@code age}: eased from small to full, clamped at full. */
    public static float puddleScale(int age) {
        // An age of zero or less gives 0.35, and an age of GROW_TICKS or more gives 1.0. Age 3
        // gives t = 0.5 and a scale of 0.35 + 0.65 * 0.875 = 0.91875.
        float t = PortMath.clamp(age / (float) GROW_TICKS, 0f, 1f);
        return 0.35f + 0.65f * (1 - (1 - t) * (1 - t) * (1 - t));
    }

    /**
     * The contact spot of one strike as a per-plane mask: the pixels around the hit point that are
     * backed by a solid surface and free in front of it.
     */
    public static Map<SurfaceRaster.Plane, PuddleMask> contact(SurfaceFrame frame, double hx, double hy, double hz,
                                                               SurfaceRunoff.Space world) {
        double contactN = SurfaceRaster.component(hx, hy, hz, frame.normalAxis);
        // Scaled by 16 so that cu and cv are in pixel units.
        double cu = SurfaceRaster.component(hx, hy, hz, frame.uAxis) * 16;
        double cv = SurfaceRaster.component(hx, hy, hz, frame.vAxis) * 16;
        int pu0 = (int) Math.floor(cu);
        int pv0 = (int) Math.floor(cv);
        HashMap<Long, Integer> pixels = new HashMap<>();
        // A 2x2 patch around the contact; every pixel of it must be supported at all sample points.
        for (int dv = -1; dv <= 0; dv++) {
            for (int du = -1; du <= 0; du++) {
                int pu = pu0 + du;
                int pv = pv0 + dv;
                // Pixel pu0 always passes. The neighbour at -1 passes only when the contact lies
                // in the lower half of its own pixel.
                if (Math.abs(pu + 0.5 - cu) > 1.0 || Math.abs(pv + 0.5 - cv) > 1.0) continue;
                boolean whole = true;
                for (int quad = 0; quad < 5; quad++) {
                    // four corners plus the centre: each point must be BACKED by a solid
                    // cell behind the plane and FREE in front of it
                    double q = quad == 4 ? 0.5 : (quad % 2 == 0 ? 0.01 : 0.99);
                    double r = quad == 4 ? 0.5 : (quad < 2 ? 0.01 : 0.99);
                    double ual = (pu + q) / 16.0;
                    double val = (pv + r) / 16.0;
                    // The probes sit 0.002 behind and 0.002 in front of the contact plane along
                    // the frame's normal sign.
                    double wn = contactN - frame.normalSign * 0.002;
                    double fn = contactN + frame.normalSign * 0.002;
                    if (!solid(world, frame, wn, ual, val) || solid(world, frame, fn, ual, val)) {
                        whole = false;
                        break;
                    }
                }
                if (whole) pixels.put(PuddleMask.key(pu, pv), 0x88);
            }
        }
        // No supported pixel gives an empty map. Otherwise the result is a single plane at the
        // contact depth.
        return pixels.isEmpty() ? Map.of()
                : Map.of(SurfaceRaster.Plane.at(frame, contactN), PuddleMask.of(pixels));

    }

    private static boolean solid(SurfaceRunoff.Space world, SurfaceFrame frame,
                                 double nLocal, double uLocal, double vLocal) {
        return world.solid(
                SurfaceRaster.componentFromAxes(frame, nLocal, uLocal, vLocal, 0),
                SurfaceRaster.componentFromAxes(frame, nLocal, uLocal, vLocal, 1),
                SurfaceRaster.componentFromAxes(frame, nLocal, uLocal, vLocal, 2));
    }

}
