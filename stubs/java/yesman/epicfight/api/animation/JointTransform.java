// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

import org.joml.Quaternionf;

import yesman.epicfight.api.utils.math.Vec3f;

public class JointTransform {
    private final Vec3f translation = new Vec3f();
    private final Quaternionf rotation = new Quaternionf();
    private final Vec3f scale = new Vec3f();

    private JointTransform() {
    }

    public Vec3f translation() {
        return translation;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vec3f scale() {
        return scale;
    }

    public JointTransform copy() {
        JointTransform copy = new JointTransform();
        copy.translation.set(translation);
        copy.rotation.set(rotation);
        copy.scale.set(scale);
        return copy;
    }

    public static JointTransform empty() {
        JointTransform identity = new JointTransform();
        identity.scale.x = 1.0F;
        identity.scale.y = 1.0F;
        identity.scale.z = 1.0F;
        return identity;
    }

    public static JointTransform interpolate(JointTransform from, JointTransform to, float progress) {
        JointTransform result = from.copy();
        lerp(result.translation, to.translation, progress);
        lerp(result.scale, to.scale, progress);
        result.rotation.slerp(to.rotation, progress);
        return result;
    }

    private static void lerp(Vec3f value, Vec3f target, float progress) {
        value.x += (target.x - value.x) * progress;
        value.y += (target.y - value.y) * progress;
        value.z += (target.z - value.z) * progress;
    }
}
