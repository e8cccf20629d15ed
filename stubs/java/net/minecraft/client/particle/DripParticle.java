// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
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

    /** Falls by its gravity and, after each move, lets the kind of drip react (land, splash). */
    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (lifetime-- <= 0) {
            remove();
            return;
        }
        yd -= gravity;
        move(xd, yd, zd);
        postMoveUpdate();
        if (!removed) {
            xd *= 0.98F;
            yd *= 0.98F;
            zd *= 0.98F;
        }
    }

    protected void postMoveUpdate() {
    }

    /** A falling drip that ends on the ground. */
    abstract static class FallingParticle extends DripParticle {
        FallingParticle(ClientLevel level, double x, double y, double z, Fluid type) {
            super(level, x, y, z, type);
            this.gravity = 0.01F;
        }

        @Override
        protected void postMoveUpdate() {
            if (onGround) remove();
        }
    }

    /** A falling drip that leaves its landing particle where it lands. */
    abstract static class FallAndLandParticle extends FallingParticle {
        protected final ParticleOptions landParticle;

        FallAndLandParticle(ClientLevel level, double x, double y, double z, Fluid type, ParticleOptions landParticle) {
            super(level, x, y, z, type);
            this.landParticle = landParticle;
        }

        @Override
        protected void postMoveUpdate() {
            if (onGround) {
                remove();
                level.addParticle(landParticle, x, y, z, 0.0, 0.0, 0.0);
            }
        }
    }

    /** A drip from pointed dripstone: it lands as the other falling drips do, with the dripstone's drip sound in the game. */
    abstract static class DripstoneFallAndLandParticle extends FallAndLandParticle {
        DripstoneFallAndLandParticle(ClientLevel level, double x, double y, double z, Fluid type, ParticleOptions landParticle) {
            super(level, x, y, z, type, landParticle);
        }

        @Override
        protected void postMoveUpdate() {
            if (onGround) {
                remove();
                level.addParticle(landParticle, x, y, z, 0.0, 0.0, 0.0);
            }
        }
    }
}
