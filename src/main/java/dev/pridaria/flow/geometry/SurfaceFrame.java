package dev.pridaria.flow.geometry;

/** Axis roles for one horizontal plane or vertical face. The cyclic order u,v gives +u × +v = +normal axis. */
public enum SurfaceFrame {
    /**
     * Depth example for NORTH: center 5 and surface 6 give (5-6)*-1 = 1.
     */
    DOWN(1, -1), UP(1, 1), NORTH(2, -1), SOUTH(2, 1), WEST(0, -1), EAST(0, 1);
    public final int normalAxis, uAxis, vAxis, normalSign;
    /**
     * The u and v axes follow the normal axis cyclically. For example, normal 1 gives u = 2 and v
     * = 0.
     */
    SurfaceFrame(int axis, int sign) { normalAxis = axis; uAxis = (axis + 1) % 3; vAxis = (axis + 2) % 3; normalSign = sign; }
    /** Signed distance from the surface to the center, measured against the face's normal sign. */
    public double depth(double center, double surface) { return (center - surface) * normalSign; }
    /** Inverse of depth. */
    public double surface(double center, double depth) { return center - depth * normalSign; }
}
