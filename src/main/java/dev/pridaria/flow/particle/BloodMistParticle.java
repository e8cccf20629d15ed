/*
 * Client particle for a blood mist puff that drifts with friction, sinks, grows to twice its
 * starting size and fades over 6 to 14 ticks. The constructor fixes color, size, lifetime and a
 * random sprite variant. tick drives growth and opacity. move replaces normal collision with a
 * surface landing that pins the puff to an upward face until that block changes. render draws a
 * distance-faded quad, nudged toward the camera, through BloodDropRenderer.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodParticleBudget;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.HitFeedback;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BloodMistParticle extends TextureSheetParticle {
    private final float size;
    private final int variant;
    private final boolean mirrored;
    private final int pigment;
    private BlockPos restPos;
    private BlockState restState;

    BloodMistParticle(ClientLevel world, double px, double py, double pz,
                      double vx, double vy, double vz, int rgb, float scale, SpriteSet sprites) {
        super(world, px, py, pz);
        xd = vx;
        yd = vy;
        zd = vz;
        rCol = ((rgb >> 16) & 0xFF) / 255.0f;
        gCol = ((rgb >> 8) & 0xFF) / 255.0f;
        bCol = (rgb & 0xFF) / 255.0f;
        // Only the low 24 bits are kept as the color handed to the renderer, so any alpha byte in
        // rgb is dropped.
        pigment = rgb & 0xFFFFFF;
        hasPhysics = false;
        gravity = 0;
        friction = 0.88f;
        size = scale * (0.25f + random.nextFloat() * 0.20f);
        quadSize = size;
        int shortest = 6;
        // nextInt(9) yields 0 to 8, so the lifetime falls between 6 and 14 ticks inclusive.
        lifetime = shortest + random.nextInt(14 - shortest + 1);
        BloodParticleBudget.add(world, this);
        alpha = HitFeedback.cloudOpacity(0) / BloodPigment.linearAlpha(1);
        pickSprite(sprites);
        variant = random.nextInt(4);
        mirrored = random.nextBoolean();
        // The sprite frame is fixed by the random variant, 0 to 3, for the particle's whole life.
        setSprite(sprites.get(variant, 3));
    }

    @Override
    public void tick() {
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
            remove();
            return;
        }
        // Gravity is set before super.tick so that the inherited tick applies the sink to yd
        // before it calls move.
        gravity = SINK;
        super.tick();
        float progress = Math.min(1, (float) age / lifetime);
        // At age 5 of lifetime 10, progress is 0.5 and the quad is 1.5 times its base size; once
        // age reaches lifetime it stays at double size.
        quadSize = size * (1 + progress);
        alpha = HitFeedback.cloudOpacity(progress) / BloodPigment.linearAlpha(1);
    }

    @Override
    public void move(double dx, double dy, double dz) {
        // Stay put while the block it landed on is unchanged.
        if (restPos != null) {
            // Block states are shared instances, so == notices any change of the block at restPos,
            // and a change ends the rest.
            if (level.getBlockState(restPos) == restState) {
                zd = yd = xd = 0;
                return;
            }
            restPos = null;
            restState = null;
        }
        Vec3 start = new Vec3(x, y, z);
        BloodSurfaceAccess.Landing landing = BloodSurfaceAccess.fly(level, start, start.add(dx, dy, dz));
        if (landing.seen() != null) {
            // The landing point is offset 0.001 along the normal of the face it hit, which keeps
            // the puff just outside that surface.
            Vec3 point = landing.seen().add(Vec3.atLowerCornerOf(landing.seenFace().getNormal()).scale(0.001));
            setPos(point.x, point.y, point.z);
            zd = yd = xd = 0;
            // The puff only rests on the top face of blocks that have no block entity.
            if (landing.seenFace() == Direction.UP && landing.hit() != null
                    && level.getBlockEntity(landing.hit().getBlockPos()) == null) {
                restPos = landing.hit().getBlockPos();
                restState = level.getBlockState(restPos);
            }
        } else {
            super.move(dx, dy, dz);
        }
    }

    private int lightAge = -1;
    private int light;

    @Override
    protected int getLightColor(float partialTick) {
        // Light is looked up at most once per age value instead of on every rendered frame.
        if (lightAge != age) {
            lightAge = age;
            light = super.getLightColor(partialTick);
        }
        return light;
    }

    public void render(VertexConsumer buffer, Camera camera, float partial) {
        int color = pigment;
        double px = Mth.lerp(partial, xo, x);
        double py = Mth.lerp(partial, yo, y);
        double pz = Mth.lerp(partial, zo, z);
        Vec3 eye = camera.getPosition();
        double ex = eye.x - px;
        double ey = eye.y - py;
        double ez = eye.z - pz;
        double far = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // Nothing is drawn within one block of the eye. near fades from 0 at distance 1 to full at
        // 2.5, giving for example 0.5 at distance 1.75.
        if (far < 1) return;
        float near = (float) Math.min(1, (far - 1) / 1.5);
        // Pull the quad slightly toward the camera so it is not clipped by nearby surfaces.
        double shift = Math.min(TOWARD_CAMERA,
                Math.max(0, far - Math.max(0.3, 2f * quadSize)));
        // With far = 2 and quadSize 0.4, the clearance is 0.8, which leaves 1.2, so the full 0.45
        // shift applies; the shift never brings the quad closer to the eye than that clearance.
        if (far > 1.0e-6) {
            px += ex / far * shift;
            py += ey / far * shift;
            pz += ez / far * shift;
        }
        BloodDropRenderer.renderShape(sprite, mirrored, px, py, pz, quadSize, color, alpha * near,
                getLightColor(partial), buffer, camera);
    }

    static final float SINK = 0.35f;
    static final double TOWARD_CAMERA = 0.45;

    public ParticleRenderType getRenderType() {
        return BloodDecalRenderType.INSTANCE;
    }
}
