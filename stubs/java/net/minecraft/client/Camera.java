// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Vector3f getUpVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }
}
