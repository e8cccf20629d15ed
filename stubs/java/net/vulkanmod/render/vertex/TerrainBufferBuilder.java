// Stand-in: a plain replacement for the VulkanMod class of this name, written from the mod's callers.
package net.vulkanmod.render.vertex;

import java.util.ArrayList;
import java.util.List;

/** A section's terrain vertices; what is written stays here. */
public class TerrainBufferBuilder {
    /** Each vertex: x, y, z, then red, green, blue from 0 to 1. */
    public final List<float[]> vertices = new ArrayList<>();

    public void vertex(float x, float y, float z, float red, float green, float blue) {
        vertices.add(new float[] {x, y, z, red, green, blue});
    }
}
