/*
 * Simulates a thin blood stream falling from a ceiling drip point. Each tick it advances a
 * FallingStream's head and tail and sweeps the head's vertical path for a solid surface or water.
 * On contact it plays a landing sound, leaves a splash, puddle or micro-puddle, and removes
 * itself. Spawning and every tick must win a slot in the STREAKS budget, and remove() gives that
 * slot back. Rendering draws the span between the interpolated head and tail as camera-facing
 * ribbon quads, one per block row, with light cached per row for each game tick.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodDripSounds;
import dev.pridaria.flow.client.BloodParticleBudget;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.CeilingDrips;
import dev.pridaria.flow.geometry.DecalCoordinates;
import dev.pridaria.flow.geometry.FallingStream;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// One stream of blood falling from a ceiling drip point; it lands as a puddle on a surface or a splash in water.
final class BloodFallingStreamParticle extends Particle {
    private final CeilingDrips.Point origin;
    private final FallingStream motion;
    private final SpriteSet splatters;
    private final int color;
    /**
     * Vertex colour used when rendering; color is what the landing effects receive. Both are
     * packed 0xRRGGBB.
     */
    private int shade;
    /**
     * Strength passed to BloodPigment.renderAlpha to get the ribbon's alpha.
     */
    private float strength = 1f;
    /**
     * Passed on to streamPuddle when child is non-zero; a zero child makes the stream leave a
     * micro-puddle instead.
     */
    private final int parent, child, cells;
    /**
     * Head and tail heights from the previous tick, used as the sweep start, the render
     * interpolation start and the lower bound of the bounding box.
     */
    private double oldHead, oldTail;

    // Light per block row of this stream, cached for the current game tick.
    private long lightTick = Long.MIN_VALUE;
    /**
     * Parallel arrays of row heights and their packed light, valid up to index lit; they double in
     * size when full and are logically cleared whenever the game tick changes.
     */
    private int[] lightYs = new int[4];
    private int[] lights = new int[4];
    private int lit;

    /**
     * Shorthand with parent, child and cells all zero, so a landing deposits a micro-puddle; shade
     * equals color and strength is 1.
     */
    static boolean spawn(ClientLevel level, CeilingDrips.Point origin, SpriteSet splatters, int color, int emissionTicks) {
        return spawn(level, origin, splatters, color, emissionTicks, 0, 0, 0);
    }

    static boolean spawn(ClientLevel level, CeilingDrips.Point origin, SpriteSet splatters, int color, int emissionTicks, int parent, int child, int cells) {
        return spawn(level, origin, splatters, color, emissionTicks, parent, child, cells, color, 1f);
    }

    /**
     * Returns false and adds nothing when the stream sprites are not yet captured or the budget
     * refuses. Shade and strength are set before acquire so the budget sees a fully configured
     * particle. Only after the budget accepts is the particle registered with BloodParticleBudget
     * and the particle engine.
     */
    static boolean spawn(ClientLevel level, CeilingDrips.Point origin, SpriteSet splatters, int color, int emissionTicks, int parent, int child, int cells, int shade, float strength) {
        if (BloodStreamSprites.sprites == null) return false;
        BloodFallingStreamParticle particle = new BloodFallingStreamParticle(level, origin, splatters, color, emissionTicks, parent, child, cells);
        particle.shade = shade;
        particle.strength = strength;
        if (!BloodParticleBudget.STREAKS.acquire(particle, origin, level.getGameTime())) return false;
        BloodParticleBudget.add(level, particle);
        Minecraft.getInstance().particleEngine.add(particle);
        return true;
    }

    private BloodFallingStreamParticle(ClientLevel level, CeilingDrips.Point origin, SpriteSet splatters, int color, int emissionTicks, int parent, int child, int cells) {
        // Starts 0.002 below the drip point, and the FallingStream is seeded from that same y.
        super(level, origin.x(), origin.y() - 0.002, origin.z());
        this.origin = origin;
        this.splatters = splatters;
        this.color = color;
        this.parent = parent;
        this.child = child;
        this.cells = cells;
        this.motion = new FallingStream(y, emissionTicks);
        oldHead = oldTail = y;
        // Vanilla collision stays off because tick() does its own ray sweep between head
        // positions.
        hasPhysics = false;
    }

    @Override
    public void tick() {
        // The budget is re-acquired every tick, so turning either config toggle off, or losing the
        // slot, removes the stream.
        boolean stillAllowed = BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED) && BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_ENABLED)
                && BloodParticleBudget.STREAKS.acquire(this, origin, level.getGameTime());
        if (!stillAllowed) {
            remove();
            return;
        }
        // Head and tail are saved before motion.tick() so the sweep and the render interpolation
        // both run from last tick's head to this tick's.
        oldHead = motion.head();
        oldTail = motion.tail();
        motion.tick();
        // Only the vertical segment the head covered this tick is tested, at the particle's fixed
        // x and z.
        Vec3 start = new Vec3(x, oldHead, z), end = new Vec3(x, motion.head(), z);
        BloodSurfaceAccess.Landing landing = BloodSurfaceAccess.fly(level, start, end);
        BlockHitResult impact = landing.hit();
        BlockHitResult waterImpact = BloodSurfaceAccess.clipWater(level, start, end);
        // Water wins when it was hit and no solid point was seen, or when it is no farther from
        // the start than the solid point; equal distances go to water.
        boolean water = waterImpact.getType() == HitResult.Type.BLOCK
                && (landing.seen() == null || start.distanceToSqr(waterImpact.getLocation()) <= start.distanceToSqr(landing.seen()));
        if (water || impact.getType() == HitResult.Type.BLOCK) {
            Vec3 impactPoint = water ? waterImpact.getLocation() : landing.seen();
            BloodDripSounds.landed(level, impactPoint.x, impactPoint.y, impactPoint.z, water);
            // The outcome is chosen in order: water gives a splash particle, a non-zero child
            // gives a stream puddle, and anything else gives a micro-puddle at the solid hit.
            if (water) BloodWaterParticle.spawn(level, waterImpact.getLocation(), color);
            else if (child != 0) BloodDropParticle.streamPuddle(level, splatters, color, landing.seen(), landing.seenFace(), parent, child, cells);
            else BloodDropParticle.depositMicroPuddle(level, splatters, color, impact, landing.seen(), landing.seenFace());
            remove();
        } else if (motion.head() < level.getMinBuildHeight() - 1) {
            // Fell below the world without landing
            remove();
        } else {
            // Keeping the particle's position on the head lets engine position checks follow the
            // falling front.
            setPos(x, motion.head(), z);
        }
    }

    @Override
    public void remove() {
        // Every removal path in this class goes through here, including the budget-denied path in
        // tick(), so the STREAKS slot is always released.
        BloodParticleBudget.STREAKS.release(this, level.getGameTime());
        super.remove();
    }

    @Override
    public ParticleRenderType getRenderType() {
        return BloodDecalRenderType.INSTANCE;
    }

    // Packed light at the given height in this stream's column, sampled once per block row and tick.
    private int light(double height) {
        long tick = level.getGameTime();
        if (tick != lightTick) {
            lightTick = tick;
            lit = 0;
        }
        BlockPos column = BlockPos.containing(x, height, z);
        int y = column.getY();
        for (int i = 0; i < lit; i++) {
            if (lightYs[i] == y) return lights[i];
        }
        int packed = LevelRenderer.getLightColor(level, column);
        if (lit == lightYs.length) {
            lightYs = Arrays.copyOf(lightYs, lit * 2);
            lights = Arrays.copyOf(lights, lit * 2);
        }
        lightYs[lit] = y;
        lights[lit++] = packed;
        return packed;
    }

    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        // The box is 1/8 block wide in x and z. Vertically it spans from the lower of the old and
        // new heads to the higher of the old and new tails, plus 0.001, so it covers every
        // interpolated frame.
        return new AABB(x - 0.0625, Math.min(oldHead, motion.head()), z - 0.0625,
                x + 0.0625, Math.max(oldTail, motion.tail()) + 0.001, z + 0.0625);
    }

    @Override
    public void render(VertexConsumer out, Camera view, float partial) {
        // Nothing is drawn until the sprite set has been captured by BloodStreamSprites.Provider.
        if (!isAlive() || BloodStreamSprites.sprites == null) return;
        TextureAtlasSprite sprite = BloodStreamSprites.fill();
        // Sampling only the centre of the fill sprite makes every vertex use one texel, so the
        // colour comes from shade.
        float u = (sprite.getU0() + sprite.getU1()) * 0.5f;
        float v = (sprite.getV0() + sprite.getV1()) * 0.5f;
        Vec3 camera = view.getPosition();
        double dx = camera.x - x, dz = camera.z - z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // When the camera is straight above or below the stream, the direction is forced to +x to
        // avoid dividing by zero.
        if (horizontal < 1.0e-6) {
            dx = 1;
            dz = 0;
            horizontal = 1;
        }
        // Half-width of the 1/16-wide ribbon, perpendicular to the camera
        double px = -dz / horizontal * 0.0625 * 0.5, pz = dx / horizontal * 0.0625 * 0.5;
        // The bottom edge follows the head and the top edge follows the tail, each interpolated
        // from the previous tick.
        double bottom = Mth.lerp(partial, oldHead, motion.head());
        double top = Mth.lerp(partial, oldTail, motion.tail());
        float r = ((shade >> 16) & 0xFF) / 255f, g = ((shade >> 8) & 0xFF) / 255f, b = (shade & 0xFF) / 255f;

        // One double-sided ribbon quad per block cell, lit at the cell's midpoint.
        double hi = top;
        while (hi > bottom + 1.0e-6) {
            // lo is the block boundary just below hi, clamped to bottom. For example, with top 5.3
            // and bottom 3.7 the cells are 5.3–5, 5–4 and 4–3.7. The epsilon stops an exact
            // integer hi from producing an empty cell.
            double lo = Math.max(bottom, Math.ceil(hi - 1.0e-6) - 1);
            int segmentLight = light((hi + lo) * 0.5);
            // The second pass emits the same four corners in reverse order so the ribbon shows
            // from both sides.
            for (int winding = 0; winding < 2; winding++) {
                for (int i = 0; i < 4; i++) {
                    // Corner order for k = 0..3 is (left, hi), (right, hi), (right, lo), (left,
                    // lo); cornerHi picks the side, and k >= 2 picks the lower edge.
                    int k = winding == 0 ? i : 3 - i;
                    boolean cornerHi = k == 1 || k == 2;
                    int side = cornerHi ? 1 : -1;
                    out.addVertex(DecalCoordinates.cameraRelative(x + side * px, camera.x), DecalCoordinates.cameraRelative(k >= 2 ? lo : hi, camera.y), DecalCoordinates.cameraRelative(z + side * pz, camera.z))
                            .setColor(r, g, b, BloodPigment.renderAlpha(strength))
                            .setUv(u, v)
                            .setLight(segmentLight);
                }
            }
            hi = lo;
        }
    }
}
