package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/**
 * Answers whether a point of a face's UV rectangle ({@code 0..1} on both axes)
 * is drawn, and where blood may stain it.
 */
@FunctionalInterface
public interface Opacity {
    /**
     * An empty mask returns false, so a mask with no pixels never claims full coverage.
     */
    static boolean allOpaque(boolean[] pixels) {
        if (pixels.length == 0) return false;
        for (boolean pixel : pixels) {
            if (!pixel) return false;
        }
        return true;
    }

    static boolean allOpaque(byte[] alpha, int threshold) {
        if (alpha.length == 0) return false;
        for (byte a : alpha) {
            // Alpha bytes are read as unsigned 0..255 values. A threshold of 0 or less lets every
            // pixel pass.
            if ((a & 0xFF) < threshold) return false;
        }
        return true;
    }

    boolean opaque(double u, double v);

    /** Whether the element may be stained at all; defaults to true. */
    default boolean stainable() {
        return true;
    }

    /** True only where this point itself may be stained. */
    default boolean stainable(double s, double t) {
        return stainable();
    }

    /** Whether both sides of this drawn element are visible. */
    default boolean twoSided() {
        return false;
    }

    /**
     * Drawn everywhere and whole, but never stainable.
     */
    Opacity NON_STAINABLE = new Opacity() {
        @Override
        public boolean opaque(double s, double t) {
            return true;
        }

        @Override
        public boolean whole() {
            return true;
        }

        @Override
        public boolean stainable() {
            return false;
        }
    };

    /** Preserve finite drawn-pixel geometry while adding an element-wide gate. */
    static Opacity withEligibility(Opacity physical, boolean stainable) {
        return withEligibility(physical, stainable, null);
    }

    /**
     * Preserve the physical opacity while gating staining by an element-wide
     * flag and an optional per-point pigment mask.
     */
    static Opacity withEligibility(Opacity physical, boolean stainable, Opacity pigment) {
        // Returns physical unchanged when the gate adds nothing: either staining is allowed with
        // no pigment mask, or physical already refuses staining. In the first case a null physical
        // returns null.
        if ((stainable && pigment == null)
                || (physical != null && !physical.stainable())) {
            return physical;
        }
        // With nothing physical and nothing stainable, the shared constant serves.
        if (physical == null && !stainable && pigment == null) return NON_STAINABLE;
        return new Opacity() {
            @Override
            public boolean opaque(double s, double t) {
                // A null physical counts as drawn everywhere. Its size is 0, which means unknown.
                return physical == null || physical.opaque(s, t);
            }

            @Override
            public int across() {
                return physical == null ? 0 : physical.across();
            }

            @Override
            public int down() {
                return physical == null ? 0 : physical.down();
            }

            @Override
            public boolean whole() {
                return physical == null || physical.whole();
            }

            @Override
            public boolean stainable() {
                return stainable;
            }

            @Override
            public boolean stainable(double s, double t) {
                // The point is stainable only when all three gates pass: the element flag, the
                // physical per-point answer, and the pigment mask.
                return stainable
                        && (physical == null || physical.stainable(s, t))
                        && (pigment == null || pigment.opaque(s, t));
            }

            @Override
            public boolean twoSided() {
                return physical != null && physical.twoSided();
            }
        };
    }

    /** Atlas texel dimensions of the face's own UV rectangle; zero is unknown. */
    default int across() {
        return 0;
    }

    /** See {@link #across}. */
    default int down() {
        return 0;
    }

    /** Every point of the rectangle is drawn. False is always safe. */
    default boolean whole() {
        return false;
    }

    /** The same answers, with the rectangle the drawn element actually covers. */
    static Opacity of(Opacity drawn, int across, int down) {
        // whole() is not forwarded here, so it falls back to false.
        return new Opacity() {
            @Override
            public boolean opaque(double u, double v) {
                return drawn.opaque(u, v);
            }

            @Override
            public int across() {
                return across;
            }

            @Override
            public int down() {
                return down;
            }

            @Override
            public boolean stainable() {
                return drawn.stainable();
            }

            @Override
            public boolean stainable(double s, double t) {
                return drawn.stainable(s, t);
            }

            @Override
            public boolean twoSided() {
                return drawn.twoSided();
            }
        };
    }

    /** A rectangle of known size whose drawn set is the whole face. */
    static Opacity whole(int across, int down) {
        return new Opacity() {
            @Override
            public boolean opaque(double u, double v) {
                return true;
            }

            @Override
            public int across() {
                return across;
            }

            @Override
            public int down() {
                return down;
            }

            @Override
            public boolean whole() {
                return true;
            }
        };
    }

    /** A fully drawn pane of known size that is visible from both sides. */
    static Opacity pane(int across, int down) {
        return new Opacity() {
            @Override
            public boolean opaque(double u, double v) {
                return true;
            }

            @Override
            public int across() {
                return across;
            }

            @Override
            public int down() {
                return down;
            }

            @Override
            public boolean whole() {
                return true;
            }

            @Override
            public boolean twoSided() {
                return true;
            }
        };
    }

    /** The rectangle's crossing in pixels of a texture of the given size. */
    static int pixels(double du, double dv, int width, int height) {
        // Length of the UV delta measured in texture pixels. For du=0.5, dv=0 and width 16 the
        // result is 8.
        return (int) Math.round(Math.hypot(du * width, dv * height));
    }

    /**
     * Projects a point onto the face's two edge vectors from the first corner;
     * null when the edges are degenerate.
     */
    static double[] measure(double[] corners, double x, double y, double z) {
        // corners holds xyz triples. Edge a runs from corner 0 to corner 1 ([3..5]) and edge b
        // from corner 0 to corner 3 ([9..11]). The 2x2 Gram system is solved so that edges which
        // are not orthogonal still give correct s and t.
        double aCoordX = corners[3] - corners[0];
        double aCoordY = corners[4] - corners[1];
        double aCoordZ = corners[5] - corners[2];
        double bCoordX = corners[9] - corners[0];
        double bCoordY = corners[10] - corners[1];
        double bCoordZ = corners[11] - corners[2];
        double aa = aCoordX * aCoordX + aCoordY * aCoordY + aCoordZ * aCoordZ;
        double ab = aCoordX * bCoordX + aCoordY * bCoordY + aCoordZ * bCoordZ;
        double bb = bCoordX * bCoordX + bCoordY * bCoordY + bCoordZ * bCoordZ;
        double det = aa * bb - ab * ab;
        // The threshold is absolute, so very small faces also return null.
        if (Math.abs(det) < 1.0E-18) return null;
        double pa = x - corners[0];
        double pb = y - corners[1];
        double pc = z - corners[2];
        double da = pa * aCoordX + pb * aCoordY + pc * aCoordZ;
        double db = pa * bCoordX + pb * bCoordY + pc * bCoordZ;
        return new double[] {(bb * da - ab * db) / det, (aa * db - ab * da) / det};
    }

    /** Whether the point, mapped back onto the face, lies on a drawn pixel. */
    static boolean drawnAt(
        Opacity opacity, double[] corners, double x, double y, double z
    ) {
        if (opacity == null || opacity.whole()) return true;
        double[] st = measure(corners, x, y, z);
        // A face that cannot be measured counts as drawn. Points slightly off the face are clamped
        // onto its edge.
        return st == null || opacity.opaque(
                PortMath.clamp(st[0], 0.0D, 1.0D),
                PortMath.clamp(st[1], 0.0D, 1.0D));
    }

    static boolean pigmentAt(
        Opacity opacity, double[] corners, double x, double y, double z
    ) {
        // A null opacity counts as stainable. Non-stainable elements skip the projection.
        if (opacity == null) return true;
        if (!opacity.stainable()) return false;
        double[] st = measure(corners, x, y, z);
        return st == null || opacity.stainable(
                PortMath.clamp(st[0], 0.0D, 1.0D),
                PortMath.clamp(st[1], 0.0D, 1.0D));
    }
}
