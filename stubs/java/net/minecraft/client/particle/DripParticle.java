// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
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

    /** A falling water drip (minecraft:falling_water), which splashes where it lands. */
    public static TextureSheetParticle createWaterFallParticle(SimpleParticleType type, ClientLevel level, double x, double y,
            double z, double dx, double dy, double dz) {
        DripParticle drip = new FallAndLandParticle(level, x, y, z, Fluids.WATER, ParticleTypes.SPLASH) {
        };
        drip.lifetime = (int) (64.0 / (Math.random() * 0.8 + 0.2));
        drip.rCol = 0.2F;
        drip.gCol = 0.3F;
        drip.bCol = 1.0F;
        return drip;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** A square facing the camera, quadSize across, showing the sprite. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 eye = camera.getPosition();
        float px = (float) (xo + (x - xo) * partialTick - eye.x);
        float py = (float) (yo + (y - yo) * partialTick - eye.y);
        float pz = (float) (zo + (z - zo) * partialTick - eye.z);
        Vector3f[] corners = {new Vector3f(-1, -1, 0), new Vector3f(-1, 1, 0), new Vector3f(1, 1, 0), new Vector3f(1, -1, 0)};
        float[][] uv = {{sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}, {sprite.getU0(), sprite.getV0()}, {sprite.getU0(), sprite.getV1()}};
        for (int i = 0; i < 4; i++) {
            Vector3f at = corners[i].rotate(camera.rotation()).mul(quadSize).add(px, py, pz);
            buffer.addVertex(at.x(), at.y(), at.z()).setUv(uv[i][0], uv[i][1]).setColor(rCol, gCol, bCol, alpha).setLight(getLightColor(partialTick));
        }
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
