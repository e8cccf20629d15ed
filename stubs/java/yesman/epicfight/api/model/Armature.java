// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.List;

import yesman.epicfight.api.animation.Joint;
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

    /** Each joint's matrix for the current pose; no animation is sampled into them here, so each is the rest pose. */
    public OpenMatrix4f[] getPoseMatrices() {
        OpenMatrix4f[] matrices = new OpenMatrix4f[joints.size()];
        for (int i = 0; i < matrices.length; i++) matrices[i] = new OpenMatrix4f();
        return matrices;
    }
}
