// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's eyes, turned as it looks, at this partial tick (first person only). */
    public void setup(net.minecraft.world.level.BlockGetter area, net.minecraft.world.entity.Entity entity, boolean detached,
            boolean mirrored, float partialTick) {
        if (entity == null) return;
        position = new Vec3(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + entity.getEyeHeight(),
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
        float yRot = entity.yRotO + (entity.getYRot() - entity.yRotO) * partialTick;
        float xRot = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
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
