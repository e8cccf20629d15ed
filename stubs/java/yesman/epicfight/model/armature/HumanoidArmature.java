// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.model.armature;

import java.util.stream.Stream;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The humanoid skeleton, with the joints the mod's poses name, the root first; each joint's origin is the model's. */
public class HumanoidArmature extends Armature {
    public HumanoidArmature() {
        super(Stream.of("Root", "Torso", "Chest", "Head", "Shoulder_R", "Arm_R", "Elbow_R", "Hand_R", "Tool_R",
                "Shoulder_L", "Arm_L", "Elbow_L", "Hand_L", "Tool_L").map(name -> new Joint(name, new OpenMatrix4f()))
                .toArray(Joint[]::new));
    }
}
