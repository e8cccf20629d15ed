// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    private final OpenMatrix4f toOrigin;

    public Joint(OpenMatrix4f toOrigin) {
        this.toOrigin = toOrigin;
    }

    public OpenMatrix4f getToOrigin() {
        return toOrigin;
    }
}
