// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

import java.util.Map;

public class Pose {
    private final Map<String, JointTransform> jointTransformData;

    public Pose(Map<String, JointTransform> jointTransformData) {
        this.jointTransformData = jointTransformData;
    }

    public Map<String, JointTransform> getJointTransformData() {
        return jointTransformData;
    }

    public JointTransform orElseEmpty(String joint) {
        JointTransform transform = jointTransformData.get(joint);
        return transform != null ? transform : JointTransform.empty();
    }

    public void putJointData(String joint, JointTransform transform) {
        jointTransformData.put(joint, transform);
    }
}
