// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        intersection.set(new Matrix4f(projection).mul(modelView), false);
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX,
                (float) box.maxY, (float) box.maxZ);
    }
}
