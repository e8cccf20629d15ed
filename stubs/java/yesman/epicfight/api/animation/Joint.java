// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A joint of an armature, named as the poses name it ("Root" when no name is given). */
public class Joint {
    private final String name;
    private final OpenMatrix4f toOrigin;

    public Joint(OpenMatrix4f toOrigin) {
        this("Root", toOrigin);
    }

    public Joint(String name, OpenMatrix4f toOrigin) {
        this.name = name;
        this.toOrigin = toOrigin;
    }

    public String getName() {
        return name;
    }

    public OpenMatrix4f getToOrigin() {
        return toOrigin;
    }
}
