/*
 * Simulates one client-side blood drop from the moment it is thrown, through flight under drag and
 * gravity, to landing on a block face, where it lives on as a surface stain whose pixel masks are
 * projected onto nearby block geometry and handed to BloodSurfaceBatch. tick runs step. While
 * airborne, step goes through fly and flightStep; once settled it calls ride, the support and
 * washing checks, tickSpread, updateProjection and tickCeilingStreak, and then ages, fades or
 * dries the drop. A landing runs leaveStain, then settleOn, then beginContact. Projection either
 * runs at once or is queued through FrameLaying and finished later in layDue. FOOTPRINT, PROBE and
 * SHIP_POINT are static scratch objects shared by every instance and reused on each call.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodDripSounds;
import dev.pridaria.flow.client.BloodParticleBudget;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.LiveModels;
import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTags;
import dev.pridaria.flow.geometry.BloodSupply;
import dev.pridaria.flow.geometry.CeilingDrips;
import dev.pridaria.flow.geometry.DecalGeometry;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.DropImpact;
import dev.pridaria.flow.geometry.DropPixels;
import dev.pridaria.flow.geometry.FlightShape;
import dev.pridaria.flow.geometry.HitFeedback;
import dev.pridaria.flow.geometry.LifetimeSpread;
import dev.pridaria.flow.geometry.PoolGrowth;
import dev.pridaria.flow.geometry.PoolSpread;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.RunoffMotion;
import dev.pridaria.flow.geometry.ShipPlacing;
import dev.pridaria.flow.geometry.SprayReach;
import dev.pridaria.flow.geometry.StainFootprint;
import dev.pridaria.flow.geometry.StreakTiming;
import dev.pridaria.flow.geometry.StreamPuddle;
import dev.pridaria.flow.geometry.SurfaceFlow;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfacePixel;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.geometry.SurfaceRunoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * One object is both the flying drop and the settled stain; the settled flag selects which path
 * step takes and what render draws.
 */
public final class BloodDropParticle extends TextureSheetParticle implements DriedLayer.Wet {
    /**
     * Sentinel for projectionTick meaning "never projected". updateProjection skips its interval
     * test when it sees this value, so setting it forces a projection on the next eligible tick.
     */
    private static final long NEVER = Long.MIN_VALUE;
    private static final float BASE_SIZE = 0.85f;
    private static final float BURST_SIZE = 0.9775f;
    /**
     * Subtracted from yd on every flight tick; horizontal speed is reduced by drag instead.
     */
    private static final double FALL_PER_TICK = 0.0441f;
    /**
     * A drop still airborne after this many flight ticks is removed.
     */
    private static final int LONGEST_FLIGHT = 200;
    /**
     * The distance in front of the face where the support probe ray starts, and how far below a
     * ceiling anchor the drip check ray starts.
     */
    private static final double PROBE_OUT = 0.02;
    /**
     * How far past the face the probe rays reach. It is also the offset outward from the face at
     * which stream puddles are spawned.
     */
    private static final double PROBE_IN = 0.04;
    /**
     * The lift off the surface given to a drop that lets go, together with the small downward
     * start speed on the next line.
     */
    private static final double LET_GO_LIFT = 0.03;
    private static final double LET_GO_SPEED = -0.02;
    /**
     * Half-sizes at or below this skip projection and clear the mask.
     */
    private static final double SMALLEST_HALF = 1.0E-5;
    /**
     * Indexed by Direction.ordinal(), so the code relies on SurfaceFrame's constants being
     * declared in the same order as Direction's.
     */
    private static final SurfaceFrame[] FRAMES = SurfaceFrame.values();
    private static final StainFootprint FOOTPRINT = new StainFootprint();
    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
    private static final DropPixels.Shape SCRATCH = new DropPixels.Shape();
    /**
     * The shared empty run list, drawn until renderFlyingDot computes a real shape.
     */
    private static final int[] NO_RUNS = new int[0];

    private final SpriteSet sprites;
    private final int color;
    private final boolean micro;
    /**
     * A random offset from 0 to 3 added to age. It staggers the every-fourth-tick and
     * every-sixteenth-tick checks so that drops do not all do their work on the same tick.
     */
    private final int supportPhase;
    private final DropPixels.Plan plan;
    private final int pixels;
    /**
     * The cached pixel runs for the flying dot. runsAt holds the key they were drawn for. Real
     * keys are either at least 0 (flying) or at most -769 (settled), so -1 never matches one and
     * forces a redraw.
     */
    private int[] runs = NO_RUNS;
    private int runsExtent;
    private double runsAt = -1;
    private final double drag;
    /**
     * Always 0 for micro drops. A nonzero id seeds the deterministic random source and ties the
     * drop to DriedLayer.
     */
    private final int id;
    private final RandomSource shaped;
    /**
     * dryStep runs from 0 to DRYING_STEPS. shown is the color currently drawn for that step.
     */
    private int dryStep;
    private int shown;
    static final int DRYING_STEPS = 8;
    /**
     * told becomes true once the stain has been handed to DriedLayer. After that the drop only
     * lingers until age passes toldUntil.
     */
    private boolean told;
    private boolean washed;
    private int toldUntil;
    static final int WAIT_FOR_DRIED = 100;
    private boolean settled;
    private int flightAge;
    private BlockPos supportPos;
    private Direction face;
    private SurfaceFrame frame;
    private final int spreadSlowdownTicks;
    private final int flatSpreadTicks;
    /**
     * The spread distance the stain grows toward. It is set in the constructor and may be replaced
     * by thrown.
     */
    private double extent;
    /**
     * A flight tick limit; 0 means none. Landing clears it so that a later fall is not cut short.
     */
    private int stopAt;
    private int settledAge;
    /**
     * The age at landing. Spread curves are timed from here.
     */
    private int settledAtAge;
    private double spreadAmount;
    private double spreadSpeed;
    private double initialSpeed;
    /**
     * Nonzero only for stream puddles, where it links the puddle to the drop that fed it. number()
     * reports this link in place of the puddle's own id.
     */
    private int parent;
    private int streams;

    int parent() {
        return parent;
    }

    int number() {
        return parent != 0 ? parent : id;
    }

    /**
     * A stain counts as wet only while it is settled, not yet handed to DriedLayer, not washed,
     * and within its lifetime.
     */
    boolean wet() {
        return settled && !told && !washed && age <= lifetime;
    }

    private final RunoffMotion runoffMotion;
    private SurfaceRaster.Image landed;
    private SurfaceRaster.Image landedSmooth;
    private SurfaceRaster.Image landedBody;
    private Map<Long, Integer> landedApart = Map.of();
    private PoolGrowth.Pool growth;
    private SurfaceRaster.Image grown;
    private int grownAt = -1;
    private long poolSeed;
    private double poolScale = Double.NaN;
    private boolean porousGround;
    private double landedHalf;
    private boolean stainShown;
    private boolean fallen;
    private boolean stamped;
    private long projectionTick = NEVER;
    private long layingTick;
    private boolean layingDue;
    private Map<SurfaceRaster.Plane, PuddleMask> dripMask = Map.of();
    private Map<SurfaceRaster.Plane, PuddleMask> baseMask = Map.of();
    private int dripWait;
    private float sentAlpha = Float.NaN;
    private Stain stain;

    /**
     * State tied to the surface stain. It is created on the first settleOn and kept across falls;
     * fall clears its meshes, runoff and tread state.
     */
    private static final class Stain {
        final SurfaceRunoff runoff = new SurfaceRunoff();
        final BloodSupply supply = new BloodSupply();
        final DecalGeometry geometry = new DecalGeometry();
        DecalGeometry.Mesh stamped;
        DecalGeometry.Mesh runoffGround;
        SurfaceRaster.Image stampedImage;
        SurfaceFlow flow;
        Map<SurfaceRaster.Plane, PuddleMask> flowFrom;
        Map<SurfaceRaster.Plane, PuddleMask> flowShown;
        Map<SurfaceRaster.Plane, PuddleMask> flowLaid;
        /**
         * Drain counts for each pixel on flowing stains. drains is bumped on each drain, and
         * flowDrains records the count last applied, so publishFlow knows when to subtract the
         * drains again.
         */
        final Map<SurfacePixel, Integer> drained = new HashMap<>();
        int drains;
        int flowDrains;
        /**
         * Tread counts for each pixel. untrodden holds the mask as it was before the trodden
         * pixels were taken out; laidFrom and publishMask compare against it.
         */
        final Map<SurfacePixel, Integer> trodden = new HashMap<>();
        Map<SurfaceRaster.Plane, PuddleMask> untrodden;
    }
    /**
     * modelNear and the known* fields cache the result of the last support check so that
     * supportStep can skip the ray when nothing has moved or changed.
     */
    private boolean modelNear = true;
    private boolean supportKnown;
    private BlockState supportState;
    private BlockState coverState;
    private BlockPos knownPos;
    private Direction knownFace;
    private double knownX;
    private double knownY;
    private double knownZ;
    static final int FADE_STEPS = 16;
    static final float DROP_IN_WATER = 12.0F;
    private int waited;
    static final int MOST_WAITS = 10;
    static final double SHEDS_FROM = 0.3;
    static final double SHEDS_MOST = 0.6;
    static final int FLECK_PIXELS = 5;
    private static final int NEAR_PIXELS = 3;

    /**
     * Creates a drop with id 0, so it uses the particle's own random source.
     */
    private BloodDropParticle(
            ClientLevel world, SpriteSet sprites,
            int rgb, float size, boolean micro,
            double px, double py, double pz
    ) {
        this(world, sprites, rgb, size, micro, px, py, pz, 0);
    }

    private BloodDropParticle(
            ClientLevel world, SpriteSet sprites,
            int rgb, float size, boolean micro,
            double px, double py, double pz,
            int id
    ) {
        super(world, px, py, pz);
        this.sprites = sprites;
        this.color = rgb;
        this.shown = rgb;
        this.micro = micro;
        // A micro drop is always given id 0, whatever id it was passed.
        this.id = micro ? 0 : id;
        // For a nonzero id the seed comes only from the id, so drops created with the same id draw
        // the same shape, timings and lifetime.
        this.shaped = this.id == 0 ? this.random
                : RandomSource.create(this.id * -7_046_029_254_386_353_131L ^ 0x2545_F491_4F6C_DD1DL);
        this.runoffMotion = new RunoffMotion(this.shaped.nextLong());
        // Uses the per-particle random, so the phase differs even between drops that share an id.
        this.supportPhase = this.random.nextInt(4);

        this.quadSize = BASE_SIZE * size;
        this.pixels = micro ? 0 : DropPixels.count(size);
        this.drag = SprayReach.drag(size);
        this.plan = micro ? null : DropPixels.Plan.of(this.shaped.nextLong(), this.pixels);
        this.hasPhysics = false;
        this.gravity = 0.0f;
        // Micro drops use the stream fill sprite when it is available. Otherwise a sprite is
        // chosen at random out of 16.
        this.setSprite(micro && BloodStreamSprites.sprites != null
                ? BloodStreamSprites.fill()
                : sprites.get(this.random.nextInt(16), 15));

        // A number of ticks from 40 to 140. Wall spread uses it, and it also scales extent.
        this.spreadSlowdownTicks = 40 + this.shaped.nextInt(101);
        // A base of 140 to 340 ticks, scaled by the pool-spread seconds over 12. For example, a
        // base of 240 with 6 seconds configured gives round(120.0) = 120. The result is at least 1
        // tick.
        this.flatSpreadTicks = (int) Math.max(1, Math.round(
                (140 + this.shaped.nextInt(201))
                        * BloodMarksConfig.get(BloodMarksConfig.POOL_SPREAD_SECONDS) / 12.0
        ));
        // Micro drops use 0.15 of the quad size. Other drops use across()/16 × 2 × slowdown/20 ×
        // POOL_SIZE; for example, across 4, slowdown 60 and pool size 1 give 0.25 × 2 × 3 = 1.5.
        this.extent = micro
                ? this.quadSize * 0.15
                : across() / 16.0
                * 2.0
                * (this.spreadSlowdownTicks / 20.0)
                * BloodMarksConfig.get(BloodMarksConfig.POOL_SIZE);
        this.dripWait = firstDripWait();
        this.alpha = 1.0f;
        // The lifetime in ticks is drawn uniformly between the configured minimum and maximum
        // seconds × 20. The maximum is raised to the minimum so that the nextInt bound is at least
        // 1.
        int shortest = BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS) * 20;
        int longest = Math.max(shortest,
                BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS) * 20);
        this.lifetime = shortest + this.shaped.nextInt(longest - shortest + 1);

        // Every drop registers with the particle budget while it is being constructed.
        BloodParticleBudget.add(world, this);
    }

    /**
     * Micro drops have no pixel plan and use the quad size. Other drops use the pixel width of
     * their plan.
     */
    private double across() {
        return plan == null ? quadSize : DropPixels.width(pixels);
    }

    private BloodDropParticle launched(double vx, double vy, double vz) {
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        return this;
    }

    /**
     * Returns a wait of 10 to 30 ticks before the first ceiling drip. It uses the shaped source
     * when there is one.
     */
    private int firstDripWait() {
        RandomSource chance = shaped != null ? shaped : random;
        return 10 + chance.nextInt(21);
    }

    /**
     * Spawns a full (non-micro) drop sized from the stream's cell count. It starts PROBE_IN
     * outside the face along the face normal and moves back toward the face at 0.12 per tick,
     * which covers the 0.04 gap within one flight step. The drop carries the child id and records
     * the parent.
     */
    static void streamPuddle(
            ClientLevel level, SpriteSet sprites, int color,
            Vec3 seen, Direction face, int parent, int child, int cells
    ) {
        float size = StreamPuddle.size(StreamPuddle.pixels(cells));
        double nx = face.getStepX();
        double ny = face.getStepY();
        double nz = face.getStepZ();
        BloodDropParticle drop = new BloodDropParticle(
                level, sprites, color, size, false,
                seen.x + nx * PROBE_IN,
                seen.y + ny * PROBE_IN,
                seen.z + nz * PROBE_IN,
                child
        );
        drop.parent = parent;
        drop.launched(-nx * 0.12, -ny * 0.12, -nz * 0.12);
        Minecraft.getInstance().particleEngine.add(drop);
    }

    static void depositMicroPuddle(ClientLevel level, SpriteSet sprites, int color, BlockHitResult hit) {
        depositMicroPuddle(level, sprites, color, hit, hit.getLocation(), hit.getDirection());
    }

    /**
     * Places a micro puddle that is settled at the hit position straight away, with no flight, and
     * seeds its mask through beginContact. It then adds two puffs 0.015 out from the separately
     * given seen point and face.
     */
    static void depositMicroPuddle(
            ClientLevel level, SpriteSet sprites, int color,
            BlockHitResult hit, Vec3 seen, Direction seenFace
    ) {
        Vec3 at = hit.getLocation();
        BloodDropParticle puddle = new BloodDropParticle(
                level, sprites, color, 0.14705881f, true,
                at.x, at.y, at.z
        );
        puddle.settleOn(hit.getBlockPos(), hit.getDirection());
        puddle.beginContact();
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        engine.add(puddle);

        double nx = seenFace.getStepX();
        double ny = seenFace.getStepY();
        double nz = seenFace.getStepZ();
        double px = seen.x + nx * 0.015;
        double py = seen.y + ny * 0.015;
        double pz = seen.z + nz * 0.015;
        // Each puff gets up to ±0.0125 of random sideways speed plus a small push along the face
        // normal.
        for (int i = 0; i < 2; i++) {
            double vx = (level.random.nextDouble() - 0.5) * 0.025 + nx * 0.02;
            double vz = (level.random.nextDouble() - 0.5) * 0.025 + nz * 0.02;
            engine.add(new BloodPuffParticle(
                    level, px, py, pz,
                    vx, ny * 0.025, vz,
                    color, 0.2f, sprites
            ));
        }
    }

    /**
     * The finally block stops the timer even if step throws.
     */
    @Override
    public void tick() {
        long timed = BloodTimings.start();
        try {
            step();
        } finally {
            BloodTimings.stop(BloodTimings.Work.PARTICLES, timed);
        }
    }

    private void step() {
        // Turning effects off removes every drop on its next tick, whatever state it is in.
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
            remove();
            return;
        }

        // Stores the previous position so that rendering can interpolate between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        if (!settled) {
            fly();
            if (removed) return;
        } else {
            ride();
            // The support check runs on one tick in four, offset by supportPhase.
            if (settled && ((age + supportPhase) & 3) == 0) checkSupport();
            if (removed) return;
            if (settled && !told && ((age + supportPhase) & 3) == 0) {
                // The first time washing is detected, the flag is set and every drop is washed. A
                // washed drop is removed once washedOut reports it gone; it is checked on the same
                // four-tick schedule.
                if (!washed && BloodSurfaceBatch.washing(this)) {
                    washed = true;
                    BloodSurfaceBatch.washAll(this);
                }
                if (washed && BloodSurfaceBatch.washedOut(this)) {
                    remove();
                    return;
                }
            }
            // Spreading, projection and streaks run only for stains that are neither handed off
            // nor washed nor kept.
            if (settled && !told && !washed && !kept()) {
                tickSpread();
                // settledAge stops at 6. Several checks treat values below 6 as the early settling
                // phase, where projection runs every 2 ticks.
                if (settledAge < 6) settledAge++;
                updateProjection();
                if (removed) return;
                tickCeilingStreak();
            }
        }

        // A handed-off stain stops all other work and is removed WAIT_FOR_DRIED ticks after the
        // hand-off.
        if (told) {
            if (++this.age > toldUntil) this.remove();
            return;
        }
        // A kept drop returns before age is incremented, so kept() stays true. The drop then
        // persists until it is removed by another path, such as the disable switch, washing or
        // losing its support.
        if (kept()) return;

        boolean dries = BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES);
        // Past its lifetime with drying on, the drop tries to hand over to DriedLayer. If that
        // fails, it stays only while it is a settled, unwashed stain with a mask, and then retries
        // on each later tick.
        if (++this.age > this.lifetime) {
            if (dries) {
                if (!dry() && (!settled || washed || dripMask.isEmpty())) this.remove();
                return;
            }
            // The fade length is at least 1 tick, so the division below cannot be by zero.
            int fading = Math.max(1,
                    BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_OUT_SECONDS) * 20);
            int into = this.age - this.lifetime;
            if (into >= fading || !settled || washed) {
                this.remove();
                return;
            } else {
                // Alpha falls in 16 steps. For example, with fading 40 and into 10, 10×16/40 = 4,
                // so alpha is 12/16 = 0.75.
                this.alpha = (FADE_STEPS - (int) (into * (long) FADE_STEPS / fading)) / (float) FADE_STEPS;
            }
        } else if (dries) {
            drying();
        }
        // The opacity is sent to the batch only when it has changed since the last send.
        if (settled && this.alpha != sentAlpha) {
            sentAlpha = this.alpha;
            BloodSurfaceBatch.opacity(this, this.alpha);
        }
    }

    private void drying() {
        // The dry step is age × 8 / lifetime, capped at 8 and computed in long arithmetic. For
        // example, lifetime 400 and age 150 give step 3. The color and the batch are updated only
        // when the step changes.
        int step = (int) Math.min((long) DRYING_STEPS, age * (long) DRYING_STEPS / Math.max(1, lifetime));
        if (step == dryStep) return;
        dryStep = step;
        shown = DriedBlood.drying(color, step / (float) DRYING_STEPS);
        if (settled && !dripMask.isEmpty()) {
            BloodSurfaceBatch.put(level, this, dripMask, color, alpha, dryStep);
        }
    }

    /**
     * Returns true once the stain has been handed to DriedLayer. It returns false for id 0, for
     * drops that are not settled or have no mask, and when washing has left no pixels. Before the
     * hand-off it forces the fully dried color, and it still returns true if DriedLayer refuses
     * and the drop is removed.
     */
    private boolean dry() {
        if (told) return true;
        if (id == 0 || !settled || dripMask.isEmpty()) return false;
        Map<SurfaceRaster.Plane, PuddleMask> kept = BloodSurfaceBatch.unwashed(this, dripMask);
        if (kept.isEmpty()) return false;

        if (shown != DriedBlood.dried(color) || dryStep != DRYING_STEPS) {
            shown = DriedBlood.dried(color);
            dryStep = DRYING_STEPS;
            BloodSurfaceBatch.put(level, this, dripMask, color, alpha, dryStep);
        }
        told = true;
        toldUntil = age + WAIT_FOR_DRIED;
        layingDue = false;
        BloodParticleBudget.PROJECTIONS.cancel(this);
        if (!DriedLayer.dried(this, id, kept)) remove();
        return true;
    }

    /**
     * True only for id-0 drops that are past their lifetime while drying is on. These drops freeze
     * instead of drying.
     */
    private boolean kept() {
        return id == 0
                && age > lifetime
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES);
    }

    public boolean driesWhole() {
        return told || (id != 0 && settled && !dripMask.isEmpty());
    }

    /**
     * With drying on, a drop that is already handed off, or that hands off now, is left alone. In
     * every other case the drop is removed.
     */
    public void dryNow() {
        if (BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES)
                && (told || dry())) {
            return;
        }
        remove();
    }

    private void fly() {
        long timed = BloodTimings.start();
        try {
            flightStep();
        } finally {
            BloodTimings.stop(BloodTimings.Work.FLIGHT, timed);
        }
    }

    /**
     * Sets the flight tick limit. A spread of 1 or more replaces extent with across × (spread −
     * 1)/2 × a random factor from 0.85 to 1.15 × POOL_SIZE; for example, across 4 and spread 1.5
     * give 1.0 times that factor.
     */
    private BloodDropParticle thrown(int stop, float spread) {
        this.stopAt = stop;
        if (spread >= 1.0f && !micro) {
            this.extent = across() * (spread - 1.0f) * 0.5
                    * (0.85 + 0.3 * shaped.nextDouble())
                    * BloodMarksConfig.get(BloodMarksConfig.POOL_SIZE);
        }
        return this;
    }

    private void flightStep() {
        // Removal happens before the flight tick that would reach stopAt. For example, with stopAt
        // 5 the drop is removed when flightAge is 4.
        if (stopAt > 0 && flightAge + 1 >= stopAt) {
            remove();
            return;
        }
        Vec3 start = new Vec3(this.x, this.y, this.z);
        Vec3 end = start.add(this.xd, this.yd, this.zd);

        // Hold in place for a few ticks while the surface access asks to wait.
        if (waited < MOST_WAITS && BloodSurfaceAccess.waits(level, start, end)) {
            // waited is never reset, not even by fall, so a drop holds for at most MOST_WAITS
            // ticks over its whole life. Copying the position into the previous position stops
            // interpolation from drawing any motion.
            waited++;
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            return;
        }

        BloodSurfaceAccess.Landing landing = BloodSurfaceAccess.flyOn(level, start, end);
        Vec3 seen = landing.seen();
        // Water is traced separately. It wins if nothing solid was seen or if the water is no
        // farther than the solid landing point; in that case the drop tints the water and
        // disappears.
        BlockHitResult water = BloodSurfaceAccess.clipWater(level, start, end);
        if (water.getType() == HitResult.Type.BLOCK
                && (seen == null || start.distanceToSqr(water.getLocation()) <= start.distanceToSqr(seen))) {
            Vec3 at = water.getLocation();
            BloodWaterParticle.spawn(level, at, color);
            WaterTint.add(level, at.x, at.y - 0.05, at.z, DROP_IN_WATER, color);
            BloodDripSounds.landed(level, at.x, at.y, at.z, true);
            remove();
            return;
        }

        BlockHitResult hit = landing.hit();
        if (hit.getType() != HitResult.Type.MISS) {
            BloodDripSounds.landed(
                    level, seen.x, seen.y, seen.z,
                    false, quadSize >= BURST_SIZE
            );
            this.stopAt = 0;
            // Blocks tagged SHEDS_BLOOD take no stain; the drop still plays its landing sound
            // before it is removed.
            if (level.getBlockState(hit.getBlockPos()).is(BloodTags.SHEDS_BLOOD)) {
                remove();
                return;
            }
            Vec3 at = hit.getLocation();
            this.setPos(at.x, at.y, at.z);
            // The velocity is captured before settleOn zeroes it. leaveStain also reads the live
            // velocity, so it must run before settleOn.
            Vec3 motion = new Vec3(xd, yd, zd);
            leaveStain(hit.getDirection());
            settleOn(hit.getBlockPos(), hit.getDirection());
            beginContact();
            spawnLandingSplash(seen, motion);
            return;
        }

        this.setPos(end.x, end.y, end.z);

        shed(start);
        // Drag slows only the horizontal speed; the vertical speed changes by gravity alone.
        this.xd *= drag;
        this.zd *= drag;
        this.yd -= FALL_PER_TICK;
        if (++flightAge > LONGEST_FLIGHT) this.remove();
    }

    /**
     * Only drops with at least NEAR_PIXELS pixels that move at 0.3 or faster shed flecks. The
     * chance is min(0.6, (speed − 0.3) × 1.5), so a speed of 0.5 gives 0.3.
     */
    private void shed(Vec3 from) {
        if (pixels < NEAR_PIXELS) return;
        double speed = Math.sqrt(xd * xd + yd * yd + zd * zd);
        if (speed < SHEDS_FROM) return;
        if (random.nextDouble() >= Math.min(SHEDS_MOST, (speed - SHEDS_FROM) * 1.5)) return;
        // The fleck starts at a random point along the segment just flown and moves at 45% to 75%
        // of the drop's velocity, plus some jitter.
        double back = random.nextDouble();
        double slower = 0.45 + 0.3 * random.nextDouble();
        BloodFleckParticle.shed(level,
                Mth.lerp(back, x, from.x), Mth.lerp(back, y, from.y), Mth.lerp(back, z, from.z),
                color,
                xd * slower + (random.nextDouble() - 0.5) * 0.12,
                yd * slower + (random.nextDouble() - 0.5) * 0.08,
                zd * slower + (random.nextDouble() - 0.5) * 0.12);
    }

    /**
     * Builds the impact image from the velocity in face coordinates. Micro drops have no plan and
     * keep landed null.
     */
    private void leaveStain(Direction side) {
        if (plan == null) return;
        SurfaceFrame at = FRAMES[side.ordinal()];
        double speed = Math.sqrt(xd * xd + yd * yd + zd * zd);
        // sine is the share of the speed going into the face, and 1 when the drop is nearly still.
        // For example, velocity (0, −0.4, 0.3) on an upward face gives 0.4/0.5 = 0.8.
        double sine = speed > 1.0E-6
                ? Math.abs(SurfaceRaster.component(xd, yd, zd, at.normalAxis)) / speed
                : 1.0;
        DropImpact.Stain shape = DropImpact.stain(
                pixels,
                SurfaceRaster.component(xd, yd, zd, at.uAxis), SurfaceRaster.component(xd, yd, zd, at.vAxis),
                sine, speed,
                id != 0 ? id * 7_146_057_691_288_625_177L : random.nextLong());
        int extent = shape.extent();
        this.landed = DropImpact.image(shape.all(), extent);
        this.landedBody = DropImpact.image(shape.body(), extent);
        this.landedApart = shape.apart();
        // Clears the pool caches so that the new impact recomputes the smoothed image, the growth
        // and the pool scale.
        this.landedSmooth = null;
        this.growth = null;
        this.grown = null;
        this.grownAt = -1;
        this.poolScale = Double.NaN;
        this.poolSeed = id != 0 ? id * -7_046_029_254_386_353_131L : random.nextLong();
        // Half of the image width, converted at 16 pixels per block.
        this.landedHalf = landed.width() / 32.0;
        this.stainShown = false;
        this.stamped = false;
        BloodParticleBudget.PROJECTIONS.expect(this, level.getGameTime());
    }

    /**
     * Attaches the drop to a face and resets the settle-time state. The Stain is created only once
     * and is kept across later landings.
     */
    private void settleOn(BlockPos pos, Direction side) {
        if (stain == null) stain = new Stain();
        this.supportPos = pos;
        this.face = side;
        this.frame = FRAMES[side.ordinal()];
        this.projectionTick = NEVER;
        this.zd = this.yd = this.xd = 0.0;
        this.settled = true;
        DriedLayer.lying(id, this);
        this.settledAge = 0;
        this.spreadAmount = 0.0;
        this.runoffMotion.clear();
        this.settledAtAge = age;
        this.dripWait = firstDripWait();
        this.supportKnown = false;
        // Carrying is allowed until supportStep has inspected the block.
        this.beltMayCarry = true;
        // Upward faces take the first-tick value of the pool curve. Other faces take the lifetime
        // curve's distance for the first tick after landing.
        this.initialSpeed = side == Direction.UP
                ? PoolSpread.distance(1, flatSpreadTicks, extent)
                : LifetimeSpread.distance(
                        settledAtAge,
                        settledAtAge + 1,
                        lifetime,
                        spreadSlowdownTicks,
                        extent
                );
    }

    private void beginContact() {
        long timed = BloodTimings.start();
        try {
            // Drops that have an impact image skip this step; only drops without a landed image
            // seed their mask from the contact point.
            if (landed != null) return;
            Map<SurfaceRaster.Plane, PuddleMask> seed = HitFeedback.contact(
                    frame, x, y, z, BloodSurfaceAccess.runoffSpace(level)
            );
            if (!seed.isEmpty()) publishMask(seed);
        } finally {
            BloodTimings.stop(BloodTimings.Work.CONTACT, timed);
        }
    }

    private void publishMask(Map<SurfaceRaster.Plane, PuddleMask> mask) {
        // An empty mask is ignored during the first six settled ticks when a mask already exists,
        // so an early empty result does not blank a stain that is showing.
        if (mask.isEmpty() && settledAge < 6 && !dripMask.isEmpty()) return;
        Stain own = stain;
        // Trodden pixels are taken out before publishing. If treading leaves nothing of a
        // non-empty mask, the drop is removed.
        if (own != null && !own.trodden.isEmpty()) {
            own.untrodden = mask;
            mask = BloodSupply.trodden(mask, own.trodden);
            if (mask.isEmpty() && !own.untrodden.isEmpty()) {
                remove();
                return;
            }
        }
        this.dripMask = mask;
        if (!mask.isEmpty()) stainShown = true;
        BloodSurfaceBatch.put(level, this, mask, color, alpha, dryStep);
    }

    private void spawnLandingSplash(Vec3 at, Vec3 motion) {
        if (micro || !BloodMarksConfig.get(BloodMarksConfig.LANDING_FLECKS)) return;
        // For example, 7 pixels plus a random 0 to 4 gives 7 to 11, and dividing by 5 gives 1 or 2
        // flecks. Without pixels, 3 to 5 flecks are used.
        int flecks = pixels > 0
                ? (pixels + random.nextInt(FLECK_PIXELS)) / FLECK_PIXELS
                : 3 + random.nextInt(3);
        if (flecks <= 0) return;
        BloodFleckParticle.splash(level, at,
                face != null ? face : Direction.UP, color, flecks, motion, random);
    }

    private AABB renderBoxOf;
    private AABB renderBox;
    private boolean beltMayCarry;

    /**
     * Only stains on upward faces of carrying blocks ride along, and only while runoff has not
     * detached and the config allows it.
     */
    private void ride() {
        if (supportPos == null
                || face != Direction.UP
                || !beltMayCarry
                || stain.runoff.isDetached()
                || !BloodMarksConfig.get(BloodMarksConfig.BELTS_CARRY_BLOOD)) {
            return;
        }
        Vec3 motion = BloodSurfaceAccess.carries(level, supportPos);
        if (motion == null) {
            return;
        }
        double ax = x + motion.x;
        double ay = y + motion.y;
        double az = z + motion.z;
        // After moving by the belt motion, the drop searches vertically for a carrying upward
        // surface within the horizontal speed + 0.125. If that fails it tries again from just 0.05
        // above, and if both fail it lets go and falls with the belt's horizontal motion.
        double step = Math.sqrt(motion.x * motion.x + motion.z * motion.z) + 0.125;
        if (!rideOnto(ax, ay + step, az, ay - step)
                && !rideOnto(ax, ay + 0.05, az, ay - step)) {
            setPos(x, y + LET_GO_LIFT, z);
            fall(motion.x, LET_GO_SPEED, motion.z);
        }
    }

    /**
     * Accepts only an upward face of a block that still carries. The drop moves to the hit point,
     * adopts that block as its support, and forces a projection.
     */
    private boolean rideOnto(double ax, double fromY, double az, double toY) {
        BlockHitResult hit = BloodSurfaceAccess.clip(
                level, new Vec3(ax, fromY, az), new Vec3(ax, toY, az));
        if (hit.getType() != HitResult.Type.BLOCK
                || hit.getDirection() != Direction.UP
                || BloodSurfaceAccess.carries(level, hit.getBlockPos()) == null) {
            return false;
        }
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        supportPos = hit.getBlockPos();
        projectionTick = NEVER;
        return true;
    }

    private void checkSupport() {
        long timed = BloodTimings.start();
        try {
            supportStep();
        } finally {
            BloodTimings.stop(BloodTimings.Work.SUPPORT, timed);
        }
    }

    private void supportStep() {
        if (supportPos == null || stain.runoff.isDetached()) return;

        // A full check every sixteenth tick, which is one in four of the calls made by step.
        boolean full = ((age + supportPhase) & 0xF) == 0;

        // Fast path: the ray is skipped when no model is near, the cache is valid, the position
        // and face are unchanged, and both block states are the same instances as before.
        if (!full && !modelNear && supportKnown
                && knownFace == face && knownX == x && knownY == y && knownZ == z
                && knownPos.equals(supportPos)
                && level.getBlockState(supportPos) == supportState
                && level.getBlockState(PROBE.setWithOffset(supportPos, face)) == coverState) {
            return;
        }
        // The cache is cleared before re-checking, so a failed check never leaves stale values
        // behind.
        supportKnown = false;

        double nx = face.getStepX();
        double ny = face.getStepY();
        double nz = face.getStepZ();
        BlockHitResult hit = BloodSurfaceAccess.clip(level,
                new Vec3(x + nx * PROBE_OUT, y + ny * PROBE_OUT, z + nz * PROBE_OUT),
                new Vec3(x - nx * PROBE_IN, y - ny * PROBE_IN, z - nz * PROBE_IN));
        if (hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection() == face && hit.getBlockPos().equals(supportPos)) {
            // modelNear is refreshed only on full checks.
            if (full) modelNear = BloodSurfaceAccess.hold(level, supportPos);
            BlockState support = level.getBlockState(supportPos);
            BlockState cover = level.getBlockState(PROBE.setWithOffset(supportPos, face));
            this.beltMayCarry = support.hasBlockEntity();
            // The states are cached only when neither block has a block entity; otherwise every
            // check traces again.
            if (!support.hasBlockEntity() && !cover.hasBlockEntity()) {
                supportKnown = true;
                supportState = support;
                coverState = cover;
                knownPos = supportPos;
                knownFace = face;
                knownX = x;
                knownY = y;
                knownZ = z;
            }
            return;
        }

        // Micro drops never fall; they are removed when they lose support.
        boolean falls = !micro
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_FALLS_WHEN_BLOCK_BREAKS);

        // If runoff can take over as the source, the drop stays put and is re-projected.
        if (stain.runoff.detachSource(falls)) {
            projectionTick = NEVER;
            return;
        }
        if (!falls) {
            remove();
            return;
        }
        // The drop is lifted off the lost face along its normal and dropped straight down.
        setPos(x + nx * LET_GO_LIFT, y + ny * LET_GO_LIFT, z + nz * LET_GO_LIFT);
        fall(0.0, LET_GO_SPEED, 0.0);
    }

    /**
     * Returns the drop to flight. It clears all surface state and unregisters from the batch and
     * the budget. The Stain object is kept, but its meshes, runoff and tread state are cleared.
     */
    private void fall(double dx, double dy, double dz) {
        BloodParticleBudget.PROJECTIONS.cancel(this);
        this.settled = false;
        BloodSurfaceBatch.remove(this);
        stain.stamped = null;
        stain.runoffGround = null;
        baseMask = Map.of();
        stain.runoff.clear();
        runoffMotion.clear();
        this.face = null;
        this.frame = null;
        this.supportPos = null;
        this.projectionTick = NEVER;
        this.dripMask = Map.of();
        stain.trodden.clear();
        stain.untrodden = null;
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.flightAge = 0;
        this.fallen = true;
        this.runsAt = -1;
        this.spreadAmount = 0.0;
        this.settledAtAge = age;
        this.dripWait = firstDripWait();
    }

    private void tickSpread() {
        // Reset to 0 on every tick, so it stays 0 whenever the config turns spreading off for this
        // face type.
        this.spreadSpeed = 0.0;
        if (face == null) return;
        if (!BloodMarksConfig.get(face == Direction.UP
                ? BloodMarksConfig.POOLS_SPREAD : BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS)) return;
        double next;
        // Detached runoff freezes the spread amount. Floors follow the pool curve from landing;
        // other faces follow the lifetime curve.
        if (stain.runoff.isDetached()) {
            next = spreadAmount;
        } else if (face == Direction.UP) {
            next = PoolSpread.distance(age + 1 - settledAtAge, flatSpreadTicks, extent);
        } else {
            next = LifetimeSpread.distance(
                    settledAtAge, age + 1, lifetime, spreadSlowdownTicks, extent);
        }
        this.spreadSpeed = Math.max(0.0, next - spreadAmount);
        this.spreadAmount = next;
        // The reported speed is whichever is larger: the growth of the spread or the runoff
        // movement.
        double moved = runoffMotion.advance(spreadAmount, stain.runoff.isFlowing(),
                initialSpeed, age + 1 - settledAtAge, lifetime - settledAtAge);
        this.spreadSpeed = Math.max(this.spreadSpeed, moved);
    }

    /**
     * The half-size in blocks used for projection. While no impact image exists, it grows through
     * puddleScale during settling. For non-flowing frames whose normalAxis is 1, it adds the
     * spread, or the pool margin in pixels / 16.
     */
    private double half() {
        float scale = micro || landed != null ? 1.0f : HitFeedback.puddleScale(settledAge);
        double half = landed != null ? landedHalf : quadSize * scale * 0.5;
        if (frame.normalAxis == 1 && !flows()) {
            if (landed == null) return half + spreadAmount;

            PoolGrowth.Pool pool = growth();
            return pool == null ? half : half + pool.margin() / 16.0;
        }
        return half;
    }

    private double spreadPixels() {
        return spreadAmount * 16.0;
    }

    private PoolGrowth.Pool growth() {
        // Built lazily, and only after poolScale is known. poolScale is NaN until the first
        // projection, and leaveStain resets it.
        if (growth == null && !Double.isNaN(poolScale)) {
            growth = PoolGrowth.pool(
                    landedBody, poolScale * extent * 16.0, porousGround, poolSeed);
        }
        return growth;
    }

    private boolean pooling() {
        return landed != null && frame == SurfaceFrame.UP;
    }

    /**
     * Also sets porousGround, which growth() reads, so this must run before the pool is first
     * built. For example, an own coverage of 1000 with 500 nearby gives drops = 1.5, then 0.13 (or
     * 0.07 on porous ground) × fed(1.5).
     */
    private double poolScale(Map<SurfaceRaster.Plane, PuddleMask> stamped) {
        this.porousGround = supportPos != null
                && BlockBlood.porous(level.getBlockState(supportPos));
        long own = 0;
        for (PuddleMask mask : stamped.values()) {
            for (int coverage : mask.cells().values()) own += coverage;
        }
        long there = BloodSurfaceBatch.bloodNear(stamped, color, 3);
        double drops = own > 0 ? 1.0 + (double) there / own : 1.0;
        return (porousGround ? 0.07 : 0.13) * PoolGrowth.fed(drops);
    }

    private boolean flows() {
        return landed != null
                && frame != null
                && frame != SurfaceFrame.UP
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS);
    }

    private void updateProjection() {
        // A drop already queued for laying waits until layDue runs.
        if (layingDue) return;
        long now = level.getGameTime();
        double reachSpeed = pooling() && !Double.isNaN(poolScale)
                ? spreadSpeed * 16.0 * poolScale
                : 0.0;
        // Early settling projects every 2 ticks. Pooling uses ceil(0.0625 / reachSpeed) clamped to
        // 2–80, so a reachSpeed of 0.01 gives 7 ticks. Other stains take their interval from
        // LifetimeSpread.
        int interval = settledAge < 6
                ? 2
                : reachSpeed > 0.0
                ? (int) Math.max(2.0, Math.min(80.0, Math.ceil(0.0625 / reachSpeed)))
                : LifetimeSpread.projectionInterval(spreadSpeed);
        if (projectionTick != NEVER && now - projectionTick < interval) return;

        // Without frame laying, the projection runs here if the budget allows it. The budget is
        // told whether this drop has never been stamped.
        if (!FrameLaying.ENABLED) {
            double half = half();
            if (half <= SMALLEST_HALF) {
                dripMask = Map.of();
                stamped = true;
                return;
            }
            if (!BloodParticleBudget.PROJECTIONS.acquire(this, now, 0, !stamped)) return;
            projectTimed(half, now);
            return;
        }

        // With frame laying, the drop reserves budget and joins the queue, and layDue does the
        // work later using layingTick.
        if (!BloodParticleBudget.PROJECTIONS.acquire(this, now, FrameLaying.carried(), !stamped)) return;
        layingDue = true;
        layingTick = now;
        FrameLaying.add(this);
    }

    /**
     * The flag is cleared first, so each queue entry lays at most once. It returns false if the
     * drop was removed, has fallen, or belongs to a level that is no longer current.
     */
    boolean layDue() {
        if (!layingDue) return false;
        layingDue = false;
        if (removed || !settled || face == null
                || level != Minecraft.getInstance().level) return false;
        double half = half();
        if (half <= SMALLEST_HALF) {
            dripMask = Map.of();
            stamped = true;
            return false;
        }
        projectTimed(half, layingTick);
        return true;
    }

    void forgetLaying() {
        layingDue = false;
    }

    /**
     * stamped becomes true only if project returns normally. The budget time is recorded even if
     * project throws.
     */
    private void projectTimed(double half, long now) {
        long started = BloodTimings.always();
        try {
            project(half, now);
            stamped = true;
        } finally {
            BloodParticleBudget.PROJECTIONS.spent(System.nanoTime() - started);
            BloodTimings.stop(BloodTimings.Work.PROJECT, started);
        }
    }

    private void project(double half, long now) {
        // A washed-out stain is removed before any projection work.
        if (BloodSurfaceBatch.washedOut(this)) {
            remove();
            return;
        }
        Stain own = stain;
        // A detached runoff flows from the last base mask, and no geometry is gathered.
        if (own.runoff.isDetached()) {
            long running = BloodTimings.start();
            Map<SurfaceRaster.Plane, PuddleMask> mask;
            try {
                mask = own.runoff.update(
                        own.supply.filter(baseMask), frame, x, y, z,
                        runoffMotion.distance(),
                        BloodSurfaceAccess.runoffSpace(level)
                );
            } finally {
                BloodTimings.stop(BloodTimings.Work.PROJECT_RUNOFF, running);
            }
            // Comparing against laidFrom, and not the trodden result, keeps tread filtering from
            // forcing a republish every time.
            if (!mask.equals(laidFrom())) publishMask(mask);
            projectionTick = now;
            return;
        }

        StainFootprint at = FOOTPRINT;
        long collecting = BloodTimings.start();
        try {
            gather(at, half);
        } finally {
            BloodTimings.stop(BloodTimings.Work.PROJECT_COLLECT, collecting);
        }
        DecalGeometry.Bounds bounds = at.bounds();
        long resolving = BloodTimings.start();
        DecalGeometry.Mesh mesh;
        try {
            mesh = own.geometry.resolve(
                    bounds, at.faces(), at.solids(), at.floors());
        } finally {
            BloodTimings.stop(BloodTimings.Work.PROJECT_RESOLVE, resolving);
        }
        long stamping = BloodTimings.start();
        try {
            SurfaceRaster.Image image = stainImage();
            // Rasterizes only when the mesh or the image object has changed. It keeps the previous
            // baseMask when the coverage is the same.
            if (mesh != own.stamped || image != own.stampedImage) {
                own.stamped = mesh;
                own.stampedImage = image;
                Map<SurfaceRaster.Plane, PuddleMask> stamped =
                        SurfaceRaster.rasterize(bounds, mesh, image);
                if (!SurfaceRaster.sameCoverage(baseMask, stamped)) baseMask = stamped;
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.PROJECT_RASTER, stamping);
        }
        // The pool scale is computed once per landing, from the first base mask.
        if (Double.isNaN(poolScale) && pooling()) poolScale = poolScale(baseMask);
        Map<SurfaceRaster.Plane, PuddleMask> available = own.supply.filter(baseMask);
        // When the supply reports it is exhausted, the drop is removed.
        if (own.supply.exhausted()) {
            remove();
            return;
        }

        if (flows()) {
            long flowing = BloodTimings.start();
            try {
                publishFlow(own, available);
            } finally {
                BloodTimings.stop(BloodTimings.Work.PROJECT_RUNOFF, flowing);
            }
            // Stamps the current game time and not the now argument, which may be an older laying
            // tick.
            projectionTick = level.getGameTime();
            return;
        }

        Map<SurfaceRaster.Plane, PuddleMask> mask = available;
        long running = BloodTimings.start();
        try {
            if (BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS)) {
                // The runoff from the previous projection is repeated only on floors whose floor
                // cells are complete, whose footprint chunks are loaded, and whose mesh is the
                // same object as last time.
                boolean ground = frame == SurfaceFrame.UP
                        && at.floorsComplete()
                        && level.hasChunksAt(
                                Mth.floor(at.minV()), Mth.floor(at.minU()),
                                Mth.floor(at.maxV()), Mth.floor(at.maxU()));
                Map<SurfaceRaster.Plane, PuddleMask> repeated = ground && own.runoffGround == mesh
                        ? own.runoff.repeat(available, frame, x, y, z, runoffMotion.distance(),
                        at.floorBlocks())
                        : null;
                mask = repeated != null
                        ? repeated
                        : own.runoff.update(available, frame, x, y, z, runoffMotion.distance(),
                        BloodSurfaceAccess.runoffSpace(level));
                own.runoffGround = ground ? mesh : null;
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.PROJECT_RUNOFF, running);
        }
        if (!mask.equals(laidFrom())) publishMask(mask);
        projectionTick = level.getGameTime();
    }

    /**
     * The mask as it was before tread filtering, when treading has happened; otherwise the
     * published mask.
     */
    private Map<SurfaceRaster.Plane, PuddleMask> laidFrom() {
        Stain own = stain;
        return own != null && own.untrodden != null && !own.trodden.isEmpty()
                ? own.untrodden
                : dripMask;
    }

    private void publishFlow(Stain own, Map<SurfaceRaster.Plane, PuddleMask> available) {
        // The flow is rebuilt only when the available map object changes, with ceil(extent × 16)
        // rings and an id-derived seed.
        if (own.flowFrom != available) {
            int rings = (int) Math.ceil(extent * 16.0);
            own.flow = SurfaceFlow.of(available,
                    id != 0 ? id * -6_752_110_988_234_923_001L : random.nextLong(),
                    0, rings, BloodSurfaceAccess.runoffSpace(level));
            own.flowFrom = available;
            own.flowShown = null;
        }
        // The spread fraction selects a point on the flow's timeline. For example, a spread of 0.3
        // with an extent of 0.6 gives 0.5 of settledAt. Without an extent the flow is shown fully
        // settled.
        double progress = extent > 0.0 ? Math.min(1.0, spreadAmount / extent) : 1.0;
        Map<SurfaceRaster.Plane, PuddleMask> shown = own.flow.at(progress * own.flow.settledAt());
        // The recorded drains are reapplied whenever the shown frame or the drain count changes.
        if (shown != own.flowShown || own.drains != own.flowDrains) {
            own.flowShown = shown;
            own.flowDrains = own.drains;
            own.flowLaid = own.drained.isEmpty() ? shown : BloodSupply.drained(shown, own.drained);
        }
        if (own.flowLaid != dripMask) publishMask(own.flowLaid);
    }

    private SurfaceRaster.Image stainImage() {
        // Without an impact image, the image comes from the sprite. Flowing stains use the raw
        // impact image.
        if (landed == null) return StainImages.of(this.sprite, !micro);
        if (flows()) return landed;

        if (frame == null || frame.normalAxis != 1) {
            // For frames whose normalAxis is not 1, the smoothed copy replaces the raw image once
            // the spread reaches 1/32 block; the copy is created once.
            if (spreadAmount * 32.0 < 1.0) return landed;
            if (landedSmooth == null) {
                landedSmooth = new SurfaceRaster.Image(
                        landed.abgr(), landed.width(), landed.height(), true);
            }
            return landedSmooth;
        }
        PoolGrowth.Pool pool = growth();
        if (pool == null) return landed;
        // Pool images are cached in steps of 1/16 pixel. For example, a poolScale of 0.13 and a
        // spread of 4 px give ceil(8.32) = 9, then pool.at(0.5625).
        int key = (int) Math.ceil(poolScale * spreadPixels() * 16.0);
        if (key != grownAt) {
            grown = DropImpact.withApart(pool.at(key / 16.0), landedApart);
            grownAt = key;
        }
        return grown;
    }

    /**
     * Flowing stains gather with zero spread. Each non-empty cell contributes its collision boxes,
     * offset into world coordinates.
     */
    private void gather(StainFootprint at, double half) {
        at.begin(
                frame, x, y, z, half,
                flows() ? 0.0 : spreadAmount
        );
        int cells = at.cells();
        for (int cell = 0; cell < cells; cell++) {
            at.seek(cell);
            BlockPos pos = new BlockPos(at.x(), at.y(), at.z());
            VoxelShape shape = BloodSurfaceAccess.shape(
                    level, pos, level.getBlockState(pos));
            if (shape.isEmpty()) continue;
            double bx = pos.getX();
            double by = pos.getY();
            double bz = pos.getZ();
            for (AABB box : BloodSurfaceAccess.boxes(level, pos, shape)) {
                at.take(bx + box.minX, bx + box.maxX,
                        by + box.minY, by + box.maxY,
                        bz + box.minZ, bz + box.maxZ);
            }
        }
    }

    private void tickCeilingStreak() {
        long timed = BloodTimings.start();
        try {
            if (micro || !settled || !BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_ENABLED)) return;
            streakStep();
        } finally {
            BloodTimings.stop(BloodTimings.Work.STREAK, timed);
        }
    }

    private void streakStep() {
        // Counts down to the next drip and then picks a new wait of 20 to 50 ticks. Nothing
        // happens unless the mask has a downward-facing plane.
        if (--dripWait > 0) return;
        dripWait = 20 + shaped.nextInt(31);
        if (!facesDown(dripMask)) return;
        CeilingDrips.Point anchor = flows()
                ? hangingDrop()
                : BloodSurfaceBatch.drip(dripMask, color, null, shaped.nextDouble());
        if (anchor == null) return;

        // Confirms there is a ceiling face directly above the anchor with a short upward ray.
        BlockHitResult hit = BloodSurfaceAccess.clip(level,
                new Vec3(anchor.x(), anchor.y() - PROBE_OUT, anchor.z()),
                new Vec3(anchor.x(), anchor.y() + PROBE_IN, anchor.z()));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.DOWN) return;

        Vec3 from = BloodSurfaceAccess.dripFrom(
                level,
                new Vec3(anchor.x(), anchor.y(), anchor.z()),
                level.getGameTime()
        );
        if (from == null) return;
        Set<SurfacePixel> emitted = BloodSupply.emissionCells(dripMask, anchor);
        if (emitted.isEmpty()) return;

        // The mask pixel under the anchor, keyed by the z and x coordinates in 1/16 steps.
        SurfacePixel hangs = new SurfacePixel(
                SurfaceRaster.Plane.at(SurfaceFrame.DOWN, anchor.y()),
                PuddleMask.key(
                        (int) Math.floor(anchor.z() * 16.0),
                        (int) Math.floor(anchor.x() * 16.0)
                )
        );
        PuddleMask pool = dripMask.get(hangs.plane());
        int held = pool == null ? 0 : pool.coverage(hangs.key());
        // The pixel the drop hangs from stays in the set only when it is the sole cell, or when
        // the stain flows.
        if (emitted.size() > 1 && !flows()) emitted.remove(hangs);

        int looks = held > 0
                ? BloodSurfaceBatch.bloodAt(hangs.plane(), hangs.key(), color)
                : -1;
        // Full strength needs a coverage of 136. For example, a coverage of 68 gives 0.5 × alpha.
        float strength = Math.min(1.0f, held / 136.0f) * alpha;
        int shortest = BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MIN_TICKS);
        int longest = Math.max(shortest,
                BloodMarksConfig.get(BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MAX_TICKS));
        int source = id == 0
                ? 0
                : parent != 0 ? parent : id;
        int child = id == 0 ? 0 : StreamPuddle.id(id, ++streams);
        if (BloodFallingStreamParticle.spawn(level,
                new CeilingDrips.Point(from.x, from.y, from.z),
                sprites, color,
                StreakTiming.duration(shortest + shaped.nextInt(longest - shortest + 1)),
                source, child, emitted.size(),
                undersideShade(looks >= 0 ? looks : held > 0 ? shown : color),
                held > 0 ? strength : alpha)) {
            // The ceiling pixels are consumed only when the stream actually spawned.
            BloodSurfaceBatch.consumeCeiling(emitted, color);
        }
    }

    /**
     * Scales the three color bytes by the level's downward shade, clamps each to 255, and drops
     * any alpha bits. For example, a shade of 0.5 turns C04020 into 602010.
     */
    private int undersideShade(int rgb) {
        float shade = level.getShade(Direction.DOWN, true);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            out |= Math.min(255, Math.round((rgb >> shift & 0xFF) * shade)) << shift;
        }
        return out;
    }

    /**
     * Returns the first flow bead whose coverage is at least 170 and for which the batch gives a
     * drip point.
     */
    private CeilingDrips.Point hangingDrop() {
        SurfaceFlow flow = stain == null ? null : stain.flow;
        if (flow == null) return null;
        for (SurfacePixel bead : flow.beads()) {
            PuddleMask mask = dripMask.get(bead.plane());
            if (mask != null && mask.coverage(bead.key()) >= 170) {
                CeilingDrips.Point point = BloodSurfaceBatch.dripAt(bead, color);
                if (point != null) return point;
            }
        }
        return null;
    }

    private static boolean facesDown(Map<SurfaceRaster.Plane, PuddleMask> mask) {
        for (SurfaceRaster.Plane plane : mask.keySet()) {
            if (plane.frame() == SurfaceFrame.DOWN) return true;
        }
        return false;
    }

    void consumeCeiling(Set<SurfacePixel> pixels) {
        Stain own = stain;
        if (own == null) return;
        // A flowing stain counts each drained pixel. Once a flow frame has been shown, the
        // accumulated drains are applied to the full frame; before that, only this batch is taken
        // from the current mask. A mask left empty removes the drop.
        if (flows()) {
            HashMap<SurfacePixel, Integer> once = new HashMap<>();
            for (SurfacePixel pixel : pixels) {
                own.drained.merge(pixel, 1, Integer::sum);
                once.put(pixel, 1);
            }
            own.drains++;
            if (own.flowShown != null) {
                dripMask = own.flowLaid = BloodSupply.drained(own.flowShown, own.drained);
                own.flowDrains = own.drains;
            } else {
                dripMask = BloodSupply.drained(dripMask, once);
            }
            if (dripMask.isEmpty()) {
                remove();
                return;
            }
            BloodSurfaceBatch.put(level, this, dripMask, color, alpha, dryStep);
            // Forces a projection on the next eligible tick.
            projectionTick = NEVER;
            return;
        }
        boolean slides = BloodMarksConfig.get(BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS);
        ArrayList<SurfacePixel> sources = new ArrayList<>(pixels.size());
        // Ceiling pixels are traced back to their runoff sources. When sliding is off, a pixel
        // with no source counts as itself; when sliding is on, such a pixel is ignored.
        for (SurfacePixel pixel : pixels) {
            List<SurfacePixel> from = own.runoff.sourcesAt(pixel);
            if (!from.isEmpty()) {
                sources.addAll(from);
            } else if (!slides) {
                sources.add(pixel);
            }
        }
        // If the supply refuses the consumption, the mask is left unchanged.
        if (!own.supply.consume(baseMask, sources)) return;
        if (own.supply.exhausted()) {
            remove();
            return;
        }
        dripMask = BloodSupply.without(dripMask, pixels);
        BloodSurfaceBatch.put(level, this, dripMask, color, alpha, dryStep);
        projectionTick = NEVER;
    }

    /**
     * Applies only to settled floor stains that have a mask. It counts the touched pixels that are
     * present in the mask as it was before treading. It returns the coverage removed weighted by
     * alpha; for example, 500 before, 300 after and alpha 0.5 give 100.
     */
    double trodden(Set<SurfacePixel> pixels) {
        Stain own = stain;
        if (own == null || removed || !settled
                || frame != SurfaceFrame.UP || dripMask.isEmpty()) {
            return 0.0;
        }
        Map<SurfaceRaster.Plane, PuddleMask> from = laidFrom();
        boolean any = false;
        for (SurfacePixel pixel : pixels) {
            PuddleMask ink = from.get(pixel.plane());
            if (ink == null || !ink.cells().containsKey(pixel.key())) continue;
            own.trodden.merge(pixel, 1, Integer::sum);
            any = true;
        }
        if (!any) return 0.0;
        own.untrodden = from;
        Map<SurfaceRaster.Plane, PuddleMask> laid = BloodSupply.trodden(from, own.trodden);
        double taken = (held(dripMask) - held(laid)) * alpha;
        if (laid.isEmpty()) {
            remove();
            return taken;
        }
        dripMask = laid;
        BloodSurfaceBatch.put(level, this, laid, color, alpha, dryStep);
        return taken;
    }

    private static long held(Map<SurfaceRaster.Plane, PuddleMask> mask) {
        long sum = 0;
        for (PuddleMask ink : mask.values()) {
            for (int coverage : ink.cells().values()) sum += coverage;
        }
        return sum;
    }

    @Override
    public void remove() {
        // Unregisters from DriedLayer, the runoff, the batch and the budget before removing the
        // particle.
        if (id != 0) DriedLayer.gone(id, this);
        if (stain != null) stain.runoff.clear();
        runoffMotion.clear();
        BloodSurfaceBatch.remove(this);
        BloodParticleBudget.PROJECTIONS.cancel(this);
        super.remove();
    }

    @Override
    public void render(VertexConsumer out, Camera view, float partial) {
        if (removed || alpha <= 0.01) return;
        // Settled drops draw a dot only while their impact image exists, the stain is not yet
        // showing, and the first stamping has not matured.
        if (settled && (landed == null || stainShown
                || (stamped && settledAge >= 6))) return;
        renderFlyingDot(out, view, partial);
    }

    private static final double[] SHIP_POINT = new double[3];

    private void renderFlyingDot(VertexConsumer out, Camera view, float partial) {
        if (plan == null) return;
        double speed = settled ? 0.0 : Math.sqrt(xd * xd + yd * yd + zd * zd);
        double[] across = BloodDropRenderer.across(view, xd, yd, zd);
        // seen is the share of the speed that crosses the view. turn picks one of 32 directions,
        // each 11.25 degrees wide.
        double seen = speed > 1.0E-6
                ? Math.hypot(across[0], across[1]) / speed : 0.0;
        int turn = speed > 1.0E-6
                ? Math.floorMod(
                Math.round(Math.atan2(across[1], across[0]) / (2.0 * Math.PI / 32.0)), 32)
                : 0;

        // The key packs the flight age (−1 once settled), the turn and a seen bucket from 0 to 7.
        // For example, age 3, turn 5 and seen 0.5 give 3072 + 40 + 4 = 3116; the shape is redrawn
        // only when the key changes.
        double key = (settled ? -1 : flightAge) * 1024
                + turn * 8 + Math.min(7, (int) (seen * 8));
        if (key != runsAt) {
            double length = Math.min(1.0, seen);
            double right = Math.cos(turn * Math.PI / 16.0) * length;
            double down = Math.sin(turn * Math.PI / 16.0) * length;
            FlightShape.Drawn drawn = FlightShape.of(pixels,
                    settled ? 99 : flightAge, speed, right, down,
                    id != 0 ? id * -3_335_678_366_873_096_957L
                            : System.identityHashCode(this));
            runs = drawn.runs();
            runsExtent = drawn.extent();
            runsAt = key;
        }

        double px = Mth.lerp(partial, xo, x);
        double py = Mth.lerp(partial, yo, y);
        double pz = Mth.lerp(partial, zo, z);
        // A settled dot on a ship placing is mapped to world coordinates through the shared
        // SHIP_POINT buffer.
        ShipPlacing ship = settled ? Ships.placing(level, px, py, pz) : null;
        if (ship != null) {
            ship.toWorld(px, py, pz, SHIP_POINT, 0);
            px = SHIP_POINT[0];
            py = SHIP_POINT[1];
            pz = SHIP_POINT[2];
        }
        BloodDropRenderer.renderPixels(runs, runsExtent, px, py, pz, color, alpha,
                getLightColor(partial), out, view);
    }

    @Override
    public AABB getRenderBoundingBox(float partial) {
        // Settled stains are never culled. For flying drops, the box inflated by 1 block is cached
        // until the bounding box object changes.
        if (settled) return AABB.INFINITE;
        AABB box = getBoundingBox();
        if (box != renderBoxOf) {
            renderBoxOf = box;
            renderBox = box.inflate(1.0);
        }
        return renderBox;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return BloodDecalRenderType.INSTANCE;
    }

    private int lightAge = -1;
    private int light;

    /**
     * Light is looked up at most once for each age value; later frames with the same age reuse it.
     */
    @Override
    protected int getLightColor(float partial) {
        if (lightAge != age) {
            lightAge = age;
            light = super.getLightColor(partial);
        }
        return light;
    }

    public static ParticleProvider<SpatterOptions> provider(SpriteSet sprites) {
        return new Provider(sprites);
    }

    /**
     * Returns null when effects are off. Otherwise it builds the drop from the payload, applies
     * stop and spread, and then sets the velocity. The equality checks compare only the sprite
     * set.
     */
    private record Provider(SpriteSet sprites) implements ParticleProvider<SpatterOptions> {
        @Override
        public Particle createParticle(
                SpatterOptions payload,
                ClientLevel world,
                double px, double py, double pz,
                double vx, double vy, double vz
        ) {
            long timed = BloodTimings.start();
            try {
                if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) return null;

                LiveModels.ahead(world, px, py, pz);
                BloodDropParticle drop = new BloodDropParticle(
                        world,
                        sprites,
                        payload.rgb(),
                        payload.size(),
                        false,
                        px, py, pz,
                        payload.id()
                );
                return drop.thrown(payload.stop(), payload.spread()).launched(vx, vy, vz);
            } finally {
                BloodTimings.stop(BloodTimings.Work.SPAWN, timed);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Provider that
                    && (sprites == that.sprites || sprites != null && sprites.equals(that.sprites));
        }

        @Override
        public int hashCode() {
            return sprites == null ? 0 : sprites.hashCode();
        }
    }
}
