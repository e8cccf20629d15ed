// Stand-in: a plain replacement for the Sodium class of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.client.render.frapi.mesh;

import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

/** One baked quad taken in for meshing: its positions (x, y, z as the first three ints of each vertex) and face. */
public class MutableQuadViewImpl implements ModelQuadView {
    private final float[] positions = new float[12];
    private Direction lightFace;

    public void fromVanilla(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        for (int i = 0; i < 4; i++) {
            for (int axis = 0; axis < 3; axis++) positions[i * 3 + axis] = Float.intBitsToFloat(vertices[i * stride + axis]);
        }
        lightFace = quad.getDirection();
    }

    @Override
    public float getX(int index) {
        return positions[index * 3];
    }

    @Override
    public float getY(int index) {
        return positions[index * 3 + 1];
    }

    @Override
    public float getZ(int index) {
        return positions[index * 3 + 2];
    }

    @Override
    public Direction getLightFace() {
        return lightFace;
    }
}
