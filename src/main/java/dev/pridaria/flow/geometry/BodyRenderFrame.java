/*
 * Maps posed render-space points and directions back into model space. The factory checks the pose
 * and yaw first, and position() and normal() then reuse two matrices built once in the
 * constructor.
 */
package dev.pridaria.flow.geometry;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** The inverse transform from posed render coordinates back to model space. */
public final class BodyRenderFrame {
    private final Matrix4f position;
    private final Matrix3f normal;

    private BodyRenderFrame(Matrix4fc pose, float yaw, float offsetX, float offsetY, float offsetZ) {
        float radians = (float) Math.toRadians(yaw);
        // Read right to left: a point is first un-posed by the inverted pose, then shifted by the
        // offset, then turned by yaw degrees about Y.
        position = new Matrix4f()
                .rotationY(radians)
                .translate(offsetX, offsetY, offsetZ)
                .mul(new Matrix4f(pose).invert());
        // The transposed 3x3 pose is the inverse-transpose of the inverted pose, which keeps
        // normals perpendicular to their surfaces.
        normal = new Matrix3f()
                .rotationY(radians)
                .mul(new Matrix3f(pose).transpose());
    }

    public static BodyRenderFrame of(Matrix4fc pose, float yaw) {
        return of(pose, yaw, 0F, 0F, 0F);
    }

    public static BodyRenderFrame of(Matrix4fc pose, float yaw, float offsetX, float offsetY, float offsetZ) {
        float determinant = pose.determinant();
        // Returns null instead of a frame when the pose cannot be inverted (determinant not
        // finite, or below 1e-12 in size), or when the yaw or the offset sum is not finite.
        return Float.isFinite(determinant)
                        && !(Math.abs(determinant) < 1.0E-12F)
                        && Float.isFinite(yaw)
                        && Float.isFinite(offsetX + offsetY + offsetZ)
                ? new BodyRenderFrame(pose, yaw, offsetX, offsetY, offsetZ)
                : null;
    }

    public Vector3f position(float x, float y, float z, Vector3f out) {
        return position.transformPosition(out.set(x, y, z));
    }

    public Vector3f normal(float x, float y, float z, Vector3f out) {
        normal.transform(out.set(x, y, z));
        // A near-zero direction is left as it is rather than normalized into NaN.
        if (out.lengthSquared() > 1.0E-12F) {
            out.normalize();
        }
        return out;
    }
}
