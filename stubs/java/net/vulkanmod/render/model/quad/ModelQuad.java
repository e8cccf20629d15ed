// Stand-in: a plain replacement for the VulkanMod class of this name, written from the mod's callers.
package net.vulkanmod.render.model.quad;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** A baked quad read as a QuadView: x, y, z are the first three ints of each of its four vertices. */
public class ModelQuad extends BakedQuad implements QuadView {
    public ModelQuad(BakedQuad quad) {
        super(quad.getVertices(), quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }

    private float position(int index, int axis) {
        return Float.intBitsToFloat(vertices[index * (vertices.length / 4) + axis]);
    }

    @Override
    public float getX(int index) {
        return position(index, 0);
    }

    @Override
    public float getY(int index) {
        return position(index, 1);
    }

    @Override
    public float getZ(int index) {
        return position(index, 2);
    }
}
