// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.List;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    private final List<Joint> joints;
    private Pose pose = new Pose(new HashMap<>());

    /** Joints in id order: a joint's id is its index. */
    public Armature(Joint... joints) {
        this.joints = List.of(joints);
    }

    public Joint searchJointById(int id) {
        return id >= 0 && id < joints.size() ? joints.get(id) : null;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    /**
     * Each joint's matrix for this pose, by joint id: the joint's own translation, rotation and scale in the pose (a
     * joint the pose leaves out stands at rest), then, with the origin transform, its toOrigin. The stand-in's joints
     * are not chained: each joint's matrix is its own.
     */
    public OpenMatrix4f[] getPoseAsTransformMatrix(Pose pose, boolean applyOriginTransform) {
        OpenMatrix4f[] matrices = new OpenMatrix4f[joints.size()];
        for (int i = 0; i < matrices.length; i++) {
            JointTransform transform = pose.orElseEmpty(joints.get(i).getName());
            OpenMatrix4f matrix = new OpenMatrix4f();
            matrix.translation(transform.translation().x, transform.translation().y, transform.translation().z)
                    .rotate(transform.rotation()).scale(transform.scale().x, transform.scale().y, transform.scale().z);
            if (applyOriginTransform) matrix.mulBack(joints.get(i).getToOrigin());
            matrices[i] = matrix;
        }
        return matrices;
    }
}
