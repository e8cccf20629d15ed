package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/**
 * Moves one placed blood cell downhill along the steeper axis of its quad.
 * Travel is bounded by connected visible source texels and by an absolute
 * physical distance.
 */
public final class PlacedBloodFlow {
    /** Displacement as a fraction of the cell's texture. */
    public record Offset(double u, double v) {
        @Override
        public boolean equals(Object other) {
            // Compares bits the way Double.equals does, so 0.0 and -0.0 differ and NaN equals NaN.
            return other instanceof Offset that && (Double.doubleToLongBits(u) == Double.doubleToLongBits(that.u)
                    && Double.doubleToLongBits(v) == Double.doubleToLongBits(that.v));
        }

        @Override
        public int hashCode() {
            return (int) (Double.doubleToLongBits(u) ^ Double.doubleToLongBits(u) >>> 32) * 31
                    + (int) (Double.doubleToLongBits(v) ^ Double.doubleToLongBits(v) >>> 32);
        }
    }

    @FunctionalInterface
    public interface Surface {
        /** True only when this source texel has a known visible stain. */
        boolean visible(int u, int v);
    }

    private static final Offset STILL = new Offset(0.0D, 0.0D);
    private static final double MAX_DISTANCE = 0.1875D;

    private PlacedBloodFlow() {}

    /** Offset of the cell after {@code progress} (clamped to {@code 0..1}) of its flow. */
    public static Offset offset(float[] quad, ModelBloodPattern.Cell cell, double progress, Surface surface) {
        if (!Double.isFinite(progress) || progress <= 0.0D) return STILL;
        double uCoordX = quad[3] - quad[0];
        double uCoordY = quad[4] - quad[1];
        double uCoordZ = quad[5] - quad[2];
        double vCoordX = quad[9] - quad[0];
        double vCoordY = quad[10] - quad[1];
        double vCoordZ = quad[11] - quad[2];
        double ul = Math.sqrt(uCoordX * uCoordX + uCoordY * uCoordY + uCoordZ * uCoordZ);
        double vl = Math.sqrt(vCoordX * vCoordX + vCoordY * vCoordY + vCoordZ * vCoordZ);
        // Slope is |dy| over the edge length, the sine of the edge's tilt. Degenerate edges get 0.
        double us = ul > 1.0E-7D ? Math.abs(uCoordY) / ul : 0.0D;
        double vs = vl > 1.0E-7D ? Math.abs(vCoordY) / vl : 0.0D;
        // On a tie the flow runs along V.
        boolean alongU = us > vs;
        double slope = alongU ? us : vs;
        if (!Double.isFinite(slope) || slope < 0.00001D) return STILL;
        // An edge that rises in Y sends the flow toward lower texel indices, which is downhill.
        int direction = (alongU ? uCoordY : vCoordY) > 0.0D ? -1 : 1;
        int size = alongU ? cell.width() : cell.height();
        double texelLength = (alongU ? ul : vl) / size;
        // Gives each cell its own cap of 1 to 3 texels, fixed by its coordinates. For u=1, v=0,
        // face=0 it is 1 + 31 mod 3 = 2.
        int maxTexels = 1 + Math.floorMod(cell.u() * 31 + cell.v() * 17 + cell.face() * 13, 3);
        // Distance in texels, capped at 0.1875 world units. An edge of length 1 with 16 texels
        // allows 3 texels, and the result is then scaled by slope.
        double distance = Math.min(maxTexels, MAX_DISTANCE / texelLength) * slope;
        int free = 0;
        // Counts contiguous visible texels ahead and stops at the texture edge or at the first
        // invisible texel.
        for (int step = 1; step <= Math.ceil(distance); ++step) {
            int u = cell.u() + (alongU ? direction * step : 0);
            int v = cell.v() + (alongU ? 0 : direction * step);
            if (u < 0 || v < 0 || u >= cell.width() || v >= cell.height() || !surface.visible(u, v)) break;
            free = step;
        }
        // Texels are converted to a fraction of the texture. For distance 1.5, free 3, progress
        // 0.5 and size 16 the delta is 0.75/16.
        double delta = direction * Math.min(distance, free) * PortMath.clamp(progress, 0.0D, 1.0D) / size;
        return alongU ? new Offset(delta, 0.0D) : new Offset(0.0D, delta);
    }
}
