/*
 * Decides from which side a decal quad may be seen, using the edges from corner 0 to corner 1 and
 * from corner 0 to corner 3 of a flat xyz array.
 */
package dev.pridaria.flow.geometry;

public final class DecalSide {
    private DecalSide() {
    }

    public static int of(Opacity opacity, double[] corners, double nx, double ny, double nz) {
        // 0 means both sides show.
        if (opacity == null || opacity.whole()) return 0;
        double ax = corners[3] - corners[0], ay = corners[4] - corners[1], az = corners[5] - corners[2];
        double bx = corners[9] - corners[0], by = corners[10] - corners[1], bz = corners[11] - corners[2];
        double outward = (ay * bz - az * by) * nx + (az * bx - ax * bz) * ny + (ax * by - ay * bx) * nz;
        // Otherwise the sign tells whether the quad's winding agrees with the given normal.
        return outward < 0 ? -1 : 1;
    }

    public static double facing(double[] corners, double eyeX, double eyeY, double eyeZ) {
        double ax = corners[3] - corners[0], ay = corners[4] - corners[1], az = corners[5] - corners[2];
        double bx = corners[9] - corners[0], by = corners[10] - corners[1], bz = corners[11] - corners[2];
        return (ay * bz - az * by) * (eyeX - corners[0])
                + (az * bx - ax * bz) * (eyeY - corners[1])
                + (ax * by - ay * bx) * (eyeZ - corners[2]);
    }

    public static boolean visible(int side, double facing) {
        // A side of 0 always passes, and an eye exactly on the plane, with facing 0, also passes.
        return side == 0 || facing * side >= 0;
    }
}
