/*
 * Simulates a client-side blood drop that flies under its own gravity and drag until a block or
 * water hit, then settles on the hit face and becomes a puddle decal. While settled, each tick may
 * move it with a carrying floor block, recheck its support every fourth tick, grow its spread,
 * reproject it onto nearby block boxes and try to start a ceiling streak. Projection collects
 * surface faces and solids, resolves them into a mesh, rasterizes the sprite into a per-plane
 * mask, filters it by the remaining supply and applies runoff; the result is published to
 * BloodSurfaceBatch, which draws it, while render only draws the flying dot. Reprojection is
 * throttled by a spread-dependent interval and a shared budget, and can be deferred to
 * FrameLaying, with cachedProjection returned in between. Losing support hands the puddle to
 * runoff, removes it, or sends it back into flight via fall, and remove releases the batch, runoff
 * and budget entries.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodDripSounds;
import dev.pridaria.flow.client.BloodParticleBudget;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTags;
import dev.pridaria.flow.geometry.BloodSupply;
import dev.pridaria.flow.geometry.CeilingDrips;
import dev.pridaria.flow.geometry.DecalGeometry;
import dev.pridaria.flow.geometry.FloorSurfaceWrap;
import dev.pridaria.flow.geometry.HitFeedback;
import dev.pridaria.flow.geometry.LifetimeSpread;
import dev.pridaria.flow.geometry.PoolSpread;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.RunoffMotion;
import dev.pridaria.flow.geometry.StreakTiming;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfacePixel;
import dev.pridaria.flow.geometry.SurfaceProjection;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.geometry.SurfaceRunoff;
import dev.pridaria.flow.geometry.WallSurfaceWrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Blood droplet that flies until it hits a surface, then settles and projects a puddle mask onto
 * nearby block faces. The puddle scales in over {@link #SPAWN_ANIM_TICKS}, spreads with a slowdown
 * rolled between {@link #SPREAD_SLOWDOWN_MIN_TICKS} and {@link #SPREAD_SLOWDOWN_MAX_TICKS}, may run
 * off walls, can feed ceiling streaks, and fades out at the end of its lifetime.
 */
public class BloodGroundParticle extends TextureSheetParticle {

    /**
     * FLYING is the airborne drop moved by tickFlight; SETTLED means the puddle lies on
     * attachedFace of attachedBlockPos and is drawn through the surface batch.
     */
    private enum State { FLYING, SETTLED }

    /** Per-tick gravity for the flying drop. */
    private static final float GRAVITY_PER_TICK = 0.04f;
    /**
     * Limit on flightAge; fall resets flightAge to 0, so each flight gets its own 100 ticks before
     * removal.
     */
    private static final int MAX_FLIGHT_TICKS = 100;
    /** Sprite frames to pick from. */
    private static final int TOTAL_SPRITE_FRAMES = 16;
    /** How deep behind the puddle plane surfaces are searched, in blocks. */
    private static final float MAX_PROJECTION_DEPTH = 2.0f;
    /** Settled ticks of the landing scale-in. */
    private static final int SPAWN_ANIM_TICKS = 6;
    /**
     * The slowdown is rolled inclusively in this range and feeds both the spread extent and the
     * LifetimeSpread curve.
     */
    private static final int SPREAD_SLOWDOWN_MIN_TICKS = 40;
    private static final int SPREAD_SLOWDOWN_MAX_TICKS = 140;
    /** Alpha before the fade-out. */
    private static final float INITIAL_ALPHA = 1f;
    /** Sprite width in pixels. */
    private static final float TEXTURE_RESOLUTION_PX = 16f;

    /**
     * depositMicroPuddle overrides this to SETTLED right after construction, so micro puddles
     * never fly.
     */
    private State state = State.FLYING;
    /**
     * Null while flying; set on landing, cleared by fall, and used to pick the SurfaceFrame for
     * projection.
     */
    private Direction attachedFace;
    /**
     * ride may rebind this to the next carrying block without leaving the settled state.
     */
    private BlockPos attachedBlockPos;
    /** Last verified support; unchanged surroundings skip the contact probe. */
    private BlockState supportState;
    /**
     * Block on the open side of the supported face at the last verified check; the fast path also
     * requires it to be unchanged.
     */
    private BlockState coverState;
    private BlockPos supportPos;
    private Direction supportFace;
    /**
     * supportX/Y/Z snapshot the particle position at the last verified check, so any movement
     * forces a real contact probe.
     */
    private double supportX;
    private double supportY;
    private double supportZ;
    /** Result of the last hold check; the fast path is only taken while it is false. */
    private boolean modelNear = true;
    /**
     * Counts only the current flight, while age keeps counting across the whole lifetime.
     */
    private int flightAge = 0;
    /**
     * Stops at SPAWN_ANIM_TICKS; below that it drives the scale-in and a two-tick projection
     * interval.
     */
    private int settledAge = 0;

    /**
     * Either 0 or 1, passed to BloodDropRenderer together with mirroredDrop and flyingSize.
     */
    private final int dropVariant;
    /** Spreads the support checks of different particles over ticks. */
    private final int supportPhase;
    private final boolean mirroredDrop;
    /**
     * Rolled in the range 0.13 up to just under 0.20 and used only for the flying dot.
     */
    private final float flyingSize;

    /**
     * At least 1, so the fade fraction in tick never divides by zero.
     */
    private final int fadeoutTicks;
    private final float initialAlpha;
    /** Last alpha sent to the surface batch. */
    private float sentAlpha = Float.NaN;
    /**
     * Age at landing or at the start of a fall; spread curves and runoff motion measure settled
     * time from here.
     */
    private int settledAtAge = 0;
    /** Small puddle deposited directly at a hit. */
    private final boolean microPuddle;

    /**
     * originX and originZ are the horizontal centre for the spray radius clamp; fall moves them to
     * where the new flight starts.
     */
    private double originX;
    private double originZ;

    private final SpriteSet sprites;
    private final int color;
    private final int spreadSlowdownTicks;
    /**
     * Rolled from 140 to 340 inclusive; the duration passed to PoolSpread for floor puddles.
     */
    private final int flatSpreadTicks;
    /**
     * Tracks which baseMask pixels have been drained by streaks; filter removes them and exhausted
     * ends the particle.
     */
    private final BloodSupply supply = new BloodSupply();

    /** Rasterized puddle coverage before supply filtering and runoff. */
    private Map<SurfaceRaster.Plane, PuddleMask> baseMask = Map.of();
    /**
     * The three collection lists are reused across projections, cleared at the start of each, and
     * capped at 2048 entries each.
     */
    private final List<SurfaceProjection.Face> projectionCandidates = new ArrayList<>();
    private final List<WallSurfaceWrap.Solid> wrapSolids = new ArrayList<>();
    private final DecalGeometry geometry = new DecalGeometry();
    private final List<FloorSurfaceWrap.Box> floorSolids = new ArrayList<>();
    /** Runoff of the puddle down walls and off lost support. */
    private final SurfaceRunoff runoff = new SurfaceRunoff();
    /**
     * Seeded from this particle's random, so each particle runs its own runoff sequence.
     */
    private final RunoffMotion runoffMotion;
    /**
     * The mask last published to BloodSurfaceBatch; streak anchors are picked from it and drained
     * pixels are removed from it.
     */
    private Map<SurfaceRaster.Plane, PuddleMask> dripMask = Map.of();
    /** Mesh of the last rasterization; an unchanged mesh skips re-rasterizing. */
    private DecalGeometry.Mesh previousMaskMesh;
    /**
     * Built lazily from the sprite's original image on the first rasterization and kept
     * afterwards.
     */
    private SurfaceRaster.Image surfaceImage;
    /**
     * Current spread distance; on floors and ceilings it widens the half extent, on walls it
     * extends only the vertical minimum.
     */
    private double spreadAmount;
    /** How much the puddle grew this update, drives the projection interval. */
    private double spreadSpeed;
    /** Ticks until the next ceiling streak attempt. */
    private int dripWait;
    /** The landing splash waits for the first non-empty mask. */
    private boolean pendingLandingSplash;
    /**
     * Point where the flight saw its landing; the first non-empty publishMask puffs there and then
     * clears it.
     */
    private Vec3 splashAt;
    /** A projection queued for frame laying. */
    private boolean layingDue;
    /**
     * Game time at which a deferred lay was queued; layDue passes it to project as the projection
     * time.
     */
    private long layingTick;
    private CeilingDrips.Point dripAnchor;
    /** Game time of the last projection. */
    private long projectionTick = Long.MIN_VALUE;
    /** Cached result of the last {@link #updateProjection} call, reused between recomputation ticks. */
    private Projection cachedProjection;
    /**
     * Entry point for ordinary drops from the Provider; always builds a non-micro particle.
     */
    protected BloodGroundParticle(ClientLevel level, double x, double y, double z,
            SpriteSet sprites, int color, float sizeMultiplier,
            double dx, double dy, double dz) {
        this(level, x, y, z, sprites, color, sizeMultiplier, dx, dy, dz, false);
    }

    /**
     * Rolls every per-particle random value, derives colour and lifetime from config, and
     * registers the particle with BloodParticleBudget.
     */
    private BloodGroundParticle(ClientLevel level, double x, double y, double z,
            SpriteSet sprites, int color, float sizeMultiplier,
            double dx, double dy, double dz, boolean microPuddle) {
        super(level, x, y, z, dx, dy, dz);
        this.microPuddle = microPuddle;
        this.runoffMotion = new RunoffMotion(this.random.nextLong());
        this.dropVariant = this.random.nextInt(2);
        this.supportPhase = this.random.nextInt(4);
        this.mirroredDrop = this.random.nextBoolean();
        this.flyingSize = 0.13f + this.random.nextFloat() * 0.07f;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;

        // Micro puddles pass 0.14705881, which gives a quad size of 0.85 × 0.14705881 ≈ 0.125.
        this.quadSize = 0.85f * sizeMultiplier;
        // Vanilla movement is disabled; tick never calls super.tick, and tickFlight applies
        // GRAVITY_PER_TICK itself.
        this.hasPhysics = false;
        this.gravity = 0f;
        // Micro puddles use the stream fill sprite when it is loaded; others pass a random index
        // 0–15 with 15 as the maximum, which selects one of the frames by ratio.
        this.setSprite(microPuddle && BloodStreamSprites.sprites != null
                ? BloodStreamSprites.fill()
                : sprites.get(this.random.nextInt(TOTAL_SPRITE_FRAMES), TOTAL_SPRITE_FRAMES - 1));
        this.originX = x;
        this.originZ = z;

        this.sprites = sprites;
        this.color = color;
        // nextInt(141 − 40 + 1) yields 0–100, so the slowdown lies between 40 and 140 inclusive.
        this.spreadSlowdownTicks = SPREAD_SLOWDOWN_MIN_TICKS
                + this.random.nextInt(SPREAD_SLOWDOWN_MAX_TICKS - SPREAD_SLOWDOWN_MIN_TICKS + 1);
        this.flatSpreadTicks = 140 + this.random.nextInt(201);
        this.dripWait = firstStreakWait();

        // Unpacks 0xRRGGBB; for 0x8A0303 red becomes 138/255 ≈ 0.54 and green and blue 3/255 each.
        // Alpha is not taken from the colour.
        this.rCol = ((color >> 16) & 0xFF) / 255f;
        this.gCol = ((color >> 8) & 0xFF) / 255f;
        this.bCol = (color & 0xFF) / 255f;
        this.initialAlpha = INITIAL_ALPHA;
        this.alpha = this.initialAlpha;
        // Lifetime is rolled between the configured min and max seconds.
        int minLifetime = (int) BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS) * 20;
        int maxLifetime = Math.max(minLifetime,
                (int) BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS) * 20);
        int totalLifetime = minLifetime + this.random.nextInt(maxLifetime - minLifetime + 1);

        this.fadeoutTicks = Math.max(1,
                (int) BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_DURATION_TICKS));
        this.lifetime = totalLifetime;
        // Registered at construction, so particles rejected later by the Provider path never reach
        // this.
        BloodParticleBudget.add(level, this);
    }

    /**
     * Order per tick: the config kill switch, previous position for interpolation, flight or the
     * settled pipeline, then aging, fade and the opacity push; the finally block stops the timer
     * on every early return.
     */
    @Override
    public void tick() {
        long bloodTimed = BloodTimings.start();
        try {
            if (!(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
                remove();
                return;
            }
            // xo, yo and zo feed the partial-tick interpolation in renderFlyingDot.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.state == State.FLYING) {
                tickFlight();
            } else {
                // ride runs first so a support check sees the carried position; ride can call
                // fall, hence the state recheck.
                ride();
                // + binds tighter than &, so this runs when (age + supportPhase) % 4 == 0; with
                // phase 2 that is ages 2, 6, 10 and so on.
                if (this.state == State.SETTLED
                        && (this.age + this.supportPhase & 3) == 0) {
                    checkSupport();
                }
                // checkSupport may have removed the particle, and nothing further may run on a
                // dead particle.
                if (!this.isAlive()) {
                    return;
                }
                // checkSupport may have sent the puddle back into flight, so spreading and
                // projection are skipped then.
                if (this.state == State.SETTLED) {
                    tickSpread();
                    if (this.settledAge < SPAWN_ANIM_TICKS) {
                        this.settledAge++;
                    }
                    // Called for its side effect of publishing the mask; the returned projection
                    // is not used here.
                    updateProjection(this.attachedFace);
                    // Projection removes the particle when it is washed out or its supply is
                    // exhausted.
                    if (!this.isAlive()) {
                        return;
                    }
                    tickCeilingStreak();
                }
            }
            // Age grows after the state work; the tick after age passes lifetime removes the
            // particle.
            if (++this.age > this.lifetime) {
                remove();
                return;
            }
            // Linear fade over the last fadeoutTicks: lifetime 1200 and fade 40 start at 1160,
            // give alpha 0.5 at age 1180 and 0 at 1200.
            int fadeStart = this.lifetime - this.fadeoutTicks;
            if (this.age > fadeStart) {
                float t = (float) (this.age - fadeStart) / this.fadeoutTicks;
                this.alpha = initialAlpha * (1f - Mth.clamp(t, 0f, 1f));
            }
            // Settled alpha is pushed to the surface batch whenever it changes.
            if (this.state == State.SETTLED && this.alpha != this.sentAlpha) {
                // Before the fade this fires once, on the first settled tick, because sentAlpha
                // starts as NaN.
                this.sentAlpha = this.alpha;
                BloodSurfaceBatch.opacity(this, this.alpha);
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.PARTICLES, bloodTimed);
        }
    }

    /**
     * Moves along the current velocity, clamped to the spray radius, and asks BloodSurfaceAccess
     * for both a block landing and a water hit on the same segment.
     */
    private void tickFlight() {
        long flightTimed = BloodTimings.start();
        try {
            Vec3 start = new Vec3(this.x, this.y, this.z);
            Vec3 motion = new Vec3(this.xd, this.yd, this.zd);
            Vec3 end = clampToMaxDistance(start.add(motion));

            BloodSurfaceAccess.Landing landing = BloodSurfaceAccess.fly(this.level, start, end);
            BlockHitResult hit = landing.hit();
            BlockHitResult water = BloodSurfaceAccess.clipWater(this.level, start, end);
            // Water wins when no landing point was seen or when the water hit is no farther than
            // that point; equal distances go to water.
            if (water.getType() == HitResult.Type.BLOCK
                    && (landing.seen() == null
                            || start.distanceToSqr(water.getLocation()) <= start.distanceToSqr(landing.seen()))) {
                // A water hit ends the drop with a water particle and the water variant of the
                // landing sound.
                BloodWaterParticle.spawn(this.level, water.getLocation(), this.color);
                BloodDripSounds.landed(this.level, water.getLocation().x, water.getLocation().y,
                        water.getLocation().z, true);
                remove();
                return;
            }
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 hitPos = hit.getLocation();
                Vec3 seen = landing.seen();
                // Sound and splash use the seen point, while the puddle attaches at the hit
                // location.
                BloodDripSounds.landed(this.level, seen.x, seen.y, seen.z, false);
                this.splashAt = seen;
                BlockState hitState = this.level.getBlockState(hit.getBlockPos());
                // Blocks tagged SHEDS_BLOOD take no puddle; the landing sound has already played.
                if (hitState.is(BloodTags.SHEDS_BLOOD)) {
                    remove();
                    return;
                }
                this.setPos(hitPos.x, hitPos.y, hitPos.z);
                this.attachedBlockPos = hit.getBlockPos();
                this.attachedFace = hit.getDirection();
                this.projectionTick = Long.MIN_VALUE; // force a new projection now that we are settling
                this.xd = 0;
                this.yd = 0;
                this.zd = 0;
                this.state = State.SETTLED;
                // Landing resets scale-in, spread, runoff motion and streak timing, and records
                // settledAtAge for the spread curves.
                this.settledAge = 0;
                this.spreadAmount = 0.0;
                this.runoffMotion.clear();
                this.settledAtAge = this.age;
                resetStreak();
                // Publishes the contact seed mask at once, before the first full projection.
                beginContact();
                return;
            }

            // Airborne step: horizontal drag of 0.98 and gravity; yd goes 0 → −0.04 → −0.08 over
            // two ticks from rest.
            this.setPos(end.x, end.y, end.z);
            this.xd *= 0.98;
            this.zd *= 0.98;
            this.yd -= GRAVITY_PER_TICK;

            if (++this.flightAge > MAX_FLIGHT_TICKS) {
                remove();
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.FLIGHT, flightTimed);
        }
    }

    /**
     * Clamps horizontally only; beyond the radius the point is pulled onto the circle around the
     * origin and horizontal speed is zeroed, so the drop then falls straight down. Radius 3,
     * origin (0, 0) and target (4, y, 3): distance 5, scale 0.6, result (2.4, y, 1.8).
     */
    private Vec3 clampToMaxDistance(Vec3 target) {
        double maxDistance = (double) BloodMarksConfig.get(BloodMarksConfig.BLOOD_SPRAY_RADIUS);
        double dx = target.x - originX;
        double dz = target.z - originZ;
        double distSq = dx * dx + dz * dz;
        if (distSq <= maxDistance * maxDistance) {
            return target;
        }
        double dist = Math.sqrt(distSq);
        double scale = maxDistance / dist;
        this.xd = 0;
        this.zd = 0;
        return new Vec3(originX + dx * scale, target.y, originZ + dz * scale);
    }

    /**
     * Confirms the puddle still rests on attachedFace of attachedBlockPos; cheap checks reuse a
     * cached snapshot, and a failed check hands off to runoff, removes, or drops the puddle.
     */
    private void checkSupport() {
        long supportTimed = BloodTimings.start();
        try {
            if (this.attachedBlockPos == null) {
                return;
            }
            // A detached slide has no support to check.
            if (this.runoff.isDetached()) {
                return;
            }
            BlockPos pos = this.attachedBlockPos;
            // Since this runs only when (age + phase) % 4 == 0, one call in four is full, namely
            // when the sum is a multiple of 16.
            boolean full = (this.age + this.supportPhase & 0xf) == 0;
            // The fast path needs a non-full check, no nearby model, a cached snapshot, the same
            // face and position, and identical support and cover block states.
            if (!full && !modelNear && this.supportState != null
                    && this.attachedFace == this.supportFace && this.x == supportX
                    && this.y == supportY && this.z == supportZ && pos.equals(supportPos)
                    && this.level.getBlockState(pos) == supportState
                    && this.level.getBlockState(pos.relative(this.attachedFace)) == coverState) {
                return;
            }
            this.supportState = null; // a block change below must not seed the fast path
            Vec3 point = new Vec3(this.x, this.y, this.z);
            Vec3 normal = Vec3.atLowerCornerOf(this.attachedFace.getNormal());
            // Contact probe along the face normal, from 0.02 in front of the puddle to 0.04 behind
            // it.
            BlockHitResult contact = BloodSurfaceAccess.clip(this.level,
                    point.add(normal.scale(0.02)),
                    point.subtract(normal.scale(0.04)));
            // Contact counts only if the ray hits the same face of the same block.
            if (contact.getType() == HitResult.Type.BLOCK
                    && contact.getDirection() == this.attachedFace
                    && contact.getBlockPos().equals(pos)) {
                // Model proximity is refreshed only on full checks.
                if (full) {
                    // modelNear is refreshed only on full checks; while true the fast path stays
                    // off.
                    this.modelNear = BloodSurfaceAccess.hold(this.level, pos);
                }
                BlockState support = this.level.getBlockState(pos);
                BlockState cover = this.level.getBlockState(pos.relative(this.attachedFace));
                // Block-entity surfaces are never cached for the fast path.
                if (!support.hasBlockEntity() && !cover.hasBlockEntity()) {
                    this.supportState = support;
                    this.coverState = cover;
                    this.supportPos = pos;
                    this.supportFace = this.attachedFace;
                    this.supportX = this.x;
                    this.supportY = this.y;
                    this.supportZ = this.z;
                }
                return;
            }
            // If runoff accepts the detach, the puddle stays settled as a detached slide; the flag
            // is true only for non-micro puddles with falling enabled.
            if (runoff.detachSource(!this.microPuddle
                    && (boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_FALLS_WHEN_BLOCK_BREAKS))) {
                // The runoff takes over; reproject on the next update.
                this.projectionTick = Long.MIN_VALUE;
                return;
            }
            // Micro puddles, or any puddle when falling is disabled, simply vanish with their
            // support.
            if (this.microPuddle
                    || !(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_FALLS_WHEN_BLOCK_BREAKS)) {
                remove();
                return;
            }

            // Lift off the lost surface and fall as a droplet again.
            setPos(this.x + normal.x * 0.03, this.y + normal.y * 0.03, this.z + normal.z * 0.03);
            // Restarts flight with a slight downward speed and no horizontal motion.
            fall(0.0, -0.02, 0.0);
        } finally {
            BloodTimings.stop(BloodTimings.Work.SUPPORT, supportTimed);
        }
    }

    /** Detaches from the surface and returns to flight. */
    private void fall(double dx, double dy, double dz) {
        // Clears every settled-state piece (budget entry, batch entry, mesh cache, masks, runoff
        // and attachment), so a later landing starts from scratch.
        BloodParticleBudget.PROJECTIONS.cancel(this);
        this.state = State.FLYING;
        BloodSurfaceBatch.remove(this);
        // Forces re-rasterization after the next landing even if geometry returns the same mesh
        // instance.
        this.previousMaskMesh = null;
        this.baseMask = Map.of();
        this.runoff.clear();
        this.runoffMotion.clear();
        this.attachedFace = null;
        this.attachedBlockPos = null;
        this.projectionTick = Long.MIN_VALUE;
        this.dripMask = Map.of();
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // The spray radius is measured from where the fall starts.
        this.originX = this.x;
        this.originZ = this.z;
        // A new flight gets a fresh MAX_FLIGHT_TICKS allowance.
        this.flightAge = 0;
        this.spreadAmount = 0.0;
        this.settledAtAge = this.age;
        resetStreak();
    }

    /**
     * Floor puddles follow blocks that carry them; if no carrying top is found ahead, the puddle
     * drops off. Detached puddles don't ride.
     */
    private void ride() {
        // Only attached floor puddles ride; wall, ceiling and detached puddles stay put.
        if (this.attachedBlockPos == null || this.attachedFace != Direction.UP
                || this.runoff.isDetached()) {
            return;
        }
        // Null means the block under the puddle does not carry it this tick.
        Vec3 motion = BloodSurfaceAccess.carries(this.level, this.attachedBlockPos);
        if (motion == null) {
            return;
        }
        // step is the horizontal carry speed plus 0.125; the probes start step above, then 0.05
        // above, and both reach step below. Motion (0.1, 0, 0) gives step 0.225.
        Vec3 ahead = new Vec3(this.x + motion.x, this.y + motion.y, this.z + motion.z);
        double step = Math.sqrt(motion.x * motion.x + motion.z * motion.z) + 0.125;
        for (double up : new double[] { step, 0.05 }) {
            BlockHitResult top = BloodSurfaceAccess.clip(this.level,
                    ahead.add(0.0, up, 0.0), ahead.add(0.0, -step, 0.0));
            // Accepted only on an upward face of a block that itself carries.
            if (top.getType() == HitResult.Type.BLOCK && top.getDirection() == Direction.UP
                    && BloodSurfaceAccess.carries(this.level, top.getBlockPos()) != null) {
                // Follows the carrier and forces a reprojection at the new place.
                this.setPos(top.getLocation().x, top.getLocation().y, top.getLocation().z);
                this.attachedBlockPos = top.getBlockPos();
                this.projectionTick = Long.MIN_VALUE;
                return;
            }
        }
        // No carrying top ahead: lift 0.03 off the surface and fall, keeping the carry's
        // horizontal motion.
        this.setPos(this.x, this.y + 0.03, this.z);
        fall(motion.x, -0.02, motion.z);
    }

    /** Releases runoff, batch and budget entries before removing. */
    @Override
    public void remove() {
        // Every removal path in this class goes through here, including lifetime end, exhausted
        // supply and washed-out projection.
        this.runoff.clear();
        this.runoffMotion.clear();
        BloodSurfaceBatch.remove(this);
        BloodParticleBudget.PROJECTIONS.cancel(this);
        super.remove();
    }

    /**
     * Periodically lets a ceiling puddle emit a falling streak and drains the pixels it came from.
     */
    private void tickCeilingStreak() {
        long streakTimed = BloodTimings.start();
        try {
            // Micro puddles, flying drops and a disabled config never stream.
            if (microPuddle || this.state != State.SETTLED
                    || !(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_ENABLED)) {
                return;
            }
            // The first attempt waits 10–30 ticks after landing, later ones 20–50.
            if (--this.dripWait > 0) {
                return;
            }
            // The next wait is rolled before the attempt, so failed attempts also wait a full
            // interval.
            this.dripWait = 20 + this.random.nextInt(31);
            this.dripAnchor = BloodSurfaceBatch.drip(this.dripMask, this.color, null, this.random.nextDouble());
            if (this.dripAnchor == null) {
                return;
            }
            Vec3 point = new Vec3(this.dripAnchor.x(), this.dripAnchor.y(), this.dripAnchor.z());
            // Probe from 0.02 below to 0.04 above the anchor, requiring a downward-facing block
            // face, i.e. a ceiling still present there.
            BlockHitResult support = BloodSurfaceAccess.clip(this.level,
                    point.add(0.0, -0.02, 0.0),
                    point.add(0.0, 0.04, 0.0));
            if (support.getType() != HitResult.Type.BLOCK
                    || support.getDirection() != Direction.DOWN) {
                return;
            }
            Vec3 from = BloodSurfaceAccess.dripFrom(this.level, point,
                    this.level.getGameTime());
            if (from == null) {
                return;
            }
            // Growth range from config; max is clamped to min so the random bound is at least 1.
            int min = (int) BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MIN_TICKS);
            int max = Math.max(min, (int) BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MAX_TICKS));
            Set<SurfacePixel> emitted = BloodSupply.emissionCells(this.dripMask, this.dripAnchor);
            // The emitting pixels are drained only once the streak has actually spawned.
            if (!emitted.isEmpty() && BloodFallingStreamParticle.spawn(this.level,
                    new CeilingDrips.Point(from.x, from.y, from.z), this.sprites, this.color,
                    StreakTiming.duration(min + this.random.nextInt(max - min + 1)))) {
                BloodSurfaceBatch.consumeCeiling(emitted, this.color);
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.STREAK, streakTimed);
        }
    }

    /** Parent side of the streak: drains the pixels the streak emitted, in stamp space. */
    void consumeCeiling(Set<SurfacePixel> pixels) {
        // Maps emitted pixels back to baseMask pixels; a runoff-moved pixel yields its sources,
        // and an unmapped pixel stands for itself only while wall sliding is off.
        HashSet<SurfacePixel> source = new HashSet<>();
        for (SurfacePixel pixel : pixels) {
            List<SurfacePixel> mapped = runoff.sourcesAt(pixel);
            if (!mapped.isEmpty()) {
                source.addAll(mapped);
                continue;
            }
            if (!(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS)) {
                source.add(pixel); // without runoff the emitted pixel is its own source
            }
        }
        // False means nothing was drained, so the published mask stays as it is.
        if (!supply.consume(this.baseMask, source)) {
            return;
        }
        if (supply.exhausted()) {
            remove();
            return;
        }
        // Removes the emitted pixels from the published mask and resends it at the current alpha.
        this.dripMask = BloodSupply.without(this.dripMask, pixels);
        BloodSurfaceBatch.put(this.level, this, this.dripMask, this.color, this.alpha);
        // Reproject on the next update.
        this.projectionTick = Long.MIN_VALUE;
    }

    /**
     * Settles a small puddle directly at a hit and puffs a little spray off the seen face.
     */
    static void depositMicroPuddle(ClientLevel level, SpriteSet sprites, int color, BlockHitResult hit) {
        // Treats the hit's own location and face as the seen point.
        depositMicroPuddle(level, sprites, color, hit, hit.getLocation(), hit.getDirection());
    }

    /**
     * Creates a puddle already settled on the hit face, skipping flight, and puffs two small
     * sprays from the seen point 0.015 off seenFace.
     */
    static void depositMicroPuddle(ClientLevel level, SpriteSet sprites, int color,
            BlockHitResult hit, Vec3 seen, Direction seenFace) {
        Vec3 at = hit.getLocation();
        BloodGroundParticle puddle = new BloodGroundParticle(level,
                at.x, at.y, at.z, sprites, color, 0.14705881f, 0.0, 0.0, 0.0, true);
        // splashAt stays null and pendingLandingSplash is false for micro puddles, so no landing
        // splash follows.
        puddle.state = State.SETTLED;
        puddle.attachedBlockPos = hit.getBlockPos();
        puddle.attachedFace = hit.getDirection();
        puddle.beginContact();
        Minecraft.getInstance().particleEngine.add(puddle);

        // Puff velocity: up to ±0.0125 of jitter plus 0.02 along the normal horizontally, and
        // 0.025 × normal.y vertically.
        Vec3 normal = Vec3.atLowerCornerOf(seenFace.getNormal());
        Vec3 start = seen.add(normal.scale(0.015));
        for (int i = 0; i < 2; i++) {
            Minecraft.getInstance().particleEngine.add(new BloodPuffParticle(level,
                    start.x, start.y, start.z, sprites, color,
                    0.2f,
                    (level.random.nextDouble() - 0.5) * 0.025
                            + normal.x * 0.02,
                    normal.y * 0.025,
                    (level.random.nextDouble() - 0.5) * 0.025
                            + normal.z * 0.02));
        }
    }

    /**
     * Runs on landing and on fall, so each settled period starts with a fresh first wait.
     */
    private void resetStreak() {
        this.dripAnchor = null;
        this.dripWait = firstStreakWait();
    }

    /**
     * 10 to 30 ticks inclusive.
     */
    private int firstStreakWait() {
        return 10 + this.random.nextInt(21);
    }

    /**
     * SurfaceFrame.valueOf matches by constant name, so the Direction name must exist in
     * SurfaceFrame. Ordinary drops arm the landing splash here.
     */
    private void beginContact() {
        long contactTimed = BloodTimings.start();
        try {
            this.pendingLandingSplash = !this.microPuddle;
            Map<SurfaceRaster.Plane, PuddleMask> seed = HitFeedback.contact(
                    SurfaceFrame.valueOf(this.attachedFace.name()), this.x, this.y, this.z,
                    BloodSurfaceAccess.runoffSpace(this.level));
            if (!seed.isEmpty()) {
                publishMask(seed);
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.CONTACT, contactTimed);
        }
    }

    private void publishMask(Map<SurfaceRaster.Plane, PuddleMask> mask) {
        // During the scale-in an empty mask never replaces an already published one, which keeps
        // the contact seed visible while the projection is still tiny.
        if (mask.isEmpty() && this.settledAge < SPAWN_ANIM_TICKS && !this.dripMask.isEmpty()) {
            return;
        }
        this.dripMask = mask;
        BloodSurfaceBatch.put(this.level, this, mask, this.color, this.alpha);
        // The landing splash fires once, on the first non-empty mask, at the seen point or else at
        // the current position.
        if (this.pendingLandingSplash && !mask.isEmpty()) {
            this.pendingLandingSplash = false;
            spawnLandingSplash(this.splashAt != null
                    ? this.splashAt
                    : new Vec3(this.x, this.y, this.z));
            this.splashAt = null;
        }
    }

    /** Spawns a few puffs where the drop landed. */
    private void spawnLandingSplash(Vec3 at) {
        // Recovers the size multiplier from quadSize, at least 1: quadSize 1.7 gives 2, so the
        // puffs get 3.2.
        float sizeMultiplier = Math.max(1f, this.quadSize / 0.85f);
        // Two or three puffs.
        int count = 2 + this.random.nextInt(2);
        for (int i = 0; i < count; i++) {
            double puffDx = (this.random.nextDouble() - 0.5) * 0.1;
            double puffDy = 0.02
                    + this.random.nextDouble() * 0.05;
            double puffDz = (this.random.nextDouble() - 0.5) * 0.1;
            BloodPuffParticle puff = new BloodPuffParticle(this.level,
                    at.x, at.y, at.z,
                    this.sprites, this.color, sizeMultiplier * 1.6f,
                    puffDx, puffDy, puffDz);
            Minecraft.getInstance().particleEngine.add(puff);
        }
    }

    private void tickSpread() {
        // Reset first, so every early return leaves a speed of 0 for the projection interval.
        this.spreadSpeed = 0.0;
        // With wall sliding off, spreadAmount stays where it is.
        if (this.attachedFace == null
                || !(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS)) {
            return;
        }
        // Micro puddles reach 0.15 × quadSize; others quadSize/16 × 2 × slowdown seconds, e.g.
        // quadSize 0.85 and slowdown 100 give 0.053125 × 2 × 5 ≈ 0.531.
        double extent = this.microPuddle
                ? this.quadSize * 0.15
                : (this.quadSize / TEXTURE_RESOLUTION_PX) * 2.0f
                        * (this.spreadSlowdownTicks / 20.0);
        double next;
        if (this.runoff.isDetached()) {
            // A detached slide keeps its current spread.
            next = this.spreadAmount;
        } else if (this.attachedFace == Direction.UP) {
            // Floors spread by settled ticks over flatSpreadTicks.
            next = PoolSpread.distance(this.age + 1 - this.settledAtAge,
                    this.flatSpreadTicks, extent);
        } else {
            // Walls and ceilings follow LifetimeSpread over the remaining lifetime.
            next = LifetimeSpread.distance(this.settledAtAge, this.age + 1, this.lifetime,
                    this.spreadSlowdownTicks, extent);
        }
        // Growth this tick, never negative; it lengthens or shortens the projection interval.
        this.spreadSpeed = Math.max(0.0, next - this.spreadAmount);
        this.spreadAmount = next;
        // Spread over the first settled tick.
        double initialSpeed = this.attachedFace == Direction.UP
                ? PoolSpread.distance(1, this.flatSpreadTicks, extent)
                : LifetimeSpread.distance(this.settledAtAge, this.settledAtAge + 1,
                        this.lifetime, this.spreadSlowdownTicks, extent);
        // Runoff motion can raise spreadSpeed too, so a flowing slide reprojects as often as it
        // needs.
        double motionSpeed = runoffMotion.advance(this.spreadAmount, this.runoff.isFlowing(),
                initialSpeed, this.age + 1 - this.settledAtAge, this.lifetime - this.settledAtAge);
        this.spreadSpeed = Math.max(this.spreadSpeed, motionSpeed);
    }

    private float spawnAnimScale() {
        // Micro puddles appear at full size; others scale in by settledAge.
        return this.microPuddle ? 1f : HitFeedback.puddleScale(this.settledAge);
    }

    @Override
    public AABB getRenderBoundingBox(float partialTick) {
        // A settled puddle draws through the batch and may cover several blocks, so it gets an
        // unbounded box while settled.
        return this.state == State.SETTLED ? AABB.INFINITE : super.getRenderBoundingBox(partialTick);
    }

    @NotNull
    public ParticleRenderType getRenderType() {
        return BloodDecalRenderType.INSTANCE;
    }

    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Dead or nearly invisible particles draw nothing.
        if (!this.isAlive() || this.alpha <= 0.01f) {
            return;
        }
        // Settled geometry is drawn through the surface batch; only the flight dot renders here.
        if (this.state == State.FLYING) {
            renderFlyingDot(buffer, camera, partialTick);
        }
    }

    // Light is sampled at most once per tick.
    private int lightAge = -1;
    private int light;

    @Override
    protected int getLightColor(float partialTick) {
        // lightAge starts at −1, so the first call always samples; later calls in the same tick
        // reuse the value.
        if (this.lightAge != this.age) {
            this.lightAge = this.age;
            this.light = super.getLightColor(partialTick);
        }
        return this.light;
    }

    /**
     * Draws at the partial-tick position between the previous and current tick.
     */
    private void renderFlyingDot(VertexConsumer buffer, Camera camera, float partialTick) {
        double ox = Mth.lerp(partialTick, this.xo, this.x);
        double oy = Mth.lerp(partialTick, this.yo, this.y);
        double oz = Mth.lerp(partialTick, this.zo, this.z);
        BloodDropRenderer.render(this.dropVariant, this.mirroredDrop, ox, oy, oz,
                this.flyingSize, this.color, this.alpha, getLightColor(partialTick), buffer, camera);
    }

    /**
     * Factory for BloodParticleOptions; each particle takes its colour and size multiplier from
     * the options.
     */
    public static class Provider implements ParticleProvider<BloodParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(BloodParticleOptions options, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            long spawnTimed = BloodTimings.start();
            try {
                // Effects can be switched off on the client.
                if (!(boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
                    return null;
                }
                return new BloodGroundParticle(level, x, y, z, this.sprites,
                        options.color(), options.sizeMultiplier(), dx, dy, dz);
            } finally {
                BloodTimings.stop(BloodTimings.Work.SPAWN, spawnTimed);
            }
        }
    }

    /**
     * The frame and u/v bounds of the last projection, plus the puddle's coordinate along the
     * normal.
     */
    private record Projection(SurfaceFrame frame,
            double centerSearch, double minU, double maxU, double minV, double maxV) {}

    /**
     * Reprojects the settled puddle at an interval that lengthens as spreading slows, and returns the
     * cached projection in between.
     */
    private Projection updateProjection(Direction face) {
        // Half extent is half the scaled quad, plus spreadAmount on floors and ceilings: quadSize
        // 0.85, scale 1 and spread 0.2 give 0.625. Walls grow through minU/minV in project
        // instead.
        double half = this.quadSize * spawnAnimScale() * 0.5
                + (face == Direction.UP || face == Direction.DOWN ? this.spreadAmount : 0.0);
        // Too small, no face or not settled: the local mask is cleared and null is returned.
        if (half <= 1e-05 || face == null || this.state != State.SETTLED) {
            this.dripMask = Map.of();
            return null;
        }
        // A queued lay must run before another projection is started.
        if (this.layingDue) {
            // A lay is already queued for this particle.
            return this.cachedProjection;
        }
        long now = this.level.getGameTime();
        // During the landing scale-in, reproject every other tick.
        int interval = this.settledAge < SPAWN_ANIM_TICKS
                ? 2
                : LifetimeSpread.projectionInterval(this.spreadSpeed);
        // Long.MIN_VALUE marks "project now", set by landing, ride, support loss and draining.
        if (this.projectionTick != Long.MIN_VALUE
                && now - this.projectionTick < interval) {
            return this.cachedProjection;
        }
        // No budget left: before the first projection there is nothing cached to return.
        if (!BloodParticleBudget.PROJECTIONS.acquire(this, now)) {
            // Out of budget this tick; try again on a later one.
            return this.projectionTick == Long.MIN_VALUE ? null : this.cachedProjection;
        }
        // The budget slot is taken and the work waits for layDue; the old projection stays in use
        // until then.
        if (FrameLaying.ENABLED) {
            // Defer the projection to the frame laying pass.
            this.layingDue = true;
            this.layingTick = now;
            FrameLaying.add(this);
            return this.cachedProjection;
        }

        // The elapsed time is charged to the budget and to the timings.
        long began = BloodTimings.always();
        try {
            return project(face, half, now);
        } finally {
            BloodParticleBudget.PROJECTIONS.spent(System.nanoTime() - began);
            BloodTimings.stop(BloodTimings.Work.PROJECT, began);
        }
    }

    /** Runs a projection deferred to frame laying; returns whether it ran. */
    boolean layDue() {
        // The flag is cleared first, so one queued lay runs at most once.
        if (!this.layingDue) {
            return false;
        }
        this.layingDue = false;
        Direction face = this.attachedFace;
        // Skipped when the particle died, fell, lost its face or belongs to a level the client no
        // longer shows.
        if (!this.isAlive() || this.state != State.SETTLED || face == null
                || this.level != net.minecraft.client.Minecraft.getInstance().level) {
            return false;
        }
        // Same half extent as updateProjection, recomputed because spread may have grown since
        // queuing.
        double half = this.quadSize * spawnAnimScale() * 0.5
                + (face == Direction.UP || face == Direction.DOWN ? this.spreadAmount : 0.0);
        if (half <= 1e-05) {
            this.dripMask = Map.of();
            return false;
        }
        long began = BloodTimings.always();
        try {
            project(face, half, this.layingTick);
            return true;
        } finally {
            BloodParticleBudget.PROJECTIONS.spent(System.nanoTime() - began);
            BloodTimings.stop(BloodTimings.Work.PROJECT, began);
        }
    }

    /** Drops a pending frame lay. */
    void forgetLaying() {
        this.layingDue = false;
    }

    private Projection project(Direction face, double half, long now) {
        // washedOut removes the particle before any work is done.
        if (BloodSurfaceBatch.washedOut(this)) {
            remove();
            return null;
        }

        // A detached slide only advances its runoff.
        if (this.runoff.isDetached()) {
            long running = BloodTimings.start();
            Map<SurfaceRaster.Plane, PuddleMask> mask = this.runoff.update(this.supply.filter(this.baseMask),
                    SurfaceFrame.valueOf(face.name()), this.x, this.y, this.z, runoffMotion.distance(),
                    BloodSurfaceAccess.runoffSpace(this.level));
            BloodTimings.stop(BloodTimings.Work.PROJECT_RUNOFF, running);
            if (!mask.equals(this.dripMask)) {
                publishMask(mask);
            }
            this.projectionTick = now;
            return this.cachedProjection;
        }

        // Axis indices follow comp: 0 is x, 1 is y, other values are z.
        SurfaceFrame frame = SurfaceFrame.valueOf(face.name());
        int searchIdx = frame.normalAxis, uIdx = frame.uAxis, vIdx = frame.vAxis;
        Vec3 center = new Vec3(this.x, this.y, this.z);
        double centerU = BloodGroundParticle.comp(center, uIdx);
        double centerV = BloodGroundParticle.comp(center, vIdx);
        // On walls the vertical axis grows only downward: centerV 64.5, half 0.425 and spread 0.3
        // give minV 63.775 and maxV 64.925.
        double minU = centerU - half - (uIdx == 1 ? this.spreadAmount : 0.0);
        double maxU = centerU + half;
        double minV = centerV - half - (vIdx == 1 ? this.spreadAmount : 0.0);
        double maxV = centerV + half;
        double centerSearch = BloodGroundParticle.comp(center, searchIdx);

        Projection projection = new Projection(frame, centerSearch, minU, maxU, minV, maxV);

        long collecting = BloodTimings.start();
        this.projectionCandidates.clear();
        this.wrapSolids.clear();
        this.floorSolids.clear();
        // Search from just in front of the puddle plane into the surface.
        int searchStep = -frame.normalSign;
        // With normalSign 1 and centerSearch 64.0, the cursor starts at 65 and steps down;
        // totalSteps is ceil(2.0) + 1 = 3.
        int cursorStart = Mth.floor(centerSearch + frame.normalSign);
        int totalSteps = Mth.ceil(MAX_PROJECTION_DEPTH) + 1;
        // Block columns covering the extent, plus one extra column below on a vertical axis: minU
        // 3.2 and maxU 4.7 give columns 3 and 4.
        for (int bu = Mth.floor(minU) - (uIdx == 1 ? 1 : 0); bu <= Mth.floor(maxU); bu++) {
            for (int bv = Mth.floor(minV) - (vIdx == 1 ? 1 : 0); bv <= Mth.floor(maxV); bv++) {
                collectColumn(searchIdx, uIdx, vIdx, bu, bv, cursorStart, searchStep, totalSteps,
                        centerSearch, minU, maxU, minV, maxV);
            }
        }
        BloodTimings.stop(BloodTimings.Work.PROJECT_COLLECT, collecting);

        long resolving = BloodTimings.start();
        // The mesh is compared by identity below; the same instance means the geometry did not
        // change.
        DecalGeometry.Mesh mesh = this.geometry.resolve(
                new DecalGeometry.Bounds(frame, centerSearch, minU, maxU, minV, maxV),
                this.projectionCandidates, this.wrapSolids, this.floorSolids);
        BloodTimings.stop(BloodTimings.Work.PROJECT_RESOLVE, resolving);

        long stamping = BloodTimings.start();
        if (this.previousMaskMesh != mesh) {
            this.previousMaskMesh = mesh;
            // Copies the sprite pixels row by row into the image; the last flag is true only for
            // non-micro puddles.
            if (this.surfaceImage == null) {
                NativeImage image = this.sprite.contents().getOriginalImage();
                int width = this.sprite.contents().width();
                int height = this.sprite.contents().height();
                int[] pixels = new int[width * height];
                for (int v = 0; v < height; v++) {
                    for (int u = 0; u < width; u++) {
                        pixels[v * width + u] = image.getPixelRGBA(u, v);
                    }
                }
                this.surfaceImage = new SurfaceRaster.Image(pixels, width, height,
                        !this.microPuddle);
            }
            Map<SurfaceRaster.Plane, PuddleMask> rasterized = SurfaceRaster.rasterize(
                    new DecalGeometry.Bounds(frame, centerSearch, minU, maxU, minV, maxV),
                    mesh, this.surfaceImage);
            // Adopt only a new coverage.
            if (!SurfaceRaster.sameCoverage(this.baseMask, rasterized)) {
                this.baseMask = rasterized;
            }
        }
        BloodTimings.stop(BloodTimings.Work.PROJECT_RASTER, stamping);
        // Filtering also updates exhaustion, so it has to run before the exhausted check.
        Map<SurfaceRaster.Plane, PuddleMask> available = this.supply.filter(this.baseMask);
        // A puddle with no supply left expires.
        if (this.supply.exhausted()) {
            remove();
            return null;
        }
        Map<SurfaceRaster.Plane, PuddleMask> mask;
        {
            long running = BloodTimings.start();
            // With wall sliding off, the filtered mask is published without runoff.
            mask = (boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS)
                    ? this.runoff.update(available, frame,
                            this.x, this.y, this.z, this.runoffMotion.distance(),
                            BloodSurfaceAccess.runoffSpace(this.level))
                    : available;
            BloodTimings.stop(BloodTimings.Work.PROJECT_RUNOFF, running);
        }
        // Unchanged masks are not resent to the batch.
        if (!mask.equals(this.dripMask)) {
            publishMask(mask);
        }
        // Records the current game time, not the time passed in, for a non-detached projection.
        this.projectionTick = this.level.getGameTime();
        this.cachedProjection = projection;
        return projection;
    }

    private void collectColumn(int searchIdx, int uIdx, int vIdx,
            int bu, int bv,
            int cursorStart, int searchStep, int totalSteps,
            double centerSearch,
            double extentMinU, double extentMaxU,
            double extentMinV, double extentMaxV) {
        // Walls start one step earlier at the cursor block itself; with normalSign 1 and cursor 65
        // a floor visits 64, 63 and 62.
        for (int i = searchIdx == 1 ? 0 : -1; i < totalSteps; i++) {
            int cursorCoord = cursorStart + searchStep * i;
            int surfaceCoord = cursorCoord + searchStep;
            BlockPos surfacePos = blockPosFromAxes(searchIdx, uIdx, surfaceCoord, bu, bv);
            BlockState state = this.level.getBlockState(surfacePos);
            VoxelShape collision = BloodSurfaceAccess.shape(this.level, surfacePos, state);
            // Blocks without a collision shape are skipped.
            if (collision.isEmpty()) {
                continue;
            }
            collectSurface(searchIdx, uIdx, vIdx, surfacePos, collision,
                    centerSearch, extentMinU, extentMaxU, extentMinV, extentMaxV, searchStep);
        }
    }

    private void collectSurface(int searchIdx, int uIdx, int vIdx,
            BlockPos surfacePos, VoxelShape shape,
            double centerSearch,
            double extentMinU, double extentMaxU,
            double extentMinV, double extentMaxV,
            int searchStep) {
        // Overlap of the whole shape's bounds with the puddle extent; it decides below whether the
        // boxes become projection candidates.
        AABB bounds = shape.bounds();
        double blockOriginU = BloodGroundParticle.comp(surfacePos, uIdx);
        double blockOriginV = BloodGroundParticle.comp(surfacePos, vIdx);
        double minU = Math.max(extentMinU, blockOriginU + BloodGroundParticle.boxMin(bounds, uIdx));
        double maxU = Math.min(extentMaxU, blockOriginU + BloodGroundParticle.boxMax(bounds, uIdx));
        double minV = Math.max(extentMinV, blockOriginV + BloodGroundParticle.boxMin(bounds, vIdx));
        double maxV = Math.min(extentMaxV, blockOriginV + BloodGroundParticle.boxMax(bounds, vIdx));
        List<AABB> boxes = BloodSurfaceAccess.boxes(this.level, surfacePos, shape);
        // Only a downward search from a floor puddle collects floor solids, in world coordinates.
        if (searchIdx == 1 && searchStep == -1) {
            // Floor puddles collect the solids below in world coordinates.
            for (AABB box : boxes) {
                if (this.floorSolids.size() >= 2048) {
                    break;
                }
                this.floorSolids.add(new FloorSurfaceWrap.Box(
                        surfacePos.getX() + box.minX, surfacePos.getX() + box.maxX,
                        surfacePos.getY() + box.minY, surfacePos.getY() + box.maxY,
                        surfacePos.getZ() + box.minZ, surfacePos.getZ() + box.maxZ));
            }
        }
        // For walls, the horizontal axis is z when the normal is x, and x otherwise.
        if (searchIdx != 1) {
            // Wall solids keep their depth relative to the puddle plane.
            int horizontalAxis = searchIdx == 0 ? 2 : 0;
            for (AABB box : boxes) {
                if (this.wrapSolids.size() >= 2048) {
                    break;
                }
                // Multiplying by searchStep makes depth positive into the surface; the depth range
                // is clamped to [−1, MAX_PROJECTION_DEPTH].
                double d0 = ((BloodGroundParticle.comp(surfacePos, searchIdx)
                        + BloodGroundParticle.boxMin(box, searchIdx)) - centerSearch) * searchStep;
                double d1 = ((BloodGroundParticle.comp(surfacePos, searchIdx)
                        + BloodGroundParticle.boxMax(box, searchIdx)) - centerSearch) * searchStep;
                this.wrapSolids.add(new WallSurfaceWrap.Solid(
                        BloodGroundParticle.comp(surfacePos, horizontalAxis)
                                + BloodGroundParticle.boxMin(box, horizontalAxis),
                        BloodGroundParticle.comp(surfacePos, horizontalAxis)
                                + BloodGroundParticle.boxMax(box, horizontalAxis),
                        surfacePos.getY() + box.minY,
                        surfacePos.getY() + box.maxY,
                        Math.max(-1, Math.min(d0, d1)),
                        Math.min(MAX_PROJECTION_DEPTH, Math.max(d0, d1))));
            }
        }
        // Blocks beside the puddle still feed the wrap lists filled above.
        if (minU >= maxU || minV >= maxV) {
            // The block doesn't overlap the puddle; it only feeds the wrap lists.
            return;
        }
        double blockOriginSearch = BloodGroundParticle.comp(surfacePos, searchIdx);
        for (AABB box : boxes) {
            if (this.projectionCandidates.size() >= 2048) {
                break;
            }
            // The box side facing the puddle: its maximum when searching in negative direction,
            // otherwise its minimum.
            double worldNear = blockOriginSearch + (searchStep < 0
                    ? BloodGroundParticle.boxMax(box, searchIdx) : BloodGroundParticle.boxMin(box, searchIdx));
            double depth = (worldNear - centerSearch) * searchStep;
            // Faces slightly in front of the plane still count.
            if (depth < -0.25
                    || depth > MAX_PROJECTION_DEPTH) {
                continue;
            }
            // Clips the box to the overlap of shape and extent; boxes with no area there are
            // skipped.
            double planeMinU = Math.max(minU, blockOriginU + BloodGroundParticle.boxMin(box, uIdx));
            double planeMaxU = Math.min(maxU, blockOriginU + BloodGroundParticle.boxMax(box, uIdx));
            double planeMinV = Math.max(minV, blockOriginV + BloodGroundParticle.boxMin(box, vIdx));
            double planeMaxV = Math.min(maxV, blockOriginV + BloodGroundParticle.boxMax(box, vIdx));
            if (planeMinU >= planeMaxU || planeMinV >= planeMaxV) {
                continue;
            }
            this.projectionCandidates.add(new SurfaceProjection.Face(
                    new SurfaceProjection.Rect(planeMinU, planeMaxU, planeMinV, planeMaxV), depth));
        }
    }

    /**
     * Axis index 0 gives x, 1 gives y, and anything else gives z; the other helpers follow the
     * same mapping.
     */
    private static double comp(Vec3 v, int axisIdx) {
        return switch (axisIdx) {
            case 0 -> v.x;
            case 1 -> v.y;
            default -> v.z;
        };
    }

    private static double comp(BlockPos p, int axisIdx) {
        return switch (axisIdx) {
            case 0 -> p.getX();
            case 1 -> p.getY();
            default -> p.getZ();
        };
    }

    private static double boxMin(AABB box, int axisIdx) {
        return switch (axisIdx) {
            case 0 -> box.minX;
            case 1 -> box.minY;
            default -> box.minZ;
        };
    }

    private static double boxMax(AABB box, int axisIdx) {
        return switch (axisIdx) {
            case 0 -> box.maxX;
            case 1 -> box.maxY;
            default -> box.maxZ;
        };
    }

    /**
     * Puts searchCoord on the search axis, uCoord on uIdx and vCoord on the remaining axis:
     * searchIdx 1 and uIdx 0 give (u, search, v).
     */
    private static BlockPos blockPosFromAxes(int searchIdx, int uIdx, int searchCoord, int uCoord, int vCoord) {
        return new BlockPos(
                searchIdx == 0 ? searchCoord : (uIdx == 0 ? uCoord : vCoord),
                searchIdx == 1 ? searchCoord : (uIdx == 1 ? uCoord : vCoord),
                searchIdx == 2 ? searchCoord : (uIdx == 2 ? uCoord : vCoord));
    }

}
