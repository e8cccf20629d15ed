// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.utils.math;

public class Vec3f {
    public float x;
    public float y;
    public float z;

    public Vec3f set(Vec3f from) {
        x = from.x;
        y = from.y;
        z = from.z;
        return this;
    }
}
