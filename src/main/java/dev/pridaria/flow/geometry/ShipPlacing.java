package dev.pridaria.flow.geometry;

/**
 * Affine map from a ship's local coordinates into world space, built from the world positions of an
 * anchor and of the anchor moved one unit along each local axis.
 */
public final class ShipPlacing {

    private final double ax, ay, az;
    private final double wx, wy, wz;
    private final double xx, xy, xz, yx, yy, yz, zx, zy, zz;

    /**
     * Only the first three elements of each array are read, and the arrays are not kept.
     */
    private ShipPlacing(double ax, double ay, double az, double[] at, double[] ex, double[] ey, double[] ez) {
        this.ax = ax; this.ay = ay; this.az = az;
        this.wx = at[0]; this.wy = at[1]; this.wz = at[2];
        // Basis vectors are offsets from the anchor's world position, so they carry rotation and
        // scale but no translation.
        this.xx = ex[0] - wx; this.xy = ex[1] - wy; this.xz = ex[2] - wz;
        this.yx = ey[0] - wx; this.yy = ey[1] - wy; this.yz = ey[2] - wz;
        this.zx = ez[0] - wx; this.zy = ez[1] - wy; this.zz = ez[2] - wz;
    }

    /**
     * Builds the placing for local anchor {@code (ax, ay, az)}; {@code at} is its world position and
     * {@code ex}, {@code ey}, {@code ez} are the world positions one local unit along +X, +Y and +Z.
     */
    public static ShipPlacing of(double ax, double ay, double az, double[] at, double[] ex, double[] ey, double[] ez) {
        return new ShipPlacing(ax, ay, az, at, ex, ey, ez);
    }

    /** Maps one local point into world space, writing three values starting at {@code at}. */
    public void toWorld(double x, double y, double z, double[] out, int at) {
        // Working relative to the anchor makes the anchor map exactly onto at.
        double rx = x - ax, ry = y - ay, rz = z - az;
        out[at] = wx + xx * rx + yx * ry + zx * rz;
        out[at + 1] = wy + xy * rx + yy * ry + zy * rz;
        out[at + 2] = wz + xz * rx + yz * ry + zz * rz;
    }

    /** Maps flat local {@code x,y,z} triples into world space, reusing {@code out} when it is large enough. */
    public double[] toWorld(double[] points, double[] out) {
        // Only complete triples are mapped, so trailing values in out keep whatever they held.
        // Passing points as out maps in place, since each triple is read before it is written.
        if (out == null || out.length < points.length) out = new double[points.length];
        for (int i = 0; i + 2 < points.length; i += 3)
            toWorld(points[i], points[i + 1], points[i + 2], out, i);
        return out;
    }

    /**
     * World-space cube around the mapped centre of a local box, with half the box diagonal scaled by
     * the longest basis axis as its half size.
     */
    public double[] bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double[] out) {
        // out is replaced only when it holds fewer than six values.
        if (out == null || out.length < 6) out = new double[6];
        toWorld((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5, out, 0);
        // A 2 by 2 by 1 box has a diagonal of 3. With unit-length axes its half size is 1.5, and
        // longer axes scale it up.
        double radius = Math.sqrt(sq(maxX - minX) + sq(maxY - minY) + sq(maxZ - minZ)) * 0.5 * scale();
        double cx = out[0], cy = out[1], cz = out[2];
        out[0] = cx - radius; out[1] = cy - radius; out[2] = cz - radius;
        out[3] = cx + radius; out[4] = cy + radius; out[5] = cz + radius;
        return out;
    }

    /** Length of the longest basis axis. */
    private double scale() {
        return Math.sqrt(Math.max(sq(xx) + sq(xy) + sq(xz),
                Math.max(sq(yx) + sq(yy) + sq(yz), sq(zx) + sq(zy) + sq(zz))));
    }

    private static double sq(double v) { return v * v; }
}
