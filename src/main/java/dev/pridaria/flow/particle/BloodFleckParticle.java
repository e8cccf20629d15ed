/*
 * Short-lived blood flecks. shed() launches one droplet with a given velocity, and splash() sprays
 * several flecks off a surface. Each fleck is counted in the fleck budget when constructed and
 * falls under gravity and friction. It is removed as soon as a move would reach a surface.
 * Rendering draws one of three fleck variants, fades it over the last 30% of its life and reuses
 * light sampled once per age.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodParticleBudget;
import dev.pridaria.flow.config.BloodMarksConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

// A small blood fleck flung off a surface or shed from a wound; it is removed when it would hit a surface.
final class BloodFleckParticle extends TextureSheetParticle implements ShadedBlood {
    private final int color;
    /**
     * Random shape variant from 0 to 2, fixed for the fleck's life.
     */
    private final int variant;

    // Size of shed and splashed flecks.
    static final float PIXEL = 1f / 32f;

    // Lifetime in ticks of a shed droplet.
    static final int SHED_LIFE = 24;

    BloodFleckParticle(ClientLevel level, double x, double y, double z, int color, double vx, double vy, double vz, float size) {
        super(level, x, y, z);
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.color = color;
        this.quadSize = size;
        this.gravity = 0.9f;
        this.friction = 0.96f;
        // Default lifetime is 6 to 12 ticks; shed() overrides it with SHED_LIFE.
        this.lifetime = 6 + random.nextInt(7);
        this.hasPhysics = false;
        this.variant = random.nextInt(3);
        // Registration happens here, so every constructed fleck is counted, including those made
        // by shed() and splash().
        BloodParticleBudget.addFleck(level, this);
    }

    // A single droplet shed with the given velocity, living SHED_LIFE ticks.
    static void shed(ClientLevel level, double x, double y, double z, int color, double vx, double vy, double vz) {
        BloodFleckParticle droplet = new BloodFleckParticle(level, x, y, z, color, vx, vy, vz, PIXEL);
        droplet.lifetime = SHED_LIFE;
        Minecraft.getInstance().particleEngine.add(droplet);
    }

    // Sprays `count` flecks off a surface. With a clear sideways motion they fan out within 100 degrees
    // around it, otherwise they spread evenly around a circle.
    static void splash(ClientLevel level, Vec3 at, Direction face, int color, int count, Vec3 along, RandomSource rand) {
        // n is the face normal, and a and b span the surface plane. The helper axis is picked so
        // it is never parallel to n, which keeps the cross products non-zero.
        Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
        Vec3 helper = Math.abs(n.y) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 a = n.cross(helper).normalize();
        Vec3 b = n.cross(a).normalize();
        double phase = rand.nextDouble() * Math.PI * 2;
        // alongH is the length of along projected onto the surface plane; a null along counts as
        // zero and forces the circular spread.
        double alongH = along == null ? 0 : Math.hypot(along.dot(a), along.dot(b));
        boolean fan = alongH > 0.05;
        double base = fan ? Math.atan2(along.dot(b), along.dot(a)) : phase;
        for (int i = 0; i < count; i++) {
            double theta = fan
                    ? base + (rand.nextDouble() - 0.5) * Math.toRadians(100)
                    : phase + (Math.PI * 2) * ((double) i / count) + (rand.nextDouble() - 0.5) * 0.9;
            // Base speed is 0.05 to 0.14. In a fan, up to 0.25 × alongH is added, so faster
            // sideways motion throws flecks farther.
            double speed = 0.05 + rand.nextDouble() * 0.09 + (fan ? rand.nextDouble() * 0.25 * alongH : 0);
            // Every fleck also gets an outward push of 0.06 to 0.16 along the normal.
            double rise = 0.06 + rand.nextDouble() * 0.1;
            Vec3 v = a.scale(Math.cos(theta) * speed).add(b.scale(Math.sin(theta) * speed)).add(n.scale(rise));
            // Flecks start 0.02 out along the normal rather than on the surface itself.
            Vec3 start = at.add(n.scale(0.02));
            float size = PIXEL;
            Minecraft.getInstance().particleEngine.add(new BloodFleckParticle(level, start.x, start.y, start.z, color, v.x, v.y, v.z, size));
        }
    }

    @Override
    public void tick() {
        // Disabling blood effects removes existing flecks on their next tick.
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
            remove();
            return;
        }
        super.tick();
    }

    // A fleck whose move would reach a surface is removed instead of moving.
    @Override
    public void move(double dx, double dy, double dz) {
        Vec3 from = new Vec3(x, y, z);
        if (BloodSurfaceAccess.fly(level, from, from.add(dx, dy, dz)).seen() != null) {
            remove();
            return;
        }
        super.move(dx, dy, dz);
    }

    /**
     * The light is cached per age, so it is sampled once per tick and the first frame's
     * partialTick is reused.
     */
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
    public void render(VertexConsumer buffer, Camera camera, float partial) {
        // Fade stays 1 until 70% of the lifetime has passed, then drops linearly to 0. For
        // example, lifetime 10, age 8 and partial 0.5 give (0.85 − 0.7) / 0.3 = 0.5, so fade is
        // 0.5.
        float fade = 1f - Math.max(0f, ((float) age + partial) / lifetime - 0.7f) / 0.3f;
        BloodDropRenderer.renderFleck(variant, Mth.lerp(partial, xo, x), Mth.lerp(partial, yo, y), Mth.lerp(partial, zo, z), quadSize, color, fade, getLightColor(partial), buffer, camera);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return BloodDecalRenderType.SHADED;
    }
}
