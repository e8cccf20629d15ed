/*
 * Computes outward-rounded ranges of the U and V values a quad can produce over the sampled
 * interior of its atlas tile. bounds checks the input, places sample positions 0.2 pixel inside
 * each tile edge, and calls axis once for U and once for V. axis evaluates the bilinear
 * interpolation through corner at four inner positions, keeps the smallest and largest result,
 * then widens both by a rounding-error bound. Every rounded step moves down for a lower bound and
 * up for an upper bound.
 */
package dev.pridaria.flow.geometry;

/** Conservative UV bounds of the pixel area a quad samples in its atlas tile. */
public final class ModelUvFootprint {
    private ModelUvFootprint() {
    }

    /**
     * Starts with {@code min(U,V), max(U,V)} over the sampled pixels' inner rim,
     * then widens each edge by a bound on the double rounding error of the
     * interpolation. Returns false for invalid input or a non-finite result.
     */
    public static boolean bounds(
        float u0,
        float v0,
        float u1,
        float v1,
        float u2,
        float v2,
        float u3,
        float v3,
        int width,
        int height,
        double[] out
    ) {
        if (width <= 0 || height <= 0
            || !Float.isFinite(u0)
            || !Float.isFinite(v0)
            || !Float.isFinite(u1)
            || !Float.isFinite(v1)
            || !Float.isFinite(u2)
            || !Float.isFinite(v2)
            || !Float.isFinite(u3)
            || !Float.isFinite(v3)) return false;

        // For width 16, s0 = 0.2/16 = 0.0125 and s1 = 15.8/16 = 0.9875; t0 and t1 do the same over
        // height.
        double s0 = 0.2D / width;
        double s1 = (width - 1 + 0.8D) / width;
        double t0 = 0.2D / height;
        double t1 = (height - 1 + 0.8D) / height;
        if (s0 < 0.0D || s1 > 1.0D || t0 < 0.0D || t1 > 1.0D) return false;
        // out needs at least four slots: U goes to out[0..1] and V to out[2..3]. When the early
        // checks fail, out is left untouched.
        axis(u0, u1, u2, u3, s0, s1, t0, t1, out, 0);
        axis(v0, v1, v2, v3, s0, s1, t0, t1, out, 2);
        // Huge coordinates can push the widened bounds to infinity, and this rejects that case;
        // out has already been written by this point.
        return Double.isFinite(out[0]) && Double.isFinite(out[1])
            && Double.isFinite(out[2]) && Double.isFinite(out[3]);
    }

    private static double up(double value) {
        return Math.nextUp(value);
    }

    private static double down(double value) {
        return Math.nextDown(value);
    }

    /**
     * Lower bound of value times a coefficient in [low, high]: a non-negative value is smallest
     * with low, a negative one with high.
     */
    private static double multiplyLow(double value, double low, double high) {
        return down(value * (value >= 0.0D ? low : high));
    }

    private static double multiplyHigh(double value, double low, double high) {
        return up(value * (value >= 0.0D ? high : low));
    }

    /**
     * Brackets ((1-s)a + sb)(1-t) + ((1-s)d + sc)t, rounding each coefficient and partial sum
     * outward. With corners 0, 1, 1, 0 this is just s.
     */
    private static void corner(double a, double b, double c, double d, double s, double t, double[] out, int offset) {
        double coeffALow = down(1.0D - s);
        if (coeffALow < 0.0D) coeffALow = 0.0D;
        double coeffAHigh = up(1.0D - s);
        if (coeffAHigh > 1.0D) coeffAHigh = 1.0D;
        double bLow = down(s * b);
        double bHigh = up(s * b);
        double leftLow = down(multiplyLow(a, coeffALow, coeffAHigh) + bLow);
        double leftHigh = up(multiplyHigh(a, coeffALow, coeffAHigh) + bHigh);
        double cLow = down(s * c);
        double cHigh = up(s * c);
        double rightLow = down(multiplyLow(d, coeffALow, coeffAHigh) + cLow);
        double rightHigh = up(multiplyHigh(d, coeffALow, coeffAHigh) + cHigh);
        double coeffBLow = down(1.0D - t);
        if (coeffBLow < 0.0D) coeffBLow = 0.0D;
        double coeffBHigh = up(1.0D - t);
        if (coeffBHigh > 1.0D) coeffBHigh = 1.0D;
        out[offset] = down(multiplyLow(leftLow, coeffBLow, coeffBHigh) + down(t * rightLow));
        out[offset + 1] = up(multiplyHigh(leftHigh, coeffBLow, coeffBHigh) + up(t * rightHigh));
    }

    private static void axis(
        double a, double b, double c, double d, double s0, double s1, double t0, double t1, double[] out, int offset
    ) {
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        // A bilinear function reaches its extremes at the corners of a rectangle, so the four (s,
        // t) pairs bound the whole inner area. out serves as scratch space here until it receives
        // the final bounds.
        for (int i = 0; i < 4; ++i) {
            corner(a, b, c, d, i % 2 == 0 ? s0 : s1, i < 2 ? t0 : t1, out, offset);
            low = Math.min(low, out[offset]);
            high = Math.max(high, out[offset + 1]);
        }
        // Rounding error bound of the two interpolation stages, derived from the
        // largest coordinate magnitude. All arithmetic that constructs the bound
        // rounds upward.
        double magnitude = Math.max(
            Math.max(Math.abs(a), Math.abs(b)),
            Math.max(Math.abs(c), Math.abs(d))
        );
        double ulp = Math.ulp(1.0D);
        double productMagnitude = up(magnitude * up(1.0D + ulp));
        double scale = Math.ulp(productMagnitude);
        double projectionErrorPrior = up(up(magnitude * ulp) + up(2.0D * scale));
        double projectionError = up(projectionErrorPrior + Math.ulp(up(magnitude + projectionErrorPrior)));
        double finalProductMagnitude = up(up(magnitude + projectionError) * up(1.0D + ulp));
        double quadErrorPrior = up(up(2.0D * projectionError) + up(up(magnitude + projectionError) * ulp));
        quadErrorPrior = up(quadErrorPrior + up(2.0D * Math.ulp(finalProductMagnitude)));
        double quadError = up(quadErrorPrior + Math.ulp(up(magnitude + quadErrorPrior)));
        out[offset] = down(low - quadError);
        out[offset + 1] = up(high + quadError);
    }
}
