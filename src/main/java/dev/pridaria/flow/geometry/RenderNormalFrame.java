/*
 * Builds a 3x3 correction that turns a normal already mapped by the actual normal matrix into the
 * normal the position matrix's own inverse-transpose would give, then renormalizes it. The factory
 * returns null when either matrix is near singular. The constructor flags whether the correction
 * does more than a positive uniform scale, since such a scale only changes length and normal()
 * removes that.
 */
package dev.pridaria.flow.geometry;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Maps normals from the actual normal matrix onto the normal frame implied by a position matrix. */
public final class RenderNormalFrame {
    /**
     * Inverse-transpose of the position's upper 3x3 times the inverse of the actual normal matrix.
     */
    private final Matrix3f correction;
    private final boolean changesDirection;

    private RenderNormalFrame(Matrix3f correction) {
        this.correction = correction;
        float scale = (correction.m00() + correction.m11() + correction.m22()) / 3f;
        float tolerance = Math.abs(scale) * 1.0e-5f;
        // False only for a finite positive mean diagonal with every entry within a relative 1e-5
        // of that mean and every off-diagonal near zero; diag(2,2,2) gives false, while
        // diag(-1,-1,-1) or any shear gives true.
        changesDirection = !(scale > 0) || !Float.isFinite(scale)
                || Math.abs(correction.m00() - scale) > tolerance
                || Math.abs(correction.m11() - scale) > tolerance
                || Math.abs(correction.m22() - scale) > tolerance
                || Math.abs(correction.m01()) > tolerance
                || Math.abs(correction.m02()) > tolerance
                || Math.abs(correction.m10()) > tolerance
                || Math.abs(correction.m12()) > tolerance
                || Math.abs(correction.m20()) > tolerance
                || Math.abs(correction.m21()) > tolerance;
    }

    public static RenderNormalFrame of(Matrix4fc position, Matrix3fc actualNormal) {
        Matrix3f linear = new Matrix3f(position);
        float positionDeterminant = linear.determinant();
        float normalDeterminant = actualNormal.determinant();
        // A determinant under 1e-12, or one that is NaN or infinite, would make inversion
        // meaningless, so callers must handle a null frame.
        if (!Float.isFinite(positionDeterminant) || Math.abs(positionDeterminant) < 1.0e-12f
                || !Float.isFinite(normalDeterminant) || Math.abs(normalDeterminant) < 1.0e-12f) {
            return null;
        }
        // invert and transpose work on the local copy; mul applies the actual normal matrix's
        // inverse first.
        return new RenderNormalFrame(linear.invert().transpose().mul(new Matrix3f(actualNormal).invert()));
    }

    public boolean changesDirection() { return changesDirection; }

    public Vector3f normal(float x, float y, float z, Vector3f out) {
        correction.transform(out.set(x, y, z));
        // Near-zero results are returned unnormalized rather than divided by almost nothing.
        if (out.lengthSquared() > 1.0e-12f) out.normalize();
        return out;
    }
}
