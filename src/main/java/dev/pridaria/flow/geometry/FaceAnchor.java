/*
 * Converts points to and from coordinates relative to a quad face given as four corners in twelve
 * doubles. frame builds a 12-element frame: corner 0 as origin, edge a to corner 1 (corner 2 if
 * degenerate), edge b to corner 3 (corner 2 if the cross product vanishes), and the unit normal. A
 * null or false result means the face is degenerate. measure turns points into s, t along a and b
 * plus height h along the normal, and place or placeOn rebuild them on the same or another face.
 * same compares two faces by edge lengths and angle.
 */
package dev.pridaria.flow.geometry;

public final class FaceAnchor
{
    private static final double EPSILON = 1.0E-9D;

    private FaceAnchor()
    {
    }

    /**
     * Solves the 2x2 normal equations with Gram entries aa, ab and bb, so the in-plane part of
     * each point equals s*a + t*b even when a and b are not perpendicular. det is the squared
     * length of a cross b, which frame keeps nonzero. Example: a (2,0,0), b (0,4,0) and point
     * (1,2,3) give s 0.5, t 0.5, h 3.
     */
    public static double[] measure(double[] face, double[] points)
    {
        double[] frame = frame(face);
        if (frame == null)
        {
            return null;
        }

        double ax = frame[3];
        double ay = frame[4];
        double az = frame[5];
        double bx = frame[6];
        double by = frame[7];
        double bz = frame[8];
        double aa = ax * ax + ay * ay + az * az;
        double ab = ax * bx + ay * by + az * bz;
        double bb = bx * bx + by * by + bz * bz;
        double det = aa * bb - ab * ab;
        // Points are read as x, y, z triples; trailing values that do not make a full triple stay
        // 0.
        double[] measured = new double[points.length];
        for (int i = 0; i + 2 < points.length; i += 3)
        {
            double dx = points[i] - frame[0];
            double dy = points[i + 1] - frame[1];
            double dz = points[i + 2] - frame[2];
            double da = dx * ax + dy * ay + dz * az;
            double db = dx * bx + dy * by + dz * bz;
            measured[i] = (bb * da - ab * db) / det;
            measured[i + 1] = (aa * db - ab * da) / det;
            measured[i + 2] = dx * frame[9] + dy * frame[10] + dz * frame[11];
        }
        return measured;
    }

    /**
     * Inverse of measure, computing origin + s*a + t*b + h*normal, so measuring and placing on the
     * same face returns the points up to rounding.
     */
    public static double[] place(double[] face, double[] measured)
    {
        double[] frame = frame(face);
        if (frame == null)
        {
            return null;
        }

        double[] points = new double[measured.length];
        for (int i = 0; i + 2 < measured.length; i += 3)
        {
            double s = measured[i];
            double t = measured[i + 1];
            double h = measured[i + 2];
            for (int axis = 0; axis < 3; axis++)
            {
                points[i + axis] = frame[axis]
                    + s * frame[3 + axis]
                    + t * frame[6 + axis]
                    + h * frame[9 + axis];
            }
        }
        return points;
    }

    public static double[] frameOf(double[] corners)
    {
        return frame(corners);
    }

    /**
     * Same construction as frame, written into a caller array of at least twelve entries; on a
     * degenerate face it returns false and leaves frame unchanged.
     */
    public static boolean frameOf(double[] corners, double[] frame)
    {
        double abx = corners[3] - corners[0];
        double aby = corners[4] - corners[1];
        double abz = corners[5] - corners[2];
        if (Math.sqrt(abx * abx + aby * aby + abz * abz) < EPSILON)
        {
            abx = corners[6] - corners[0];
            aby = corners[7] - corners[1];
            abz = corners[8] - corners[2];
        }

        double acx = corners[9] - corners[0];
        double acy = corners[10] - corners[1];
        double acz = corners[11] - corners[2];
        double nx = aby * acz - abz * acy;
        double ny = abz * acx - abx * acz;
        double nz = abx * acy - aby * acx;
        if (Math.sqrt(nx * nx + ny * ny + nz * nz) < EPSILON)
        {
            acx = corners[6] - corners[0];
            acy = corners[7] - corners[1];
            acz = corners[8] - corners[2];
            nx = aby * acz - abz * acy;
            ny = abz * acx - abx * acz;
            nz = abx * acy - aby * acx;
        }

        double normal = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (normal < EPSILON)
        {
            return false;
        }
        frame[0] = corners[0];
        frame[1] = corners[1];
        frame[2] = corners[2];
        frame[3] = abx;
        frame[4] = aby;
        frame[5] = abz;
        frame[6] = acx;
        frame[7] = acy;
        frame[8] = acz;
        frame[9] = nx / normal;
        frame[10] = ny / normal;
        frame[11] = nz / normal;
        return true;
    }

    /**
     * Like place, but takes a ready frame, adds a translation and allocates the output.
     */
    public static double[] placeOn(double[] frame, double[] measured, double dx, double dy, double dz)
    {
        return placeOn(frame, measured, dx, dy, dz, new double[measured.length]);
    }

    /**
     * Writes into points, which must hold at least measured.length entries, and returns it so one
     * buffer can be reused.
     */
    public static double[] placeOn(
        double[] frame,
        double[] measured,
        double dx,
        double dy,
        double dz,
        double[] points
    )
    {
        for (int i = 0; i + 2 < measured.length; i += 3)
        {
            double s = measured[i];
            double t = measured[i + 1];
            double h = measured[i + 2];
            points[i] = frame[0] + s * frame[3] + t * frame[6] + h * frame[9] + dx;
            points[i + 1] = frame[1] + s * frame[4] + t * frame[7] + h * frame[10] + dy;
            points[i + 2] = frame[2] + s * frame[5] + t * frame[8] + h * frame[11] + dz;
        }
        return points;
    }

    /**
     * Compares shape only: both edge lengths must be close and the edge-angle cosines must differ
     * by under 0.05. Position and orientation are ignored, and a degenerate face gives false.
     */
    public static boolean same(double[] first, double[] second)
    {
        double[] a = frame(first);
        double[] b = frame(second);
        if (a == null || b == null)
        {
            return false;
        }

        double la = length(a, 3);
        double lb = length(a, 6);
        double ma = length(b, 3);
        double mb = length(b, 6);
        double cosA = dot(a, 3, 6) / (la * lb);
        double cosB = dot(b, 3, 6) / (ma * mb);
        return close(la, ma) && close(lb, mb) && Math.abs(cosA - cosB) < 0.05D;
    }

    /**
     * Allows 5% relative difference plus 1/256 absolute; 1.0 and 1.04 pass since 0.04 <= 0.052 +
     * 0.0039.
     */
    private static boolean close(double first, double second)
    {
        return Math.abs(first - second) <= 0.05D * Math.max(first, second) + 1.0D / 256.0D;
    }

    /**
     * Uses corner 2 for a when corner 1 coincides with corner 0, and for b when the corner 3 edge
     * is parallel to a; returns null when the normal is still shorter than EPSILON.
     */
    static double[] frame(double[] corners)
    {
        double[] a = edge(corners, 1);
        if (norm(a) < EPSILON)
        {
            a = edge(corners, 2);
        }

        double[] b = edge(corners, 3);
        double[] n = cross(a, b);
        if (norm(n) < EPSILON)
        {
            b = edge(corners, 2);
            n = cross(a, b);
        }

        double length = norm(n);
        if (length < EPSILON)
        {
            return null;
        }

        return new double[] {
            corners[0], corners[1], corners[2],
            a[0], a[1], a[2],
            b[0], b[1], b[2],
            n[0] / length, n[1] / length, n[2] / length
        };
    }

    /**
     * Vector from corner 0 to the corner at the given index.
     */
    private static double[] edge(double[] corners, int corner)
    {
        return new double[] {
            corners[corner * 3] - corners[0],
            corners[corner * 3 + 1] - corners[1],
            corners[corner * 3 + 2] - corners[2]
        };
    }

    private static double[] cross(double[] a, double[] b)
    {
        return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    private static double norm(double[] v)
    {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static double length(double[] frame, int at)
    {
        return Math.sqrt(frame[at] * frame[at] + frame[at + 1] * frame[at + 1] + frame[at + 2] * frame[at + 2]);
    }

    private static double dot(double[] frame, int a, int b)
    {
        return frame[a] * frame[b] + frame[a + 1] * frame[b + 1] + frame[a + 2] * frame[b + 2];
    }
}
