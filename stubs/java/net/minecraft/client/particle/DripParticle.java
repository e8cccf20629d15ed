// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.Fluid;

public abstract class DripParticle extends TextureSheetParticle {
    private final Fluid type;

    protected DripParticle(ClientLevel level, double x, double y, double z, Fluid type) {
        super(level, x, y, z);
        this.type = type;
    }

    protected Fluid getType() {
        return type;
    }
}
