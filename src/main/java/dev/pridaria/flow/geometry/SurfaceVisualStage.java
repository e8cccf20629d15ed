/*
 * Keeps one built surface per tile in step with changing puddle masks. changed and relayout mark
 * tiles dirty and queue them. pump turns queued tiles into jobs, hands them to a DetachedWork
 * within a time budget, and show drains finished jobs into the shown and built maps and the
 * listener. Each job blends the tile with its eight neighbours, skips the build when the blended
 * cells match what is shown, and otherwise calls Build, reading fresh context only when needed. A
 * caller cycles changed, pump, then show; prepare reads only the snapshot held in its Job.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class SurfaceVisualStage<C, S> implements AutoCloseable {
    @FunctionalInterface
    public interface Build<C, S> {
        /**
         * previous is the surface built last time, or null. context is non-null only when affected
         * is true. Returning null with affected false asks for another pass with fresh context;
         * null with affected true leaves the tile as it was.
         */
        S build(SurfaceUnion.Tile tile, PuddleMask mask, S previous, C context, boolean affected);
    }

    public interface Listener<S> {
        default void shown(SurfaceUnion.Tile tile, PuddleMask mask, S surface) {
        }

        default void gone(SurfaceUnion.Tile tile) {
        }

        /**
         * waited gets the nanoseconds from a tile first being marked dirty until its new surface
         * is shown; prepared gets how long one prepare call took.
         */
        default void waited(long nanos) {
        }

        default void prepared(long nanos) {
        }

        default void failed(Throwable problem) {
        }
    }

    private static final class Visual<C, S> {
        final SurfaceUnion.Tile tile;
        /**
         * queued means the visual sits in waiting; pending means a job is out; dirty means a
         * change has not yet been handed off. waiting holds the nanoTime of the earliest unserved
         * change and since holds that value while a job runs; zero means unset for both. settled
         * is set after a build or a match with the shown mask.
         */
        boolean queued;
        boolean pending;
        boolean dirty;
        boolean reread;
        boolean relayout;
        long waiting;
        long since;
        boolean settled;
        Job<C, S> job;

        Visual(SurfaceUnion.Tile tile) {
            this.tile = tile;
        }
    }

    private record Job<C, S>(SurfaceUnion.Tile tile, Map<SurfaceUnion.Tile, PuddleMask> masks,
                             PuddleMask shown, S before, C context, boolean read, boolean relayout) {
    }

    private record Outcome<S>(PuddleMask mask, S built, boolean reread) {
    }

    /**
     * UNCHANGED and SAME hold equal field values, and show tells them apart only by identity, so
     * they must stay distinct instances.
     */
    private static final Outcome<?> UNCHANGED = new Outcome<>(null, null, false);
    private static final Outcome<?> REREAD = new Outcome<>(null, null, true);
    private static final Outcome<?> SAME = new Outcome<>(null, null, false);

    private final DetachedWork<Visual<C, S>, Outcome<S>> work;
    private final Function<SurfaceUnion.Tile, C> reader;
    private final Build<C, S> build;
    private final Listener<S> listener;
    /**
     * A visual counts as current only while it is the map's entry for its tile, so after a tile is
     * forgotten and recreated, stale queue entries and finished jobs for the old object are
     * ignored.
     */
    private final Map<SurfaceUnion.Tile, Visual<C, S>> visuals = new HashMap<>();
    private final ArrayDeque<Visual<C, S>> waiting = new ArrayDeque<>();
    private final Map<SurfaceUnion.Tile, PuddleMask> shown = new HashMap<>();
    private final Map<SurfaceUnion.Tile, S> built = new HashMap<>();
    private final Map<SurfaceUnion.Tile, PuddleMask> shownView = Collections.unmodifiableMap(shown);

    public SurfaceVisualStage(String name, int threads, int capacity, Function<SurfaceUnion.Tile, C> reader,
                              Build<C, S> build, Listener<S> listener) {
        this.reader = Objects.requireNonNull(reader);
        this.build = Objects.requireNonNull(build);
        this.listener = Objects.requireNonNull(listener);
        this.work = new DetachedWork<>(name, threads, capacity, capacity);
    }

    /**
     * Treats every changed tile as reshaped; passing the same set lets the identity check below
     * skip contains.
     */
    public void changed(Map<SurfaceUnion.Tile, PuddleMask> meshes, Set<SurfaceUnion.Tile> changed) {
        changed(meshes, changed, changed);
    }

    public void changed(Map<SurfaceUnion.Tile, PuddleMask> meshes, Set<SurfaceUnion.Tile> changed,
                        Set<SurfaceUnion.Tile> reshaped) {
        // Marks each changed tile and its eight neighbours on the same plane and color; any of
        // them without a mask is forgotten.
        if (changed.isEmpty()) return;
        long now = System.nanoTime();
        for (SurfaceUnion.Tile tile : changed) {
            for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++) {
                boolean itself = x == 0 && z == 0;
                SurfaceUnion.Tile near = itself ? tile : new SurfaceUnion.Tile(tile.plane(), tile.a() + x,
                        tile.b() + z, tile.color());
                PuddleMask mask = meshes.get(near);
                if (mask == null) {
                    forget(near);
                    continue;
                }
                Visual<C, S> visual = visuals.get(near);
                if (visual == null) {
                    visuals.put(near, visual = new Visual<>(near));
                } else if (!itself && visual.settled && !visual.pending && !mask.nearSide(-x, -z)) {
                    continue;
                }
                // Only the changed tile itself, and only when reshaped, gets reread set so its
                // next job calls reader.
                mark(visual, now, itself && (changed == reshaped || reshaped.contains(tile)));
            }
        }
    }

    /**
     * Discards all in-flight work, returns pending visuals to the queue with their original wait
     * start, and flags every visual so its next job rereads context and rebuilds even if its cells
     * match.
     */
    public void relayout() {
        work.invalidate();
        long now = System.nanoTime();
        for (Visual<C, S> visual : visuals.values()) {
            if (visual.pending) {
                visual.pending = false;
                visual.job = null;
                keepWaiting(visual);
            }
            visual.relayout = true;
            mark(visual, now, false);
        }
    }

    /**
     * Submits until the queue empties, or until least jobs have gone out and budget nanoseconds
     * have passed; least 2 with budget 0 still submits two.
     */
    public void pump(Map<SurfaceUnion.Tile, PuddleMask> meshes, long budget, int least) {
        long started = System.nanoTime();
        int handed = 0;
        while (!waiting.isEmpty() && (handed < least || System.nanoTime() - started < budget)) {
            Visual<C, S> visual = waiting.peekFirst();
            // Stale entries are dropped lazily here: replaced visuals, ones already pending, or
            // ones no longer dirty.
            if (visuals.get(visual.tile) != visual || visual.pending || !visual.dirty) {
                waiting.removeFirst();
                visual.queued = false;
                continue;
            }
            PuddleMask mask = meshes.get(visual.tile);
            if (mask == null) {
                waiting.removeFirst();
                visual.queued = false;
                forget(visual.tile);
                continue;
            }

            S before = built.get(visual.tile);
            // Context is read here, by pump's caller, when forced or when no surface exists yet;
            // otherwise the job carries null.
            boolean read = visual.reread || visual.relayout || before == null;
            Job<C, S> job = new Job<>(visual.tile, snapshot(meshes, visual.tile, mask),
                    shown.get(visual.tile), before, read ? reader.apply(visual.tile) : null, read,
                    visual.relayout);
            // A refused submit leaves the visual at the head with its flags untouched, ready for
            // the next pump.
            if (!work.submit(visual, 0, () -> prepare(job))) break;

            waiting.removeFirst();
            visual.queued = false;
            visual.pending = true;
            visual.dirty = false;
            visual.reread = false;
            visual.relayout = false;
            visual.job = job;
            // since keeps the wait start for show; waiting resets so a change during the job
            // starts a new timestamp.
            visual.since = visual.waiting;
            visual.waiting = 0;
            handed++;
        }
    }

    public void show() {
        long now = System.nanoTime();
        work.drain(done -> {
            Visual<C, S> visual = done.key();
            if (visuals.get(visual.tile) != visual) return;
            Job<C, S> job = visual.job;
            visual.pending = false;
            visual.job = null;
            Outcome<S> outcome = done.result();
            // A failed or empty result is reported and prepare is rerun here on the same job; a
            // second failure leaves the tile unchanged.
            if (done.error() != null || outcome == null) {
                listener.failed(done.error());
                try {
                    outcome = prepare(job);
                } catch (RuntimeException | LinkageError again) {
                    listener.failed(again);
                    outcome = unchanged();
                }
            }
            // settled stays false after UNCHANGED or REREAD, so neighbour changes keep reaching
            // the tile.
            visual.settled = outcome.mask() != null || outcome == SAME;

            // REREAD requeues the visual with reread set and its wait start restored, so the next
            // job reads context.
            if (outcome.reread()) {
                keepWaiting(visual);
                visual.reread = true;
                mark(visual, now, true);
                return;
            }

            if (outcome.mask() != null) {
                shown.put(visual.tile, outcome.mask());
                built.put(visual.tile, outcome.built());
                listener.shown(visual.tile, outcome.mask(), outcome.built());
                if (visual.since != 0) listener.waited(now - visual.since);
            }
            visual.since = 0;
            // Changes that arrived while the job was pending were only marked dirty, so the visual
            // is queued now.
            if (visual.dirty) enqueue(visual);
        });
    }

    public Map<SurfaceUnion.Tile, PuddleMask> shown() {
        return shownView;
    }

    public S built(SurfaceUnion.Tile tile) {
        return built.get(tile);
    }

    public boolean idle() {
        if (!waiting.isEmpty()) return false;
        for (Visual<C, S> visual : visuals.values()) {
            if (visual.pending || visual.dirty) return false;
        }
        return true;
    }

    public int waitingTiles() {
        return waiting.size();
    }

    /**
     * True while some submitted job is counted neither as finished nor as stale.
     */
    boolean preparing() {
        long submitted = work.submitted();
        return submitted > work.finished() + work.stale();
    }

    /**
     * Drops all state without calling listener.gone; with visuals emptied, show ignores any job
     * that still completes.
     */
    public void clear() {
        work.invalidate();
        visuals.clear();
        waiting.clear();
        shown.clear();
        built.clear();
    }

    @Override
    public void close() {
        clear();
        work.close();
    }

    /**
     * Returns SAME when the blended cells equal the shown ones (unless relayout), a built outcome
     * when build returns a surface, and otherwise UNCHANGED if context was already read or REREAD
     * to ask for a pass with context. prepared is reported even if build throws.
     */
    private Outcome<S> prepare(Job<C, S> job) {
        long started = System.nanoTime();
        try {
            PuddleMask mesh = SurfaceBlend.blend(job.tile(), job.masks());
            if (!job.relayout() && job.shown() != null && (mesh == job.shown()
                    || mesh.cells().equals(job.shown().cells()))) return same();
            S surface = build.build(job.tile(), mesh, job.before(), job.context(), job.read());
            if (surface != null) return new Outcome<>(mesh, surface, false);
            return job.read() ? unchanged() : reread();
        } finally {
            listener.prepared(System.nanoTime() - started);
        }
    }

    /**
     * Copies the tile's mask and each existing neighbour mask into a new map, so the job is
     * unaffected by later changes to meshes.
     */
    private static Map<SurfaceUnion.Tile, PuddleMask> snapshot(Map<SurfaceUnion.Tile, PuddleMask> meshes,
                                                               SurfaceUnion.Tile tile, PuddleMask mask) {
        HashMap<SurfaceUnion.Tile, PuddleMask> masks = new HashMap<>(16);
        masks.put(tile, mask);
        for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++) {
            if (x == 0 && z == 0) continue;
            SurfaceUnion.Tile near = new SurfaceUnion.Tile(tile.plane(), tile.a() + x, tile.b() + z, tile.color());
            PuddleMask neighbour = meshes.get(near);
            if (neighbour != null) masks.put(near, neighbour);
        }
        return masks;
    }

    /**
     * waiting keeps the earliest mark time; a pending visual is not queued here because show
     * queues it once its job returns.
     */
    private void mark(Visual<C, S> visual, long now, boolean itself) {
        visual.dirty = true;
        visual.reread |= itself;
        if (visual.waiting == 0) visual.waiting = now;
        if (!visual.pending) enqueue(visual);
    }

    private void enqueue(Visual<C, S> visual) {
        if (visual.queued) return;
        visual.queued = true;
        waiting.addLast(visual);
    }

    /**
     * Restores the wait start from an abandoned job when it is earlier than the current one or
     * none is set, so waited covers the whole delay.
     */
    private static void keepWaiting(Visual<?, ?> visual) {
        if (visual.since != 0 && (visual.waiting == 0 || visual.since < visual.waiting)) {
            visual.waiting = visual.since;
        }
        visual.since = 0;
    }

    private void forget(SurfaceUnion.Tile tile) {
        visuals.remove(tile);
        boolean had = shown.remove(tile) != null;
        had |= built.remove(tile) != null;
        // gone fires only when the tile had a shown mask or a built surface.
        if (had) listener.gone(tile);
    }

    @SuppressWarnings("unchecked")
    private static <S> Outcome<S> unchanged() {
        return (Outcome<S>) UNCHANGED;
    }

    @SuppressWarnings("unchecked")
    private static <S> Outcome<S> reread() {
        return (Outcome<S>) REREAD;
    }

    @SuppressWarnings("unchecked")
    private static <S> Outcome<S> same() {
        return (Outcome<S>) SAME;
    }
}
