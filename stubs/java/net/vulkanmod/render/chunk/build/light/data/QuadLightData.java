// Stand-in: a plain replacement for the VulkanMod class of this name, written from the mod's callers.
package net.vulkanmod.render.chunk.build.light.data;

/** The light of one quad's four vertices: brightness and packed light. */
public class QuadLightData {
    public final float[] br = new float[4];
    public final int[] lm = new int[4];
}
