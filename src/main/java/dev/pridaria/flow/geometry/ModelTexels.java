package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/** Source texel measurements. */
public final class ModelTexels {
    private ModelTexels() { }

    /** Local UV coordinate, or NaN when the source face has no finite interval. */
    public static float local(float coordinate, float min, float max) {
        // An empty or inverted interval, or a NaN bound, fails the comparison and gives NaN.
        return max > min ? (coordinate - min) / (max - min) : Float.NaN;
    }

    /** Source texels covered along one edge, clamped to 1..256 samples. */
    public static int edge(float u0, float v0, float u1, float v1,
            int textureWidth, int textureHeight) {
        // Axis spans add: 0.25 of 64 wide plus 0.5 of 32 high is 32 texels.
        return PortMath.clamp(Math.round(
            Math.abs(u1 - u0) * textureWidth + Math.abs(v1 - v0) * textureHeight),
            1, 256);
    }
}
