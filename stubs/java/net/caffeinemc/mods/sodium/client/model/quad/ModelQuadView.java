// Stand-in: a plain replacement for the Sodium class of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.client.model.quad;

import net.minecraft.core.Direction;

/** A quad as Sodium's block renderer reads it. */
public interface ModelQuadView {
    float getX(int index);

    float getY(int index);

    float getZ(int index);

    /** The face the quad takes its light from. */
    Direction getLightFace();
}
