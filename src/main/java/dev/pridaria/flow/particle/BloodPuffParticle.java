/*
 * Short puff of blood mist. The Provider returns nothing when blood effects are off. In water,
 * with dissolving enabled and stream sprites ready, it returns a water particle instead. Otherwise
 * it builds a puff that drifts under gravity and friction and stops on any surface its move would
 * reach. Over its 5–9 tick life it shrinks by up to 40% and fades to transparent.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.config.BloodMarksConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class BloodPuffParticle extends TextureSheetParticle {
    /**
     * Starting size; tick() scales quadSize from this value, not from the current size.
     */
    private final float initialQuadSize;
    private float initialAlpha = 1.0F;
    private int pigment;

    BloodPuffParticle(ClientLevel world, double px, double py, double pz, double vx, double vy, double vz, int rgb, float size, SpriteSet sprites) {
        super(world, px, py, pz);
        xd = vx;
        yd = vy;
        zd = vz;
        pigment = rgb;
        rCol = (rgb >> 16 & 255) / 255.0F;
        gCol = (rgb >> 8 & 255) / 255.0F;
        bCol = (rgb & 255) / 255.0F;
        alpha = initialAlpha;
        hasPhysics = false;
        gravity = 1.0F;
        friction = 0.92F;
        // The final size is 0.18 to 0.30 of the requested size.
        initialQuadSize = size * (0.18F + random.nextFloat() * 0.12F);
        quadSize = initialQuadSize;
        lifetime = 5 + random.nextInt(5);
        pickSprite(sprites);
    }

    private int lightAge = -1;
    private int light;

    @Override
    protected int getLightColor(float partialTick) {
        if (lightAge != age) {
            lightAge = age;
            light = super.getLightColor(partialTick);
        }
        return light;
    }

    @Override
    public void render(VertexConsumer out, Camera view, float partial) {
        // Rendering passes the packed pigment and the current alpha; the rCol, gCol and bCol set
        // in the constructor are not read here.
        BloodDropRenderer.renderShape(sprite, false, Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y), Mth.lerp(partial, zo, z), quadSize, pigment, alpha, getLightColor(partial), out, view);
    }

    @Override
    public void move(double dx, double dy, double dz) {
        Vec3 start = new Vec3(x, y, z);
        BloodSurfaceAccess.Landing landing = BloodSurfaceAccess.fly(level, start, start.add(dx, dy, dz));
        if (landing.seen() != null) {
            // The puff stops 0.001 off the hit face along its normal, all velocity is zeroed, and
            // onGround is set only for an upward-facing face.
            Vec3 settled = landing.seen().add(Vec3.atLowerCornerOf(landing.seenFace().getNormal()).scale(0.001));
            setPos(settled.x, settled.y, settled.z);
            xd = zd = yd = 0;
            onGround = landing.seenFace() == Direction.UP;
        } else {
            super.move(dx, dy, dz);
        }
    }

    @Override
    public void tick() {
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
            remove();
            return;
        }
        super.tick();
        // Size and alpha both follow life progress. For example, lifetime 8 and age 4 give
        // progress 0.5, so size is 0.8× the start and alpha is 0.5.
        float lifeProgress = Mth.clamp((float) age / lifetime, 0.0F, 1.0F);
        quadSize = initialQuadSize * (1.0F - lifeProgress * 0.4F);
        alpha = initialAlpha * (1.0F - lifeProgress);
    }

    @Override
    public @NotNull ParticleRenderType getRenderType() {
        return BloodDecalRenderType.INSTANCE;
    }

    public static class Provider implements ParticleProvider<PuffOptions> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(PuffOptions payload, ClientLevel world, double px, double py, double pz, double vx, double vy, double vz) {
            // The finally block records SPAWN timing for every outcome, including the null and
            // water-particle returns.
            long spawnTimed = BloodTimings.start();
            try {
                if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
                    return null;
                }
                Vec3 at = new Vec3(px, py, pz);
                // The water replacement needs the config option, water at the spawn block and
                // captured stream sprites; otherwise a regular puff is made.
                if (BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER) && world.getFluidState(BlockPos.containing(at)).is(FluidTags.WATER) && BloodStreamSprites.sprites != null) {
                    return new BloodWaterParticle(world, at, payload.rgb());
                }
                return new BloodPuffParticle(world, px, py, pz, vx, vy, vz, payload.rgb(), payload.size(), sprites);
            } finally {
                BloodTimings.stop(BloodTimings.Work.SPAWN, spawnTimed);
            }
        }
    }
}
