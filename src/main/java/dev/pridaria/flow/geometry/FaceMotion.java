package dev.pridaria.flow.geometry;

/**
 * The motion that carries one face pose to another: a turn of angle about the unit axis (ux, uy, uz)
 * through the point (px, py, pz), plus a slide along that axis. (tx, ty, tz) is the translation left
 * after turning about the origin, used on its own when the turn is too small to count.
 */
public record FaceMotion(
        double ux, double uy, double uz,
        double angle,
        double px, double py, double pz,
        double slide,
        double tx, double ty, double tz) {

    /** Turns smaller than this, in radians, are treated as pure translation. */
    static final double STILL = 1.0e-7;

    /**
     * The motion carrying the face pose a onto the face pose b, or null when either has no frame.
     */
    public static FaceMotion between(final double[] a, final double[] b) {
        final double[] ba = basis(a);
        final double[] bb = basis(b);
        if (ba == null || bb == null) {
            return null;
        }
        // R carries a's frame onto b's.
        final double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double s = 0;
                for (int k = 0; k < 3; k++) {
                    s += bb[i * 3 + k] * ba[j * 3 + k]; // R = Bb * Ba^T because the bases are orthonormal
                }
                r[i * 3 + j] = s;
            }
        }
        // What is left of the first corner's move once R has turned it about the origin.
        final double tx = b[0] - (r[0] * a[0] + r[1] * a[1] + r[2] * a[2]);
        final double ty = b[1] - (r[3] * a[0] + r[4] * a[1] + r[5] * a[2]);
        final double tz = b[2] - (r[6] * a[0] + r[7] * a[1] + r[8] * a[2]);
        // The trace of a rotation is 1 + 2 cos(angle), and the clamp keeps rounding from taking
        // the cosine outside -1 .. 1. The identity has trace 3, which gives cos 1.
        final double cos = Math.max(-1.0, Math.min(1.0, (r[0] + r[4] + r[8] - 1.0) / 2.0));
        double ux = r[7] - r[5]; // the skew part of R holds sin(angle) * axis
        double uy = r[2] - r[6];
        double uz = r[3] - r[1];
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // len is 2 sin(angle) and is never negative, so angle falls in 0 .. π.
        final double angle = Math.atan2(len / 2.0, cos);
        // Below STILL the axis is an arbitrary z, and only the first corner's plain displacement
        // is kept.
        if (angle < STILL) {
            return new FaceMotion(0, 0, 1, 0, 0, 0, 0, 0, b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        }
        if (len < 1.0e-12) { // a half turn: the skew part is gone and the axis is a column of 1 + R
            // At a half turn R = 2uu^T - I, so column d of I + R is 2 u_d u. The column with the
            // largest diagonal has the largest u_d and loses the least to rounding.
            final int d = r[0] >= r[4] && r[0] >= r[8] ? 0 : r[4] >= r[8] ? 1 : 2;
            ux = r[d] + (d == 0 ? 1 : 0);
            uy = r[3 + d] + (d == 1 ? 1 : 0);
            uz = r[6 + d] + (d == 2 ? 1 : 0);
            len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        }
        ux /= len;
        uy /= len;
        uz /= len;
        double px;
        double py;
        double pz;
        // Split the translation into a slide along the axis and the rest, which fixes the point
        // on the axis the turn goes about.
        final double slide = tx * ux + ty * uy + tz * uz;
        // q is the part of the translation across the axis.
        final double qx = tx - slide * ux;
        final double qy = ty - slide * uy;
        final double qz = tz - slide * uz;
        // Here angle is at least STILL and at most π, so tan(angle / 2) is positive and cot is
        // finite, reaching zero at a half turn. p solves q = (I - R) p with p across the axis: p =
        // (q + cot(angle / 2) u × q) / 2.
        final double cot = 1.0 / Math.tan(angle / 2.0);
        px = (qx + cot * (uy * qz - uz * qy)) / 2.0;
        py = (qy + cot * (uz * qx - ux * qz)) / 2.0;
        pz = (qz + cot * (ux * qy - uy * qx)) / 2.0;
        return new FaceMotion(ux, uy, uz, angle, px, py, pz, slide, tx, ty, tz);
    }

    /** The corners carried a fraction of the way: zero is the origin state, one the destination. */
    public double[] carry(final double[] corners, final double fraction) {
        final double a = angle * fraction;
        return carry(corners, fraction, Math.cos(a), Math.sin(a), new double[corners.length]);
    }

    /**
     * carry() with the cosine and sine of angle * fraction and the output array handed in, so a
     * caller carrying several corner sets by the same fraction computes them once and reuses a
     * buffer.
     */
    public double[] carry(final double[] corners, final double fraction,
            final double cos, final double sin, final double[] out) {
        // Small turns ignore cos and sin and move every corner by fraction of the translation.
        if (angle < STILL) {
            for (int i = 0; i + 2 < corners.length; i += 3) {
                out[i] = corners[i] + tx * fraction;
                out[i + 1] = corners[i + 1] + ty * fraction;
                out[i + 2] = corners[i + 2] + tz * fraction;
            }
            return out;
        }
        // The slide grows with fraction in step with the turn, so the path is a screw about the
        // axis.
        final double sx = ux * slide * fraction;
        final double sy = uy * slide * fraction;
        final double sz = uz * slide * fraction;
        // Each corner is read in full before it is written, so out may be corners itself. out must
        // be at least corners.length long.
        for (int i = 0; i + 2 < corners.length; i += 3) {
            final double rx = corners[i] - px;
            final double ry = corners[i + 1] - py;
            final double rz = corners[i + 2] - pz;
            final double along = ux * rx + uy * ry + uz * rz;
            final double cx = uy * rz - uz * ry;
            final double cy = uz * rx - ux * rz;
            final double cz = ux * ry - uy * rx;
            // This is Rodrigues' rotation about p, followed by the slide. Fraction 0 gives cos 1
            // and sin 0, so the corners come back unchanged.
            out[i] = px + rx * cos + cx * sin + ux * along * (1 - cos) + sx;
            out[i + 1] = py + ry * cos + cy * sin + uy * along * (1 - cos) + sy;
            out[i + 2] = pz + rz * cos + cz * sin + uz * along * (1 - cos) + sz;
        }
        return out;
    }

    /**
     * The direction turned a fraction of the way, with no slide or translation: a direction has no
     * position to move.
     */
    public double[] turn(final double x, final double y, final double z, final double fraction) {
        if (angle < STILL) {
            return new double[] {x, y, z};
        }
        final double a = angle * fraction;
        final double cos = Math.cos(a);
        final double sin = Math.sin(a);
        final double along = ux * x + uy * y + uz * z;
        return new double[] {
                x * cos + (uy * z - uz * y) * sin + ux * along * (1 - cos),
                y * cos + (uz * x - ux * z) * sin + uy * along * (1 - cos),
                z * cos + (ux * y - uy * x) * sin + uz * along * (1 - cos)
        };
    }

    /** The greatest distance between matching corners of two corner sets. */
    public static double apart(final double[] a, final double[] b) {
        double far = 0;
        // Only whole triples present in both arrays count, and two empty sets are 0 apart.
        for (int i = 0; i + 2 < a.length && i + 2 < b.length; i += 3) {
            final double x = a[i] - b[i];
            final double y = a[i + 1] - b[i + 1];
            final double z = a[i + 2] - b[i + 2];
            // Squared distances are compared, and one root is taken at the end.
            far = Math.max(far, x * x + y * y + z * z);
        }
        return Math.sqrt(far);
    }

    /**
     * The face's tangent, bitangent and normal as the columns of a 3x3 matrix, or null when the
     * face has no frame or its tangent is degenerate.
     */
    static double[] basis(final double[] c) {
        final double[] f = FaceAnchor.frame(c);
        if (f == null) {
            return null;
        }
        // Normalize the tangent and complete the frame with normal x tangent.
        double tx = f[3];
        // The tangent sits at f[3..5] and the normal at f[9..11] of the frame.
        double ty = f[4];
        double tz = f[5];
        final double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1.0e-12) {
            return null;
        }
        tx /= tl;
        ty /= tl;
        tz /= tl;
        // The normal is used as given. R in between() is a rotation only when the normal is unit
        // length and perpendicular to the tangent.
        final double nx = f[9];
        final double ny = f[10];
        final double nz = f[11];
        final double bx = ny * tz - nz * ty;
        final double by = nz * tx - nx * tz;
        final double bz = nx * ty - ny * tx;
        // The matrix is stored row by row, so c[i * 3 + k] is component i of column k: tangent,
        // bitangent, normal.
        return new double[] {tx, bx, nx, ty, by, ny, tz, bz, nz};
    }

    @Override
    public boolean equals(final Object other) {
        // This is a bitwise comparison, so NaN equals NaN and 0.0 differs from -0.0. hashCode
        // folds the same bits, so equal motions hash alike.
        return other instanceof FaceMotion m
                && Double.doubleToLongBits(ux) == Double.doubleToLongBits(m.ux)
                && Double.doubleToLongBits(uy) == Double.doubleToLongBits(m.uy)
                && Double.doubleToLongBits(uz) == Double.doubleToLongBits(m.uz)
                && Double.doubleToLongBits(angle) == Double.doubleToLongBits(m.angle)
                && Double.doubleToLongBits(px) == Double.doubleToLongBits(m.px)
                && Double.doubleToLongBits(py) == Double.doubleToLongBits(m.py)
                && Double.doubleToLongBits(pz) == Double.doubleToLongBits(m.pz)
                && Double.doubleToLongBits(slide) == Double.doubleToLongBits(m.slide)
                && Double.doubleToLongBits(tx) == Double.doubleToLongBits(m.tx)
                && Double.doubleToLongBits(ty) == Double.doubleToLongBits(m.ty)
                && Double.doubleToLongBits(tz) == Double.doubleToLongBits(m.tz);
    }

    @Override
    public int hashCode() {
        int h = (int) (Double.doubleToLongBits(ux) ^ (Double.doubleToLongBits(ux) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(uy) ^ (Double.doubleToLongBits(uy) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(uz) ^ (Double.doubleToLongBits(uz) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(angle) ^ (Double.doubleToLongBits(angle) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(px) ^ (Double.doubleToLongBits(px) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(py) ^ (Double.doubleToLongBits(py) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(pz) ^ (Double.doubleToLongBits(pz) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(slide) ^ (Double.doubleToLongBits(slide) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(tx) ^ (Double.doubleToLongBits(tx) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(ty) ^ (Double.doubleToLongBits(ty) >>> 32));
        h = 31 * h + (int) (Double.doubleToLongBits(tz) ^ (Double.doubleToLongBits(tz) >>> 32));
        return h;
    }
}
