package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.FaceMotion;
import dev.pridaria.flow.geometry.ModelSolid;
import dev.pridaria.flow.particle.BloodDecalRenderType;
import dev.pridaria.flow.particle.ModelParts;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArraySet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * Kept models of block entities that move: doors, trapdoors, fence gates,
 * chests and the like.
 *
 * A block entity's shape is captured and kept with the state it was captured
 * in. While that remains the state, the kept shape is drawn; records seen are
 * captured again during frame time, and the move between two captures is
 * carried on in between. Model parts for a changed shape are built on a
 * background thread where possible.
 */
public final class LiveModels {

    /** Game ticks a check of a record stays current. */
    static final int REFRESH = 10;
    /** Game ticks a record seen stays current. */
    static final int HOLD = 10 * REFRESH;
    /** Most records captured per frame. */
    static final int PER_FRAME = 24;

    /** Travel, in blocks, after which a carried move is captured again. */
    static final double CARRY = 0.125;

    /** Ticks a move is carried before it is captured again. */
    static final double CARRY_TICKS = 2;

    /** Gap kept while things are standing quiet, in ticks. */
    static final double EVEN_TICKS = 20;

    /** Gap the quiet ones reach, doubling up to this one, in ticks. */
    static final double EVEN_MOST_TICKS = 10 * EVEN_TICKS;

    /** Farthest a carried face may end from its captured place for the move to count as even. */
    static final double EVEN = 0.0078125;

    /** Largest turn of a face in a move that counts as even. */
    static final double EVEN_TURN = Math.toRadians(2);

    /** Faces sampled when checking whether a move is even. */
    static final int EVEN_SAMPLES = 32;

    /** Game time of the frame last drawn. */
    private static double renderTime = Double.NaN;

    /** Tick that stands for never. */
    static final long NEVER = Long.MIN_VALUE / 4;

    /** Marks a face that has no frame. Immutable. */
    private static final double[] NOT_DRAWN = new double[0];

    /** Live records by block entity, dropped on clear. */
    private static final Map<BlockEntity, Live> LIVE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Records seen since the last frame, to be captured again. */
    private static final Set<Live> WANTED = new LinkedHashSet<>();

    /** A block entity's shape captured and kept with the state it was captured in. */
    private static final class Live implements ModelParts.Mover {
        /** The block entity. */
        private final WeakReference<BlockEntity> entity;
        /** The state the kept read is current for. */
        private BlockState state;
        /** Whether the surface has been read at all. The shape may legitimately be empty. */
        private boolean read;
        /** Whether the shape held is known to follow the state held no longer. */
        private boolean stale;
        /** Signature of the kept shape. */
        private int signature;
        /** The kept shape the model parts were built from. */
        private List<ModelSolid.Face> held = List.of();
        /** The newest capture, or {@code null} when the kept shape is drawn. */
        private List<ModelSolid.Face> now;
        /** Game tick that capture was taken on. */
        private long nowTick = NEVER;
        /** Frame of each face, built once per generation. */
        private double[][] frames;
        /** The frame the frames above were built for. */
        private double framesAt = Double.NaN;
        /** The newest capture taken during frame time. */
        private List<ModelSolid.Face> lastDrawn;
        /** Game time that capture was taken at. */
        private double lastAt = Double.NaN;
        /** Blocks per game tick the farthest corner moved between the last two captures. */
        private double speed;
        /** The move being carried, one capture apart. */
        private List<ModelSolid.Face> moveFrom;
        private List<ModelSolid.Face> moveTo;
        /** Game ticks between the captures {@code moveFrom} and {@code moveTo} were taken on. */
        private double span = Double.NaN;
        /** Whether the newest capture followed the carried move closely. */
        private boolean even;
        /** The gap kept while things are quiet, in ticks. */
        private double evenTicks = EVEN_TICKS;
        /** The move of each face between {@code moveFrom} and {@code moveTo}, read the first time it is carried. */
        private FaceMotion[] motions;
        /** The carried shape for {@code carriedTick}. */
        private List<ModelSolid.Face> carried;
        /** Game tick {@code carried} was taken for. */
        private long carriedTick = NEVER;
        /** Model parts for the kept shape. */
        private ModelParts parts;

        /** The newest capture carried on to {@code time}. */
        private List<ModelSolid.Face> carriedAt(double time) {
            // Steps count whole captured moves; with a span of 2 ticks and 3 ticks since the last
            // capture, faces move 1.5 times the captured move.
            double steps = (time - lastAt) / span;
            ArrayList<ModelSolid.Face> out = new ArrayList<>(lastDrawn.size());
            for (int f = 0; f < lastDrawn.size(); f++) {
                ModelSolid.Face face = lastDrawn.get(f);
                FaceMotion motion = motion(f);
                if (motion == null) {
                    out.add(face);
                } else {
                    // The hint is turned by the same number of steps so it keeps pointing the same
                    // way relative to the carried face.
                    double[] hint = motion.turn(face.hintX(), face.hintY(), face.hintZ(), steps);
                    out.add(new ModelSolid.Face(motion.carry(face.corners(), steps),
                            hint[0], hint[1], hint[2], face.opacity()));
                }
            }
            return out;
        }

        /** The move of one face, read once and then kept. */
        private FaceMotion motion(int face) {
            // Sized from `moveTo`; `lastDrawn` has the same face count whenever a move is kept,
            // since drawnFor only keeps one when the counts match.
            if (motions == null) {
                motions = new FaceMotion[moveTo.size()];
            }
            // A null move from FaceMotion.between is not cached, so it is worked out again on
            // every call for that face.
            FaceMotion motion = motions[face];
            if (motion == null) {
                motions[face] = motion = FaceMotion.between(moveFrom.get(face).corners(), moveTo.get(face).corners());
            }
            return motion;
        }

        /**
         * Whether the move being carried still holds: nearly nothing turning, so that a face followed from the
         * older capture ends near its place in the newer one. Sampled, rather than checked for every face.
         */
        private boolean evenly(List<ModelSolid.Face> faces, double time) {
            // `!(span > 0)` also turns away a NaN span.
            if (moveFrom == null || faces.size() != moveTo.size() || faces.isEmpty() || !(span > 0)) {
                return false;
            }
            double steps = (time - lastAt) / span;
            // With 100 faces the stride is 3, so faces 0, 3, up to 99 are checked: 34 samples.
            int stride = Math.max(1, faces.size() / EVEN_SAMPLES);
            for (int f = 0; f < faces.size(); f += stride) {
                FaceMotion motion = motion(f);
                if (motion == null) {
                    continue;
                }
                // A face turning more than EVEN_TURN rules out the even case outright, whatever
                // its distance.
                if (motion.angle() > EVEN_TURN) {
                    return false;
                }
                // This runs before `lastDrawn` and `lastAt` are replaced, so it follows the
                // previous capture forward to `time` and compares the result with the new one.
                if (FaceMotion.apart(motion.carry(lastDrawn.get(f).corners(), steps), faces.get(f).corners()) > EVEN) {
                    return false;
                }
            }
            return true;
        }

        /** How far ahead of the newest capture a move is carried, in ticks. */
        private double carryTicks() {
            // An even move is carried for up to twice `evenTicks`, so up to 400 ticks; an uneven
            // one for 4.
            return even ? evenTicks : CARRY_TICKS;
        }

        /** Game tick this record was last checked against a capture. */
        private long checked = NEVER;
        /** Game tick this record was last seen on, or the tick it was last worth keeping. */
        private long kept = NEVER;

        /** Farthest a drawn corner reaches from the block's centre, in blocks; infinite until read. */
        private double reach = Double.POSITIVE_INFINITY;
        /** The block this record registered its far reaches for, and the blocks registered. */
        private long owner;
        private long[] registered = new long[0];
        /** Counter of carried frames, and the generation each face frame was built in. */
        private int generation;
        private int[] made;
        /** Per face: 0 unknown, 1 at the kept place, 2 moved from it. */
        private byte[] same;

        Live(BlockEntity entity) {
            // The record holds its block entity only weakly, so that as a value in the weak-keyed
            // LIVE map it never keeps its own key alive.
            this.entity = new WeakReference<>(entity);
        }

        @Override
        public double reach() {
            return reach;
        }

        /** Scratch corners written by rigid carries. */
        private final double[] corners = new double[12];
        /** The turn that carries every face of this record between the two reads, when there is one. */
        private FaceMotion rigid;
        /** Whether {@link #rigid()} is decided for the move it would be read for. */
        private boolean rigidKnown;

        @Override
        public double[] frame(int face) {
            // The index is bounded by the kept shape first and by the drawn list next, since the
            // newest capture may have a different face count.
            List<ModelSolid.Face> drawn = face >= 0 && face < held.size() ? (now == null ? held : now) : null;
            if (drawn == null || face >= drawn.size()) {
                return null;
            }
            boolean carried = carries();
            // The generation rises once per render time, so every carried face frame is rebuilt
            // once per frame; uncarried frames stay until drawnNow drops them.
            if (carried && framesAt != renderTime) {
                generation++;
                framesAt = renderTime;
            }
            if (frames == null) {
                frames = new double[drawn.size()][];
                made = new int[drawn.size()];
                same = new byte[drawn.size()];
                // MIN_VALUE marks every face as not built yet, since the generation counts up from
                // 0.
                Arrays.fill(made, Integer.MIN_VALUE);
            }
            if (made[face] != generation || frames[face] == null) {
                made[face] = generation;
                double[] is = drawn.get(face).corners();
                // Whether a face left its kept place is decided once per capture; drawnNow drops
                // the array with each new one.
                if (same[face] == 0) {
                    // With no capture the kept shape itself is drawn, so every face counts as in
                    // place.
                    same[face] = (byte) (now == null || FaceAnchor.same(held.get(face).corners(), is) ? 1 : 2);
                }
                double[] known = frames[face];
                if (same[face] == 2) {
                    // The face moved away from the kept shape, so it gets no frame.
                    known = NOT_DRAWN;
                } else {
                    // NOT_DRAWN is shared and empty, so a fresh array is taken rather than writing
                    // into it.
                    if (known == null || known == NOT_DRAWN) {
                        known = new double[12];
                    }
                    if (!FaceAnchor.frameOf(carried ? carry(face) : is, known)) {
                        known = NOT_DRAWN;
                    }
                }
                frames[face] = known;
            }
            double[] known = frames[face];
            return known == NOT_DRAWN ? null : known;
        }

        /** Whether this frame carries the move between the two newest captures. */
        private boolean carries() {
            // The window is open only strictly after the newest capture and for two carry lengths:
            // 4 ticks for an uneven move.
            return now != null && now == lastDrawn && moveFrom != null
                    && renderTime > lastAt && renderTime - lastAt <= 2 * carryTicks();
        }

        /** The step the cached cosine and sine were computed for. */
        private double rigidOn = Double.NaN;
        private double rigidCos;
        private double rigidSin;

        /** Farthest a face may end from the place the turn carries it to and still count as driven by it. */
        private static final double RIGID = 1e-4;

        /**
         * The turn that carries every face of this record between the two
         * captures, or {@code null} when there is none.
         */
        private FaceMotion rigid() {
            // The answer, null included, is cached until drawnFor clears `rigidKnown` for a new
            // move.
            if (rigidKnown) {
                return rigid;
            }
            rigidKnown = true;
            rigid = null;
            if (moveFrom == null || moveTo == null || moveFrom.size() != moveTo.size() || moveFrom.isEmpty()) {
                return null;
            }
            int best = -1;
            double most = 0;
            for (int f = 0; f < moveFrom.size(); f++) {
                double area = area(moveFrom.get(f).corners());
                // The strict comparison leaves `best` at -1 when every face has zero area, and
                // then no turn is read.
                if (area > most) {
                    most = area;
                    best = f;
                }
            }
            if (best < 0) {
                return null;
            }
            FaceMotion one = FaceMotion.between(moveFrom.get(best).corners(), moveTo.get(best).corners());
            if (one == null) {
                return null;
            }
            // Every face must follow the turn of the largest one.
            double[] out = new double[12];
            for (int f = 0; f < moveFrom.size(); f++) {
                double[] from = moveFrom.get(f).corners();
                if (from.length != 12) {
                    return null;
                }
                double turn = one.angle();
                // One whole step with the full angle, to test every face against the turn read
                // from the largest one.
                one.carry(from, 1, Math.cos(turn), Math.sin(turn), out);
                if (FaceMotion.apart(out, moveTo.get(f).corners()) > RIGID) {
                    return null;
                }
            }
            rigid = one;
            return one;
        }

        /** The size of a face, used to pick the largest one. */
        private static double area(double[] c) {
            if (c.length < 12) {
                return 0;
            }
            // This is the length of the cross product of the edges from corner 0 to corners 1 and
            // 3; a one-block square gives 1.
            double ax = c[3] - c[0], ay = c[4] - c[1], az = c[5] - c[2];
            double bx = c[9] - c[0], by = c[10] - c[1], bz = c[11] - c[2];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            return Math.sqrt(nx * nx + ny * ny + nz * nz);
        }

        /**
         * Where a face is at the render time, carried on from the newest
         * capture: by the turn of the whole record when there is one, else by
         * the face's own move, else by moving its corners straight.
         */
        private double[] carry(int face) {
            double[] last = lastDrawn.get(face).corners();
            double on = (renderTime - lastAt) / span;
            FaceMotion whole = rigid();
            if (whole != null && last.length == 12) {
                // The turn is computed once per step rather than once per
                // face, and the corners are written in place.
                if (on != rigidOn) {
                    rigidOn = on;
                    double turn = whole.angle() * on;
                    rigidCos = Math.cos(turn);
                    rigidSin = Math.sin(turn);
                }
                // The returned array is the shared scratch `corners`, so the next rigid carry
                // overwrites it; the caller must use it before asking for another face.
                return whole.carry(last, on, rigidCos, rigidSin, this.corners);
            }
            FaceMotion motion = motion(face);
            if (motion != null) {
                return motion.carry(last, on);
            }
            double[] from = moveFrom.get(face).corners();
            double[] to = moveTo.get(face).corners();
            double[] corners = new double[last.length];
            for (int i = 0; i < last.length; i++) {
                // Every corner moves straight by the captured change per step, scaled by the steps
                // taken.
                corners[i] = last[i] + (to[i] - from[i]) * on;
            }
            return corners;
        }

        /**
         * Whether this record should be captured again at {@code time}. A
         * carried move is captured again after a few ticks or once it has
         * travelled far enough; an even one after {@code evenTicks}.
         */
        boolean due(double time) {
            // Anything not carrying a move, including a record captured on a tick since, is always
            // due.
            if (now == null || now != lastDrawn || moveFrom == null) {
                return true;
            }
            double since = time - lastAt;
            // Time going back, as after a jump in game time, forces a new capture.
            if (since < 0) {
                return true;
            }
            if (even) {
                return since >= evenTicks;
            }
            // At 0.1 blocks per tick the CARRY of 0.125 is reached after 1.25 ticks; below 0.0625
            // blocks per tick the 2-tick limit comes first.
            return since >= CARRY_TICKS || speed * since >= CARRY;
        }

        /** Records the shape just captured and works out the move to carry between two captures. */
        void drawnFor(List<ModelSolid.Face> faces, double time) {
            // carryTicks() here still reads the `even` of the previous capture, because `even` is
            // only updated below.
            boolean follows = faces != null && lastDrawn != null && now == lastDrawn
                    && lastDrawn.size() == faces.size() && time > lastAt
                    && time - lastAt <= 2 * carryTicks();
            if (follows) {
                // While moves stay even, captures are spaced further apart,
                // doubling up to EVEN_MOST_TICKS.
                boolean wasEven = even;
                even = evenly(faces, time);
                // Quiet gaps grow 20, 40, 80, 160, then stay at 200 ticks; the first even capture
                // after an uneven one starts again at 20.
                evenTicks = !even ? EVEN_TICKS : wasEven ? Math.min(EVEN_MOST_TICKS, evenTicks * 2) : EVEN_TICKS;
                // While the move stays even, the older move is kept and only the newest capture is
                // taken in as `lastDrawn`, so later frames carry on from it with the same per-step
                // move.
                if (!even) {
                    moveFrom = lastDrawn;
                    moveTo = faces;
                    span = time - lastAt;
                    motions = null;
                    rigidKnown = false;
                }
                // Speed is measured over the real gap between the two captures, even or not.
                speed = travel(lastDrawn, faces) / (time - lastAt);
            } else {
                moveTo = null;
                moveFrom = null;
                motions = null;
                rigidKnown = false;
                speed = 0;
                even = false;
                evenTicks = EVEN_TICKS;
            }
            lastDrawn = faces;
            lastAt = time;
            // The carried shape is stale after a new capture.
            carried = null;
            carriedTick = NEVER;
            // drawnNow makes `now` the very list stored in `lastDrawn`, and carries(), due() and
            // drawnAt() test that by identity rather than by contents.
            drawnNow(faces);
        }

        @Override
        public double[] held(int face) {
            if (face < 0 || face >= held.size()) {
                return null;
            }
            return held.get(face).corners();
        }

        @Override
        public List<ModelSolid.Face> drawnAt(long tick) {
            if (nowTick == tick && now != null) {
                return now;
            }
            // Captures only on the game thread and outside decal drawing.
            Minecraft mc = Minecraft.getInstance();
            BlockEntity block = entity.get();
            // Off the game thread or while decals are drawn, nothing is captured; the newest
            // capture or the kept shape is returned.
            if (block == null || !mc.isSameThread() || BloodDecalRenderType.drawing()) {
                return now == null ? held : now;
            }
            // Within the carry window the move is carried, computed once per tick.
            if (now == lastDrawn && moveFrom != null && tick + 1 >= lastAt
                    && tick + 1 - lastAt <= 2 * carryTicks()) {
                if (carriedTick != tick) {
                    carried = carriedAt(tick + 1);
                    carriedTick = tick;
                }
                return carried;
            }
            long started = BloodTimings.start();
            // This capture replaces `now` but not `lastDrawn`, so `now != lastDrawn` afterwards
            // and no move is carried until frame() captures again.
            drawnNow(BlockEntityCapture.capture(block, 1));
            BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
            nowTick = tick;
            return now;
        }

        void drawnNow(List<ModelSolid.Face> faces) {
            now = faces;
            frames = null;
            made = null;
            same = null;
            framesAt = Double.NaN;
            // Reach stays infinite until a read sets it, and after that it only grows, so a
            // capture that reaches less never shrinks it here.
            if (faces != null && Double.isFinite(reach)) {
                reach = Math.max(reach, LiveModels.reach(faces));
            }
        }

        @Override
        public void seen(long tick) {
            kept = tick;
            // WANTED is a set, so a record seen many times in a frame is captured at most once, in
            // the order first seen.
            WANTED.add(this);
        }

        @Override
        public void hold(long tick) {
            kept = tick;
        }

        @Override
        public boolean gone() {
            BlockEntity block = entity.get();
            return block == null || block.isRemoved();
        }

        @Override
        public long block() {
            BlockEntity block = entity.get();
            // MIN_VALUE stands for a block entity that is gone.
            return block == null ? Long.MIN_VALUE : block.getBlockPos().asLong();
        }

        /** Whether the kept shape may be drawn as it is. */
        boolean current(long tick) {
            return LiveModels.current(tick, kept, checked);
        }
    }

    /**
     * The model parts for a block entity in a state. On the game thread the
     * shape is captured again once the kept one is no longer current; a shape
     * that is unchanged or only moved as a whole keeps the parts, a changed
     * one is read on the background thread while the old parts are returned,
     * and a record without parts is read on the game thread. A finished read
     * ahead is applied first. Off the game thread the kept parts are returned.
     */
    static ModelParts parts(BlockEntity entity, BlockState state, ModelSurfaces.Still still) {
        Minecraft mc = Minecraft.getInstance();
        Live live = LIVE.get(entity);
        boolean known = live != null && live.read;
        if (mc.isSameThread() && mc.level != null && entity.getLevel() == mc.level
                && !BloodDecalRenderType.drawing()) {
            long tick = mc.level.getGameTime();
            // Apply a read ahead when the record has none yet or the read is
            // done, provided it was taken for this record and this state.
            Ahead ahead = AHEAD.get(entity);
            String unused = ahead == null ? "none read ahead" : null;
            // A running read is applied only when the record has nothing read yet; otherwise the
            // held parts are drawn until it finishes.
            if (ahead != null && (!known || ahead.parts().isDone())) {
                AHEAD.remove(entity);
                // The read is dropped when its record was replaced or the state changed since it
                // was started.
                unused = ahead.mover() != live ? "read ahead for another record"
                        : ahead.state() != state ? "read ahead in another state" : null;
                if (unused == null) {
                    try {
                        long waiting = BloodTimings.start();
                        // join blocks the game thread if the read is still running, which happens
                        // only when the record had nothing read yet; failures come wrapped, hence
                        // the cause below.
                        ModelParts made = ahead.parts().join();
                        live.checked = tick;
                        live.read = true;
                        live.state = state;
                        live.signature = ahead.signature();
                        live.held = ahead.faces();
                        live.drawnNow(null);
                        live.parts = made;
                        // Reach is set outright here, so it can shrink; drawnNow only ever grows
                        // it once it is finite.
                        live.reach = reach(ahead.faces());
                        register(live, entity.getBlockPos(), live.parts);
                        BloodTimings.stop(BloodTimings.Work.READ, waiting);
                        return live.parts;
                    } catch (RuntimeException failed) {
                        Throwable cause = failed.getCause() != null ? failed.getCause() : failed;
                        unused = "read ahead failed: " + cause;
                    }
                }
                // After a dropped or failed read, whether anything is known is worked out again
                // before going on.
                known = live != null && live.read;
            }
            if (known && !live.stale && live.state == state && live.current(tick)) {
                return live.parts;
            }
            long started = BloodTimings.start();
            List<ModelSolid.Face> faces = BlockEntityCapture.capture(entity, 1);
            if (live == null) {
                live = new Live(entity);
                LIVE.put(entity, live);
            }
            live.checked = tick;
            int signature = signature(faces);
            // A stale record is cleared of the flag before its read is queued, so later calls go
            // on to the usual checks instead of queuing again.
            if (live.read && live.stale && live.state == state && !faces.isEmpty()) {
                // A stale record is read again off the game thread, keeping
                // the old parts until the read is applied.
                live.stale = false;
                if (!AHEAD.containsKey(entity)) {
                    // The still faces are taken on the game thread; only finished lists go to the
                    // reader thread.
                    List<ModelSolid.Face> stillFaces = still.drawnInWorld(state) ? still.faces() : List.of();
                    Live mover = live;
                    AHEAD.put(entity, new Ahead(state, faces, signature, live,
                            CompletableFuture.supplyAsync(() -> ModelSurfaces.parts(stillFaces, faces, mover), READER)));
                }
                BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
                return live.parts;
            }
            // An unchanged or rigidly moved shape keeps its parts.
            if (live.read && live.state == state && (live.signature == signature || rigid(live.held, faces))) {
                live.drawnNow(faces);
                live.nowTick = tick;
                BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
                return live.parts;
            }
            if (live.read && live.state == state && !faces.isEmpty()) {
                // Read off the game thread. Until it comes back the parts
                // stay the ones held.
                if (!AHEAD.containsKey(entity)) {
                    List<ModelSolid.Face> stillFaces = still.drawnInWorld(state) ? still.faces() : List.of();
                    Live mover = live;
                    AHEAD.put(entity, new Ahead(state, faces, signature, live,
                            CompletableFuture.supplyAsync(() -> ModelSurfaces.parts(stillFaces, faces, mover), READER)));
                }
                BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
                return live.parts;
            }
            // This point is reached when nothing is read yet, the state changed, or the capture
            // came back empty.
            long reading = System.nanoTime();
            live.read = true;
            live.state = state;
            live.signature = signature;
            live.held = faces;
            live.drawnNow(null);
            live.parts = faces.isEmpty() ? still.standIn(state)
                    : ModelSurfaces.parts(still.drawnInWorld(state) ? still.faces() : List.of(), faces, live);
            live.reach = reach(faces);
            register(live, entity.getBlockPos(), live.parts);
            BloodTimings.stop(BloodTimings.Work.READ, started);
            long took = (System.nanoTime() - reading) / 1_000_000;
            // Each block entity type is logged at most once, and only when the read took 20 ms or
            // more.
            if (took >= 20 && SLOW_NAMED.add(entity.getType())) {
                PridaRiaFlow.LOGGER.info("Blood Bits read {} at {} on the game thread in {} ms ({})",
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()),
                        entity.getBlockPos(), took,
                        unused == null ? "read again" : unused);
            }
            return live.parts;
        }
        // Not on the game thread: keep the last read.
        return known ? live.parts : still.standIn(state);
    }

    /** The parts last read for a block entity, or {@code null} when it has not been read. */
    public static ModelParts known(BlockEntity entity) {
        Live live = LIVE.get(entity);
        return live != null && live.read ? live.parts : null;
    }

    /** How far the farthest corner travelled between two reads of the same faces. */
    static double travel(List<ModelSolid.Face> from, List<ModelSolid.Face> to) {
        double far = 0;
        for (int f = 0; f < from.size(); f++) {
            double[] a = from.get(f).corners();
            double[] b = to.get(f).corners();
            // The loop stops at the shorter of the two corner arrays.
            for (int i = 0; i + 2 < a.length && i + 2 < b.length; i += 3) {
                double x = b[i] - a[i], y = b[i + 1] - a[i + 1], z = b[i + 2] - a[i + 2];
                far = Math.max(far, x * x + y * y + z * z);
            }
        }
        return Math.sqrt(far);
    }

    /** How far a model reaches, in blocks, from the block's midpoint. */
    static double reach(List<ModelSolid.Face> faces) {
        double far = 0;
        for (ModelSolid.Face face : faces) {
            for (int i = 0; i < 4; i++) {
                // Corners are taken relative to the block's midpoint; a corner at (1, 1, 1)
                // reaches about 0.866 blocks.
                double x = face.corners()[i * 3] - 0.5;
                double y = face.corners()[i * 3 + 1] - 0.5;
                double z = face.corners()[i * 3 + 2] - 0.5;
                far = Math.max(far, x * x + y * y + z * z);
            }
        }
        return Math.sqrt(far);
    }

    /**
     * Blocks more than one block away that a record's parts reach, mapped to
     * the blocks of the records reaching them. Registered whenever a record
     * is read.
     */
    private static final Long2ObjectOpenHashMap<LongArraySet> FAR = new Long2ObjectOpenHashMap<>();
    private static Level farLevel;

    private static void register(Live live, BlockPos owner, ModelParts parts) {
        ClientLevel level = Minecraft.getInstance().level;
        // FAR is keyed by block positions alone, so it is emptied whenever the level changes.
        if (farLevel != level) {
            FAR.clear();
            farLevel = level;
        }
        // The old targets are unregistered under the old `owner`, so this must run before `owner`
        // is reassigned.
        for (long target : live.registered) {
            LongArraySet owners = FAR.get(target);
            if (owners != null && owners.remove(live.owner) && owners.isEmpty()) {
                FAR.remove(target);
            }
        }
        live.owner = owner.asLong();
        if (parts == null) {
            live.registered = new long[0];
            return;
        }
        LongArrayList targets = new LongArrayList();
        for (long key : parts.around().keySet()) {
            int[] o = ModelParts.offset(key);
            // Offsets within one block on every axis are left out; an offset of (2, 0, -1) is
            // registered.
            if (Math.max(Math.abs(o[0]), Math.max(Math.abs(o[1]), Math.abs(o[2]))) <= 1) {
                continue;
            }
            long target = BlockPos.asLong(owner.getX() + o[0], owner.getY() + o[1], owner.getZ() + o[2]);
            FAR.computeIfAbsent(target, unused -> new LongArraySet()).add(live.owner);
            targets.add(target);
        }
        live.registered = targets.toLongArray();
    }

    /**
     * The blocks whose parts reach {@code pos} from more than a block away.
     * Only for the level registered, on the game thread.
     */
    static List<BlockPos> reachingInto(BlockGetter getter, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (!(getter instanceof Level level) || (level != farLevel || !mc.isSameThread())) {
            return List.of();
        }
        LongArraySet owners = FAR.get(pos.asLong());
        if (owners == null || owners.isEmpty()) {
            return List.of();
        }
        ArrayList<BlockPos> result = new ArrayList<>(owners.size());
        for (long owner : owners) {
            result.add(BlockPos.of(owner));
        }
        return result;
    }

    /** Whether both reads have the same faces in the same places. */
    static boolean rigid(List<ModelSolid.Face> held, List<ModelSolid.Face> now) {
        // Empty lists never count as the same, so an empty read goes on to the other checks.
        if (held.size() != now.size() || held.isEmpty()) {
            return false;
        }
        for (int i = 0; i < held.size(); i++) {
            if (!FaceAnchor.same(held.get(i).corners(), now.get(i).corners())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Captures up to {@link #PER_FRAME} records seen since the last frame
     * that are due, during frame time.
     */
    public static void frame(float partialTick) {
        if (WANTED.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        long started = BloodTimings.start();
        double time = level == null ? Double.NaN : (double) level.getGameTime() + partialTick;
        // Kept for carrying moves while the level is drawn.
        renderTime = time;
        int drawn = 0;
        Iterator<Live> it = WANTED.iterator();
        // At most PER_FRAME records per frame; records are taken out even when skipped, and the
        // rest wait for the next frame.
        while (it.hasNext() && drawn < PER_FRAME) {
            Live live = it.next();
            it.remove();
            BlockEntity block = live.entity.get();
            if (block == null || block.isRemoved() || block.getLevel() != level || !live.due(time)) {
                continue;
            }
            live.drawnFor(BlockEntityCapture.capture(block, partialTick), time);
            drawn++;
        }
        BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
    }

    /** Block entities with renderers inside loaded chunks, cached per chunk and game tick. */
    private static final Map<Long, List<BlockPos>> RENDERED = new HashMap<>();
    private static long renderedTick = Long.MIN_VALUE / 4;
    private static Level renderedLevel;

    /**
     * The block entities with renderers within three blocks of {@code area}.
     * Game thread only.
     */
    static List<BlockPos> drawnInto(BlockGetter getter, AABB area) {
        Minecraft mc = Minecraft.getInstance();
        if (!(getter instanceof Level level) || level != mc.level
                || !mc.isSameThread()) {
            return List.of();
        }
        long tick = level.getGameTime();
        // The chunk lists hold for one game tick and one level.
        if (tick != renderedTick || level != renderedLevel) {
            RENDERED.clear();
            renderedTick = tick;
            renderedLevel = level;
        }
        ArrayList<BlockPos> result = new ArrayList<>();
        // Margin around the box for renderers that draw outside their block.
        int far = 3;
        // The low side takes one block more, and the shifts below round down for negatives too: -1
        // >> 4 is -1.
        int x0 = (int) Math.floor(area.minX) - far - 1, x1 = (int) Math.floor(area.maxX) + far;
        int z0 = (int) Math.floor(area.minZ) - far - 1, z1 = (int) Math.floor(area.maxZ) + far;
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                int chunkX = cx, chunkZ = cz;
                List<BlockPos> inChunk = RENDERED.computeIfAbsent(
                        ChunkPos.asLong(cx, cz), unused -> rendered(level, chunkX, chunkZ));
                for (BlockPos pos : inChunk) {
                    // Each block is grown by `far` on every side before it is tested against the
                    // box.
                    if (pos.getX() - far <= area.maxX && pos.getX() + 1 + far >= area.minX
                            && pos.getY() - far <= area.maxY && pos.getY() + 1 + far >= area.minY
                            && pos.getZ() - far <= area.maxZ && pos.getZ() + 1 + far >= area.minZ) {
                        result.add(pos);
                    }
                }
            }
        }
        return result;
    }

    private static List<BlockPos> rendered(Level level, int chunkX, int chunkZ) {
        // getChunkNow loads nothing; a chunk not loaded yields an empty list, kept for this tick.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            return List.of();
        }
        BlockEntityRenderDispatcher dispatcher
                = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        ArrayList<BlockPos> found = new ArrayList<>();
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            if (dispatcher.getRenderer(entity) != null) {
                found.add(entity.getBlockPos());
            }
        }
        return found;
    }

    /** Drops every record. */
    public static void clear() {
        LIVE.clear();
        WANTED.clear();
        RENDERED.clear();
        renderedLevel = null;
        FAR.clear();
        farLevel = null;
        AHEAD.clear();
        AHEAD_SEEN.clear();
        PREWARMED.clear();
    }

    /**
     * Marks every read record stale, so that its shape is read again, and
     * drops the reads ahead. The parts held are kept until the new reads
     * are applied.
     */
    public static void refresh() {
        synchronized (LIVE) {
            for (Live live : LIVE.values()) {
                // Only records already read are marked stale.
                live.stale = live.read;
            }
        }
        AHEAD.clear();
    }

    /** A read taken off the game thread, not applied yet. */
    private record Ahead(BlockState state, List<ModelSolid.Face> faces, int signature,
            Live mover, CompletableFuture<ModelParts> parts) {}

    private static final Map<BlockEntity, Ahead> AHEAD = new WeakHashMap<>();
    /** One daemon thread for reads off the game thread. */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Blood Bits moving parts");
        thread.setDaemon(true);
        // Priority 2 is below the normal 5.
        thread.setPriority(2);
        return thread;
    });

    /** Executor for reads off the game thread. */
    static Executor reader() {
        return READER;
    }

    /** Blocks around a point within which models are read ahead. */
    static final double AHEAD_REACH = 6;

    /** Reach handed to {@link ModelSurfaces#blocksAhead} when reading ahead. */
    static final int BLOCKS_AHEAD = 4;

    private static final Set<Object> SLOW_NAMED = new HashSet<>();
    private static final LongOpenHashSet AHEAD_SEEN = new LongOpenHashSet();
    private static long aheadTick = Long.MIN_VALUE / 4;

    /**
     * Starts reads for the models near a point, once per section and game
     * tick. Game thread only.
     */
    public static void ahead(Level level, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || level != mc.level || !mc.isSameThread() || BloodDecalRenderType.drawing()) {
            return;
        }
        long tick = level.getGameTime();
        if (tick != aheadTick) {
            AHEAD_SEEN.clear();
            aheadTick = tick;
        }
        // One read ahead per 16-block section per game tick; later points in the same section are
        // skipped.
        if (!AHEAD_SEEN.add(SectionPos.asLong(BlockPos.containing(x, y, z)))) {
            return;
        }
        ModelSurfaces.blocksAhead(level, BlockPos.containing(x, y, z), BLOCKS_AHEAD, READER, tick);
        double r = AHEAD_REACH;
        for (BlockPos pos : drawnInto(level, new AABB(x - r, y - r, z - r, x + r, y + r, z + r))) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null) {
                readAhead(level, entity);
            }
        }
    }

    /** Starts the reads for a surface unless one is waiting to be applied or was already applied. */
    private static void readAhead(Level level, BlockEntity entity) {
        if (AHEAD.containsKey(entity)) {
            return;
        }
        Live live = LIVE.get(entity);
        if (live != null && live.read) {
            return;
        }
        BlockPos pos = entity.getBlockPos();
        BlockState state = entity.getBlockState();
        long started = BloodTimings.start();
        List<ModelSolid.Face> faces;
        try {
            faces = BlockEntityCapture.capture(entity, 1);
        } catch (RuntimeException | LinkageError ignored) {
            return;
        } finally {
            BloodTimings.stop(BloodTimings.Work.CAPTURE, started);
        }
        if (faces.isEmpty()) {
            return;
        }
        if (live == null) {
            live = new Live(entity);
            LIVE.put(entity, live);
        }
        Live mover = live;
        // The still surfaces are read first, then the parts are built from them, both on the
        // reader thread.
        CompletableFuture<ModelParts> parts = ModelSurfaces.stillAhead(level, pos, state, READER)
                .thenApplyAsync(still -> ModelSurfaces.parts(
                        still.drawnInWorld(state) ? still.faces() : List.of(), faces, mover), READER);
        AHEAD.put(entity, new Ahead(state, faces, signature(faces), mover, parts));
    }

    /**
     * States prewarmed in the current level, with the most faces read for
     * each. Cleared when the level changes or the map grows too large.
     */
    private static final Map<BlockState, Integer> PREWARMED = new HashMap<>();

    /** Face count from which a state is still prewarmed for every block entity rather than once. */
    static final int BIG = 512;

    /** Game tick of the last prewarm. */
    private static long prewarmTick = Long.MIN_VALUE / 4;
    private static Level prewarmLevel;

    /**
     * Reads ahead the nearest unread model around a point, at most once
     * every {@link #PREWARM_TICKS} game ticks. Game thread only.
     */
    public static void prewarm(Level level, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || level != mc.level || !mc.isSameThread() || BloodDecalRenderType.drawing()) {
            return;
        }
        if (prewarmLevel != level) {
            PREWARMED.clear();
            prewarmLevel = level;
            prewarmTick = Long.MIN_VALUE / 4;
        }
        long tick = level.getGameTime();
        // Runs at most once every 10 ticks; time going back also lets it run.
        if (tick - prewarmTick < PREWARM_TICKS && tick >= prewarmTick) {
            return;
        }
        prewarmTick = tick;
        double r = PREWARM_REACH;
        BlockEntity nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (BlockPos pos : drawnInto(level, new AABB(x - r, y - r, z - r, x + r, y + r, z + r))) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity == null) {
                continue;
            }
            Live live = LIVE.get(entity);
            Ahead known = AHEAD.get(entity);
            // States already read or under way are remembered with their face count and not
            // chosen.
            if ((live != null && live.read) || known != null) {
                // Remember the state as read, with its face count.
                PREWARMED.putIfAbsent(entity.getBlockState(),
                        known != null ? known.faces().size() : live.held.size());
                continue;
            }
            Integer faces = PREWARMED.get(entity.getBlockState());
            // A state already read with few faces is not prewarmed again.
            if (faces != null && faces < BIG) {
                continue;
            }
            double d = pos.distToCenterSqr(x, y, z);
            if (d < best) {
                best = d;
                nearest = entity;
            }
        }
        if (nearest == null) {
            return;
        }
        // The map is emptied once it holds more than 4096 states.
        if (PREWARMED.size() > 4096) {
            PREWARMED.clear();
        }
        readAhead(level, nearest);
        Ahead started = AHEAD.get(nearest);
        // A read that started nothing records 0 faces, which keeps that state from being tried
        // again.
        PREWARMED.merge(nearest.getBlockState(), started == null ? 0 : started.faces().size(), Math::max);
    }

    /** Game ticks between two prewarm reads. */
    static final int PREWARM_TICKS = 10;

    /** Blocks around the point searched for models to prewarm. */
    static final double PREWARM_REACH = 24;

    /** Game tick {@link #reading} was last worked out on. */
    private static long readingTick = Long.MIN_VALUE / 4;
    private static boolean reading;

    /** Whether any read ahead is still running, worked out once a game tick. */
    public static boolean anyReading() {
        ClientLevel level = Minecraft.getInstance().level;
        long tick = level == null ? Long.MIN_VALUE / 4 : level.getGameTime();
        // The answer is kept for the rest of the tick.
        if (tick != readingTick) {
            readingTick = tick;
            reading = false;
            for (Ahead ahead : AHEAD.values()) {
                if (!ahead.parts().isDone()) {
                    reading = true;
                    break;
                }
            }
        }
        return reading;
    }

    /**
     * Whether a read ahead is still running for the block entity at
     * {@code pos} and that block entity has no parts read yet.
     */
    public static boolean reading(BlockGetter getter, BlockPos pos) {
        if (AHEAD.isEmpty() || !(getter instanceof Level level)) {
            return false;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null) {
            return false;
        }
        Ahead ahead = AHEAD.get(entity);
        if (ahead == null || ahead.parts().isDone()) {
            return false;
        }
        Live live = LIVE.get(entity);
        return live == null || !live.read;
    }

    /**
     * The parts for a block entity once they are read. Starts a read ahead
     * when there is none and nothing was read; off the game thread only the
     * parts already read are returned.
     */
    public static ModelParts readied(Level level, BlockEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || level != mc.level || !mc.isSameThread() || BloodDecalRenderType.drawing()) {
            return known(entity);
        }
        Live live = LIVE.get(entity);
        Ahead ahead = AHEAD.get(entity);
        if (ahead == null) {
            if (live == null || !live.read) {
                readAhead(level, entity);
                return null;
            }
            return live.parts;
        }
        // While a read runs, the parts read before are kept rather than waiting for it.
        if (!ahead.parts().isDone()) {
            // The read is still on its way: keep what was read before, if anything.
            return live == null || !live.read ? null : live.parts;
        }
        // The read is done; the model surfaces apply it.
        BlockPos pos = entity.getBlockPos();
        // Once done, ModelSurfaces.of goes through parts(), which applies the finished read.
        return ModelSurfaces.of(level, pos, level.getBlockState(pos));
    }

    /**
     * Whether a record last seen on {@code kept} and last checked on
     * {@code checked} is still current on {@code tick}.
     */
    static boolean current(long tick, long kept, long checked) {
        // A tick before either mark, as after time going back, is never current.
        if (tick < checked || tick < kept) {
            return false;
        }
        // Seen on 100 and checked on 95: current through tick 199 thanks to HOLD, and not on 200.
        return tick - kept < HOLD || tick - checked < REFRESH;
    }

    /** A hash of the face count and every corner, rounded to a 256th of a block. */
    static int signature(List<ModelSolid.Face> faces) {
        int hash = faces.size();
        for (ModelSolid.Face face : faces) {
            for (double v : face.corners()) {
                // Corners round to 256ths: 0.5 and 0.501 both give 128, so changes under 1/512 of
                // a block leave the hash as it was.
                hash = hash * 31 + (int) Math.round(v * 256.0);
            }
        }
        return hash;
    }
}
