// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Transforms compare by identity here, unlike the game's class, which compares their vectors for
 * equality.
 */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F));
    public final Vector3f rotation;
    public final Vector3f translation;
    public final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    public void apply(boolean leftHand, PoseStack pose) {
        if (this == NO_TRANSFORM) return;
        float side = leftHand ? -1.0F : 1.0F;
        pose.translate(side * translation.x(), translation.y(), translation.z());
        float rad = (float) Math.PI / 180.0F;
        pose.mulPose(new Quaternionf().rotationXYZ(rotation.x() * rad, side * rotation.y() * rad,
                side * rotation.z() * rad));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}
