// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    /** Puts the camera at the entity's eyes, turned to where it looks, as each frame does before the level is drawn. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        position = new Vec3(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight(),
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
        rotation.rotationYXZ((float) Math.PI - entity.getYRot() * ((float) Math.PI / 180.0F),
                -entity.getXRot() * ((float) Math.PI / 180.0F), 0.0F);
    }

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
