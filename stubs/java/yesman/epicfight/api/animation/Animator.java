// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

import java.util.HashMap;

/** Plays an entity's animations; none are loaded here, so every sample is the rest pose, with no joint moved. */
public class Animator {
    public Pose getPose(float partialTicks) {
        return new Pose(new HashMap<>());
    }
}
