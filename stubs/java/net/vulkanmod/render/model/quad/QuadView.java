// Stand-in: a plain replacement for the VulkanMod class of this name, written from the mod's callers.
package net.vulkanmod.render.model.quad;

/** A quad as VulkanMod's block renderer reads it. */
public interface QuadView {
    float getX(int index);

    float getY(int index);

    float getZ(int index);
}
