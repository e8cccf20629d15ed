/*
 * Moves the ink pixels of surface puddles across solid geometry one sixteenth-block step at a time
 * and returns per-plane masks of where the ink now lies. Each full update rebuilds every source
 * pixel's position from its own cell. Ceiling planes get one committed direction, floor pixels
 * near a lip get a committed spill, and pixels on vertical faces run downward, all by walking
 * step(), whose results are cached for the pass. FloorRoom then spreads floor deposits onto free
 * supported pixels. After detachSource, updates continue each pixel from its stored position
 * instead. Routes, spills, dry verdicts and the last result persist until clear() or an empty
 * base.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Routes ink pixels across surfaces, over lips and down faces, one pixel step at a time. */
public final class SurfaceRunoff {
    /** One sixteenth of a block: the distance of one routing step. */
    public static final double STEP = 0.0625;
    /** Longest lip reach, in pixels. */
    public static final int OVERFLOW_PIXELS = 5;
    /** Shortest lip reach, in pixels. */
    public static final int LANDING_RUNOUT = 2;
    /**
     * Offset along a normal used to test just in front of and just behind a surface; it also pads
     * plane heights and pixel footprints.
     */
    private static final double PROBE = 1e-3;
    /**
     * Upper bound on steps per pass; a pixel whose pass hits it is not counted as flowing in
     * update().
     */
    private static final int MAX_STEPS = 1024;
    /**
     * Fixed order of the horizontal directions: on equal distances the earlier one wins in
     * chooseDirection and spillDirection, and it sets the neighbour order of the floor search.
     */
    private static final SurfaceFrame[] DIRECTIONS = {SurfaceFrame.NORTH, SurfaceFrame.SOUTH, SurfaceFrame.WEST, SurfaceFrame.EAST};

    /** Solid test for world points. */
    @FunctionalInterface
    public interface Space {
        /**
         * True when the world point lies inside solid geometry; every surface test samples it a
         * PROBE off the surface.
         */
        boolean solid(double x, double y, double z);

        /** Optional fact: whether the box [minX,maxX]×[minZ,maxZ] between {@code below} and {@code above}
         *  is known to be one flat floor. Answering false is always allowed and only costs speed. */
        default boolean flat(double minX, double maxX, double minZ, double maxZ, double below, double above) {
            return false;
        }
    }

    /** Inclusive block span. */
    public record Blocks(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {}

    /**
     * Position on a surface, with that surface's outward normal and the direction ink moves along
     * it; as a record it serves by value as a key in the step cache and the floor search.
     */
    public record Point(double x, double y, double z, SurfaceFrame normal, SurfaceFrame flow) {
        /**
         * Adds amount times the direction's sign on that direction's axis only, so a negative-sign
         * direction moves the coordinate down; normal and flow are kept.
         */
        Point move(SurfaceFrame direction, double amount) {
            return new Point(
                x + axis(direction, 0) * amount,
                y + axis(direction, 1) * amount,
                z + axis(direction, 2) * amount,
                normal,
                flow
            );
        }

        Point toward(SurfaceFrame direction) {
            return new Point(x, y, z, normal, direction);
        }
    }

    /**
     * A committed direction and the travel distance at which it was committed; steps along it are
     * counted from that distance.
     */
    private record Route(SurfaceFrame direction, double startDistance) {}
    /**
     * Routed point, whether another step would still move it, and how many floor steps it may
     * still take, where Integer.MAX_VALUE means no limit.
     */
    private record Travel(Point point, boolean active, int flatRemaining) {}

    /** Latest routed position of each source pixel. */
    private final Map<SurfacePixel, Travel> current = new HashMap<>();
    /**
     * Set by detachSource; update then continues the stored positions instead of rebuilding them.
     */
    private boolean detached;
    /**
     * Whether detached pixels that lose support fall instead of being dropped.
     */
    private boolean allowFalling;
    /**
     * Travel distance already consumed; in detached mode it only grows by whole steps.
     */
    private double currentDistance;
    /**
     * Committed direction for each ceiling plane, kept across updates.
     */
    private final Map<SurfaceRaster.Plane, Route> routes = new HashMap<>();
    /**
     * Committed spill direction for each floor source pixel, kept across updates.
     */
    private final Map<SurfacePixel, Route> spills = new HashMap<>();
    /** Source pixels found to have no lip; forgotten every {@link #RECHECK} updates so block changes are noticed. */
    private final Set<SurfacePixel> still = new HashSet<>();
    private static final int RECHECK = 16;
    /**
     * Counts full and replayed updates for the RECHECK cadence.
     */
    private int updates;
    private boolean flowing;
    /**
     * For each ceiling pixel of the latest result, the source pixels that landed on it.
     */
    private final Map<SurfacePixel, List<SurfacePixel>> ceilingSources = new HashMap<>();
    /**
     * Latest result, handed back as the same instance while coverage stays the same.
     */
    private Map<SurfaceRaster.Plane, PuddleMask> previous = Map.of();
    /**
     * Whether repeat() may replay the last full update; the fields after it hold that update's
     * inputs.
     */
    private boolean quiet;
    private Map<SurfaceRaster.Plane, PuddleMask> quietBase;
    private SurfaceFrame quietFace;
    private double quietX, quietY, quietZ;
    public static final int RIM = 3;

    /**
     * Drops all routing state so the next update starts afresh; allowFalling is kept, and quiet is
     * reset so repeat() cannot replay.
     */
    public void clear() {
        routes.clear();
        spills.clear();
        still.clear();
        updates = 0;
        flowing = false;
        previous = Map.of();
        ceilingSources.clear();
        current.clear();
        detached = false;
        currentDistance = 0.0;
        quiet = false;
        quietBase = null;
    }

    /**
     * Refused while no pixel has been routed, since detached updates only continue stored
     * positions.
     */
    public boolean detachSource(boolean allowFalling) {
        if (current.isEmpty()) return false;
        detached = true;
        quiet = false;
        this.allowFalling = allowFalling;
        return true;
    }

    public boolean isDetached() { return detached; }
    /**
     * True once any ceiling route or floor spill has been committed.
     */
    public boolean hasDrain() { return !routes.isEmpty() || !spills.isEmpty(); }
    /** Whether ink still has somewhere to go. */
    public boolean isFlowing() { return flowing; }

    /**
     * Source pixels that fed the given ceiling pixel in the latest update; an empty list for any
     * other pixel.
     */
    public List<SurfacePixel> sourcesAt(SurfacePixel pixel) {
        return ceilingSources.getOrDefault(pixel, List.of());
    }

    /**
     * Routes each pixel of base for the given travel distance; y with face picks the root plane,
     * and x, z anchor the direction choice for that plane.
     */
    public Map<SurfaceRaster.Plane, PuddleMask> update(Map<SurfaceRaster.Plane, PuddleMask> base, SurfaceFrame face, double x, double y, double z, double travelDistance, Space space) {
        // Per-pass outputs are reset first, so even the early returns below leave no stale flow
        // flag or ceiling sources.
        flowing = false;
        ceilingSources.clear();
        quiet = false;
        // An empty base resets all state and is returned unchanged.
        if (base.isEmpty()) { clear(); return base; }
        // A non-finite distance leaves routes and positions untouched.
        if (!Double.isFinite(travelDistance)) return base;
        if (detached) return updateDetached(base, travelDistance, space);

        // Positions are rebuilt from the source cells, so the stored ones are discarded.
        current.clear();
        currentDistance = travelDistance;
        updates++;
        // forget the dry verdicts periodically so a changed block can start a spill
        if (updates % RECHECK == 0) still.clear();
        // Commit a route for the current ceiling plane before the other planes are scanned.
        SurfaceRaster.Plane rootPlane = SurfaceRaster.Plane.at(face, y);
        // Only a ceiling root plane that has ink and no route yet gets one here, chosen around the
        // caller's x and z rather than its mask's centre.
        if (face == SurfaceFrame.DOWN && !routes.containsKey(rootPlane) && base.containsKey(rootPlane)) {
            SurfaceFrame chosen = chooseDirection(base.get(rootPlane), face, y, x, z, space);
            if (chosen != null) routes.put(rootPlane, new Route(chosen, travelDistance));
        }
        steps(travelDistance, 0.0);
        // Step results shared by every pixel of this pass.
        Map<Point, Point> transitions = new HashMap<>();

        // Output ink per target plane, keyed by packed pixel.
        HashMap<SurfaceRaster.Plane, Long2IntOpenHashMap> pixels = new HashMap<>();
        // Distinct output pixels written; past 16384 new pixels are dropped, while pixels already
        // present still merge.
        int count = 0;
        FloorRoom floorRoom = new FloorRoom(space);
        // Stays true only while every plane is a floor and no pixel moves or is newly tested for a
        // spill.
        boolean calm = true;
        // Last target plane and its output map, so runs of pixels landing on one plane skip the
        // plane lookup.
        SurfaceRaster.Plane lastTarget = null;
        Long2IntOpenHashMap lastOutput = null;
        ArrayList<Map.Entry<SurfaceRaster.Plane, PuddleMask>> planes = new ArrayList<>(base.entrySet());
        // Deterministic order: face, then plane coordinate.
        planes.sort(Comparator.comparingInt((Map.Entry<SurfaceRaster.Plane, PuddleMask> e) -> e.getKey().frame().ordinal())
            .thenComparingLong(e -> e.getKey().coordinate()));
        for (var entry : planes) {
            SurfaceRaster.Plane plane = entry.getKey();
            SurfaceFrame frame = plane.frame();
            if (frame != SurfaceFrame.UP) calm = false;
            Route route = routes.get(plane);
            // a ceiling plane picks its direction from the centre of its mask
            if (frame == SurfaceFrame.DOWN && route == null) {
                // The mask's z bounds give world x and its x bounds world z, the same swap
                // chooseDirection and FloorRoom use for keys.
                double routeX = (entry.getValue().minZ() + entry.getValue().maxZ()) * 0.5;
                double routeZ = (entry.getValue().minX() + entry.getValue().maxX()) * 0.5;
                SurfaceFrame chosen = chooseDirection(entry.getValue(), frame, plane.height(), routeX, routeZ, space);
                if (chosen != null) { route = new Route(chosen, travelDistance); routes.put(plane, route); }
            }
            for (var cell : entry.getValue().orderedCells()) {
                // Cell centre in plane coordinates: cell 3 gives (3 + 0.5) * 0.0625 = 0.21875.
                double a = (PuddleMask.x(cell.getKey()) + 0.5) * STEP;
                double b = (PuddleMask.z(cell.getKey()) + 0.5) * STEP;
                Point point = new Point(
                    SurfaceRaster.componentFromAxes(frame, plane.height(), a, b, 0),
                    SurfaceRaster.componentFromAxes(frame, plane.height(), a, b, 1),
                    SurfaceRaster.componentFromAxes(frame, plane.height(), a, b, 2),
                    frame,
                    // vertical faces always flow down
                    frame.normalAxis == 1 ? (route != null ? route.direction : SurfaceFrame.EAST) : SurfaceFrame.DOWN
                );
                // A pixel whose surface is no longer solid behind and free in front is left out of
                // this pass entirely.
                if (!supported(point, space)) continue;
                Point sourcePoint = point;
                SurfacePixel source = new SurfacePixel(plane, cell.getKey());
                // Ceilings follow their plane route, floors their own spill, and vertical faces a
                // downward route from distance zero, so face pixels always travel the full
                // distance.
                Route moving = frame.normalAxis == 1 ? (frame == SurfaceFrame.DOWN ? route : spills.get(source)) : new Route(SurfaceFrame.DOWN, 0.0);
                // A floor pixel near a lip starts spilling over it once, unless enough ink lies ahead of it.
                if (moving == null && frame == SurfaceFrame.UP && !still.contains(source)) {
                    calm = false;
                    // When the space reports flat floor across the reach in both axes no lip can
                    // be in reach, so the walk is skipped.
                    SurfaceFrame lip = flatLanes(point, space) ? null : spillDirection(point, space, transitions);
                    // Spills when fewer inked cells lie before the lip than rim allows: with reach
                    // 2, rim is 1, so a lip 2 steps away spills only if the one cell ahead is dry.
                    if (lip != null && ahead(entry.getValue(), cell.getKey(), lip,
                            lipDistance(point.toward(lip), space, transitions)) < rim(point.toward(lip))) {
                        // Committed at the current distance so its steps count from now; a pixel
                        // that does not spill is marked dry until the next RECHECK.
                        spills.put(source, moving = new Route(lip, travelDistance));
                    } else still.add(source);
                }
                // Pixels with no route stay at their source, inactive.
                Travel travelled = new Travel(point, false, 0);
                if (moving != null) {
                    calm = false;
                    // E.g. a spill committed at 0.5 and now at 0.75 gives (0.75 - 0.5) / 0.0625 =
                    // 4 steps.
                    int steps = steps(travelDistance, moving.startDistance);
                    // Starts with no floor limit, so a spilling floor pixel keeps going until its
                    // lip or until blocked.
                    travelled = advance(
                        new Travel(point.toward(moving.direction), true, Integer.MAX_VALUE),
                        steps,
                        space,
                        transitions
                    );
                    point = travelled.point;
                    // A pixel stopped by the MAX_STEPS cap is not counted as still flowing.
                    flowing |= travelled.active && steps < MAX_STEPS;
                }
                // Floor deposits move to the nearest free supported pixel so pixels do not stack
                // while room is near.
                if (point.normal == SurfaceFrame.UP) {
                    Point placed = floorRoom.place(point, pixels);
                    if (placed != null) point = placed;
                    // no room found: keep the pixel at its source
                    else point = sourcePoint;
                }
                // Stored so detached updates can continue from here.
                current.put(source, new Travel(point, travelled.active, travelled.flatRemaining));
                // Height of the landing surface along its normal; plane coordinates hold it
                // rounded to millionths, as the comparison below shows.
                double height = SurfaceRaster.component(point.x, point.y, point.z, point.normal.normalAxis);
                // reuse the last target plane when consecutive pixels land on it
                boolean same = lastTarget != null && lastTarget.frame() == point.normal
                    && lastTarget.coordinate() == Math.round(height * 1_000_000.0);
                var target = same ? lastTarget : SurfaceRaster.Plane.at(point.normal, height);
                // Pixel indices in sixteenths along the plane's u and v axes: 0.21875 gives
                // floor(3.5) = 3.
                int u = (int) Math.floor(SurfaceRaster.component(point.x, point.y, point.z, point.normal.uAxis) * 16.0);
                int v = (int) Math.floor(SurfaceRaster.component(point.x, point.y, point.z, point.normal.vAxis) * 16.0);
                long key = PuddleMask.key(u, v);
                // remember which source pixels feed each ceiling pixel
                if (point.normal == SurfaceFrame.DOWN) ceilingSources
                    .computeIfAbsent(new SurfacePixel(target, key), ignored -> new ArrayList<>())
                    .add(new SurfacePixel(plane, cell.getKey()));
                Long2IntOpenHashMap output = same ? lastOutput : pixels.computeIfAbsent(target, ignored -> new Long2IntOpenHashMap());
                lastTarget = target;
                lastOutput = output;
                // Pixels landing on one cell keep the larger ink value.
                if (output.containsKey(key)) output.mergeInt(key, cell.getValue(), Math::max);
                else if (count < 16384) {
                    output.put(key, (int) cell.getValue());
                    count += 1;
                }
            }
        }
        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        // Planes whose maps stayed empty, for instance after the pixel cap, are left out.
        pixels.forEach((planeKey, cells) -> { if (!cells.isEmpty()) result.put(
            planeKey,
            PuddleMask.of(cells)
        ); });
        // a pass with only resting floor pixels and no room search may be repeated as is
        quiet = calm && !floorRoom.searched;
        // Inputs of this pass, compared by repeat() before replaying it.
        quietBase = base;
        quietFace = face;
        quietX = x;
        quietY = y;
        quietZ = z;
        // With unchanged coverage the previous instance is returned and kept.
        if (SurfaceRaster.sameCoverage(previous, result)) return previous;
        // Kept as an unmodifiable copy, so later changes to result cannot reach it.
        previous = Map.copyOf(result);
        return previous;
    }

    /** The previous result when this pass would reproduce it, or {@code null} when it has to actually run.
     *  Counts toward the {@link #RECHECK} cadence like a full update. */
    public Map<SurfaceRaster.Plane, PuddleMask> repeat(Map<SurfaceRaster.Plane, PuddleMask> base, SurfaceFrame face, double x, double y, double z, double travelDistance, Blocks seen) {
        // Inputs must match the quiet pass exactly, with base the same instance, and the next
        // update must not be a RECHECK one, since that pass clears the dry verdicts and may start
        // new spills; base must also lie inside the seen span.
        if (!quiet || detached || base != quietBase || face != quietFace || x != quietX || y != quietY || z != quietZ || !Double.isFinite(travelDistance) || (updates + 1) % RECHECK == 0 || !readsWithin(base, seen)) return null;
        // Only the bookkeeping of a full pass is done, without routing.
        updates++;
        flowing = false;
        ceilingSources.clear();
        currentDistance = travelDistance;
        return previous;
    }

    /** Whether every plane of the base lies inside the given block span. */
    private static boolean readsWithin(Map<SurfaceRaster.Plane, PuddleMask> base, Blocks seen) {
        for (var entry : base.entrySet()) {
            PuddleMask mask = entry.getValue();
            double height = entry.getKey().height();
            // The plane height widened by PROBE must fall in the span's y blocks; mask z bounds
            // are checked against its x blocks and mask x bounds against its z blocks, each
            // exclusive upper edge pulled back a step so a mask ending at 2.0 checks block 1.
            if (Math.floor(height - PROBE) < seen.minY
                    || Math.floor(height + PROBE) > seen.maxY
                    || Math.floor(mask.minZ()) < seen.minX
                    || Math.floor(mask.maxZ() - STEP) > seen.maxX
                    || Math.floor(mask.minX()) < seen.minZ
                    || Math.floor(mask.maxX() - STEP) > seen.maxZ) return false;
        }
        return true;
    }

    /**
     * Continues each stored pixel from its last position by only the whole steps gained since the
     * previous pass.
     */
    private Map<SurfaceRaster.Plane, PuddleMask> updateDetached(Map<SurfaceRaster.Plane, PuddleMask> base, double distance, Space space) {
        // Example: consumed 0 and distance 0.1 give floor(1.6) = 1 step; a later 0.13 gives
        // floor(1.08) = 1 more. A smaller distance clamps to 0.
        int desired = (int) PortMath.clamp(Math.floor((distance - currentDistance) / STEP + 1.0e-8), 0, MAX_STEPS);
        // Only whole steps are consumed, so the remainder carries into the next pass.
        currentDistance += desired * STEP;
        Map<Point, Point> transitions = new HashMap<>();

        // Continue each retained source pixel from where it was, dropping those whose source ink is gone.
        HashMap<SurfaceRaster.Plane, Long2IntOpenHashMap> pixels = new HashMap<>();
        FloorRoom room = new FloorRoom(space);
        var iterator = current.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            SurfacePixel source = entry.getKey();
            PuddleMask ink = base.get(source.plane());
            // The ink value is read from the source cell, so a cleared cell removes its pixel and
            // its stored state.
            if (ink == null || !ink.cells().containsKey(source.key())) {
                iterator.remove();
                continue;
            }

            Travel state = entry.getValue();
            // Unsupported pixels are dropped unless falling is allowed.
            if (!supported(state.point, space)) {
                if (!allowFalling) { iterator.remove(); continue; }
                state = fall(state, desired, space);
            } else if (state.active || state.point.normal.normalAxis != 1) {
                state = advance(state, desired, space, transitions);
            }
            flowing |= state.active;
            Point point = state.point;
            // A pixel still in mid-fall draws nothing this pass but keeps its new position.
            if (supported(point, space)) {
                if (point.normal == SurfaceFrame.UP) {
                    Point placed = room.place(point, pixels);
                    // With no floor room the pixel keeps its new state but is left out of this
                    // pass's output.
                    if (placed == null) { entry.setValue(state); continue; }
                    point = placed;
                }
                SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(
                    point.normal,
                    SurfaceRaster.component(point.x, point.y, point.z, point.normal.normalAxis)
                );
                long key = PuddleMask.key(
                    (int) Math.floor(SurfaceRaster.component(point.x, point.y, point.z, point.normal.uAxis) * 16.0),
                    (int) Math.floor(SurfaceRaster.component(point.x, point.y, point.z, point.normal.vAxis) * 16.0)
                );
                // Merged by maximum as in update(), but with no cap on distinct pixels.
                pixels.computeIfAbsent(plane, ignored -> new Long2IntOpenHashMap()).mergeInt(
                    key,
                    ink.cells().get(source.key()),
                    Math::max
                );
                if (point.normal == SurfaceFrame.DOWN) ceilingSources
                    .computeIfAbsent(new SurfacePixel(plane, key), ignored -> new ArrayList<>())
                    .add(source);
            }
            entry.setValue(new Travel(point, state.active, state.flatRemaining));
        }

        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        pixels.forEach((planeKey, ink) -> result.put(planeKey, PuddleMask.of(ink)));
        if (SurfaceRaster.sameCoverage(previous, result)) return previous;
        return previous = Map.copyOf(result);
    }

    /**
     * Drops one step per iteration while the space below is free; on meeting solid it bisects
     * between the solid probe and the last free height and lands on a floor, inactive. A point
     * still falling after the given steps stays active with its floor limit.
     */
    private static Travel fall(Travel state, int desired, Space space) {
        Point point = state.point;
        for (int i = 0; i < desired; i++) {
            double bottom = point.y - STEP;
            if (!space.solid(point.x, bottom, point.z)) {
                point = new Point(point.x, bottom, point.z, point.normal, point.flow);
                continue;
            }

            // bisect for the floor surface between the last free point and the solid one below
            double lower = bottom, upper = point.y;
            // lower stays solid and upper free, so after 20 halvings upper is within STEP / 2^20
            // above the floor.
            for (int n = 0; n < 20; n++) {
                double probe = (lower + upper) * 0.5;
                if (space.solid(point.x, probe, point.z)) lower = probe; else upper = probe;
            }
            Point landed = new Point(point.x, upper, point.z, SurfaceFrame.UP, point.flow);
            return new Travel(landed, false, 0);
        }
        return new Travel(point, true, state.flatRemaining);
    }

    /**
     * Whole steps between start and distance, clamped to 0..MAX_STEPS; the 1e-8 keeps a quotient
     * that lands a hair under a whole number from losing a step.
     */
    private static int steps(double distance, double start) {
        // steps are counted from the distance at which the route began
        return (int) PortMath.clamp(Math.floor((distance - start) / STEP + 1.0e-8), 0, MAX_STEPS);
    }

    /**
     * Picks the horizontal direction whose leading mask edge is nearest a drop, measured by
     * descentDistance around origin x, z; null when no direction finds one, and on ties the
     * earlier direction wins.
     */
    private static SurfaceFrame chooseDirection(PuddleMask ink, SurfaceFrame face, double y, double x, double z, Space space) {
        SurfaceFrame best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        Map<Point, Point> transitions = new HashMap<>();
        for (SurfaceFrame candidate : DIRECTIONS) {
            // the foremost cell of each lane in the candidate direction
            TreeMap<Integer, Point> frontier = new TreeMap<>();
            for (long key : ink.cells().keySet()) {
                double u = (PuddleMask.z(key) + 0.5) * STEP;
                double v = (PuddleMask.x(key) + 0.5) * STEP;
                // The lane is the cell row across the candidate: for a flow along x it is the mask
                // x index, which is world z.
                int lane = candidate.normalAxis == 0 ? PuddleMask.x(key) : PuddleMask.z(key);
                Point point = new Point(u, y, v, face, candidate);
                Point old = frontier.get(lane);
                double coordinate = candidate.normalAxis == 0 ? u : v;
                // Keeps the cell furthest along the candidate's sign within its lane.
                if (old == null || coordinate * candidate.normalSign > (candidate.normalAxis == 0 ? old.x : old.z) * candidate.normalSign) frontier.put(lane, point);
            }

            // the closest drop from any frontier cell decides the direction
            for (Point root : frontier.values()) {
                double distance = descentDistance(root, x, z, space, transitions);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /** How many cells of ink ahead of a lip still let it spill: at most three, and less than its reach. */
    static int rim(Point start) {
        // Reach 2 gives 1, reach 3 gives 2, reach 4 or 5 gives 3.
        return Math.min(3, overflowReach(start) - 1);
    }

    /** Ink cells past {@code cell} along {@code direction}, looking at most {@code distance - 1} and five cells ahead. */
    static int ahead(PuddleMask puddle, long cell, SurfaceFrame direction, int distance) {
        // Mask x follows the direction's world z sign and mask z its world x sign; with distance 3
        // the cells 1 and 2 ahead are checked.
        int du = axis(direction, 2), dv = axis(direction, 0);
        int count = 0;
        for (int k = 1; k < Math.min(distance, 6); k++) {
            if (puddle.cells().containsKey(
                PuddleMask.key(PuddleMask.x(cell) + du * k, PuddleMask.z(cell) + dv * k)
            )) count += 1;
        }
        return count;
    }

    /** The horizontal direction with the nearest lip, or {@code null} if none is in reach. */
    private static SurfaceFrame spillDirection(Point point, Space space, Map<Point, Point> transitions) {
        SurfaceFrame best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (SurfaceFrame direction : DIRECTIONS) {
            int distance = lipDistance(point.toward(direction), space, transitions);
            // Strict comparison keeps the earlier direction on ties; null when every lip distance
            // is MAX_VALUE.
            if (distance < bestDistance) { best = direction; bestDistance = distance; }
        }
        return best;
    }

    /** Steps until the flow goes over an edge onto a vertical face, or {@link Integer#MAX_VALUE} if not within reach. */
    private static int lipDistance(Point start, Space space, Map<Point, Point> transitions) {
        Point point = start;
        // The walk is bounded by this lane's reach of 2 to 5 steps.
        int reachable = overflowReach(start);
        for (int i = 0; i < reachable; i++) {
            Point next = cachedStep(point, space, transitions);
            if (next == null) return Integer.MAX_VALUE;
            // Reaching a vertical face that flows downward means the pixel went over the edge; i +
            // 1 is the number of steps taken.
            if (next.flow == SurfaceFrame.DOWN && next.normal.normalAxis != 1) return i + 1;
            // A surface change that is not such a drop ends the search without a lip.
            if (next.normal != start.normal) return Integer.MAX_VALUE;
            point = next;
        }
        return Integer.MAX_VALUE;
    }

    /** Lip reach of 2 to 5 pixels, hashed from the lane and height. */
    static int overflowReach(Point start) {
        // Only the coordinate across the flow axis and the height feed the hash, so opposite
        // directions on one axis share a reach.
        long across = Math.round((start.flow.normalAxis == 0 ? start.z : start.x) * 16.0);
        long hash = across * -3_335_678_366_873_096_957L
            ^ Math.round(start.y * 16.0) * -7_046_029_254_386_353_131L;
        hash = (hash ^ (hash >>> 29)) * -4_658_895_280_553_007_687L;
        // floorMod over 5 - 2 + 1 = 4 values, shifted by 2, yields 2 to 5 whatever the hash's
        // sign.
        return LANDING_RUNOUT + Math.floorMod(hash ^ (hash >>> 32), OVERFLOW_PIXELS - LANDING_RUNOUT + 1);
    }

    /** Landing runout of 0 to 2 pixels, deterministic for the point. */
    private static int landingSteps(Point point) {
        long across = Math.round((point.flow.normalAxis == 0 ? point.z : point.x) * 16.0);
        long hash = across * -7_046_029_254_386_353_131L
            ^ Math.round(point.y * 16.0) * -4_658_895_280_553_007_687L;
        hash = (hash ^ (hash >>> 30)) * -4_658_895_280_553_007_687L;
        // floorMod by 3 yields 0, 1 or 2 even for a negative hash.
        return Math.floorMod(hash ^ (hash >>> 27), 3);
    }

    /**
     * Takes up to steps steps, stopping early when blocked, when the floor limit runs out, or on
     * wrapping under a face onto a ceiling.
     */
    private static Travel advance(Travel state, int steps, Space space, Map<Point, Point> transitions) {
        Point point = state.point;
        int flatRemaining = state.flatRemaining;
        for (int i = 0; i < steps; i++) {
            // A floor pixel with no floor steps left has come to rest.
            if (point.normal == SurfaceFrame.UP && flatRemaining == 0) {
                return new Travel(point, false, flatRemaining);
            }
            Point next = cachedStep(point, space, transitions);
            // Blocked: stays at the last reachable point.
            if (next == null) return new Travel(point, false, flatRemaining);
            // A pixel leaving a vertical face onto a downward-facing surface stops there,
            // inactive.
            if (next.normal == SurfaceFrame.DOWN && point.normal.normalAxis != 1) return new Travel(next, false, flatRemaining);
            // on landing, head for a nearby lip if there is one; otherwise run out a few pixels
            if (next.normal == SurfaceFrame.UP && point.normal != SurfaceFrame.UP) {
                SurfaceFrame head = spillDirection(next, space, transitions);
                if (head != null) { next = next.toward(head); flatRemaining = Integer.MAX_VALUE; }
                else flatRemaining = landingSteps(next);
            } else if (point.normal == SurfaceFrame.UP && flatRemaining != Integer.MAX_VALUE)
                flatRemaining -= 1;
            point = next;
        }
        // Still moving only off the floor or with floor steps left, and only if the next step is
        // not blocked.
        boolean active = (point.normal != SurfaceFrame.UP || flatRemaining > 0) && cachedStep(point, space, transitions) != null;
        return new Travel(point, active, flatRemaining);
    }

    /**
     * True when descentDistance finds a drop within its bounds from start.
     */
    public static boolean nearbyDrop(Point start, double originX, double originZ, Space space) {
        return Double.isFinite(descentDistance(start, originX, originZ, space));
    }

    private static double descentDistance(Point start, double originX, double originZ, Space space) {
        return descentDistance(start, originX, originZ, space, null);
    }

    /**
     * Walks along start's flow and returns the distance in blocks to the first drop onto a
     * downward face, or infinity when blocked, on another surface change, or past the boundary.
     */
    private static double descentDistance(Point start, double originX, double originZ, Space space, Map<Point, Point> transitions) {
        if (!supported(start, space)) return Double.POSITIVE_INFINITY;
        double origin = start.flow.normalAxis == 0 ? originX : originZ;
        boolean ceiling = start.normal == SurfaceFrame.DOWN;
        // Ceilings may run 8 blocks past the origin; floors reach the far edge of the adjacent
        // block in the flow direction: origin 3.4 gives 5 going positive and 2 going negative.
        double boundary = ceiling
            ? origin + start.flow.normalSign * 8
            : Math.floor(origin) + (start.flow.normalSign > 0 ? 2 : -1);

        Point point = start;
        // 144 steps are 9 blocks and 48 steps 3 blocks of walking.
        for (int i = 0; i < (ceiling ? 144 : 48); i++) {
            double coordinate = start.flow.normalAxis == 0 ? point.x : point.z;
            // More than one step beyond the boundary ends the search.
            if ((coordinate - boundary) * start.flow.normalSign > STEP) return Double.POSITIVE_INFINITY;
            Point next = cachedStep(point, space, transitions);
            if (next == null) return Double.POSITIVE_INFINITY;
            if (next.flow == SurfaceFrame.DOWN && next.normal.normalAxis != 1) return (i + 1) * STEP;
            if (next.normal != start.normal) return Double.POSITIVE_INFINITY;
            point = next;
        }
        return Double.POSITIVE_INFINITY;
    }

    private static Point cachedStep(Point point, Space space, Map<Point, Point> transitions) {
        // Without a cache every call steps afresh.
        if (transitions == null) return step(point, space);
        // containsKey is used because blocked steps are cached as null, which computeIfAbsent
        // would not store.
        if (!transitions.containsKey(point)) transitions.put(point, step(point, space));
        return transitions.get(point);
    }

    /**
     * One step along the flow: continue on the same surface, turn onto a wall met ahead, or wrap
     * over an edge onto the face below it; null when blocked.
     */
    public static Point step(Point point, Space space) {
        Point middle = point.move(point.flow, STEP * 0.5);
        Point ahead = point.move(point.flow, STEP);
        // Solid just off the surface at the half step but free there at the full step counts as
        // blocked.
        if (solid(middle.move(point.normal, PROBE), space) && !solid(ahead.move(point.normal, PROBE), space)) return null;

        // back is solid just behind the surface at the full step and front is solid just in front
        // of it.
        boolean back = solid(ahead.move(point.normal, -PROBE), space);
        boolean front = solid(ahead.move(point.normal, PROBE), space);
        Point next;
        // The surface continues, so it is a plain step.
        if (back && !front) next = ahead;
        else if (front) {
            // A wall ahead: move into the inner corner onto the wall face, which faces back along
            // the old flow and flows away from the old surface; on a floor that flow is UP, which
            // the final check rejects.
            Point corner = point.move(point.flow, STEP * 0.5).move(point.normal, STEP * 0.5);
            next = new Point(corner.x, corner.y, corner.z, opposite(point.flow), point.normal);
        } else {
            // Nothing behind or ahead: the surface ends, so wrap round the edge onto the face
            // pointing along the old flow, flowing against the old normal; on a ceiling that flow
            // is UP and is rejected.
            Point corner = point.move(point.flow, STEP * 0.5).move(point.normal, -STEP * 0.5);
            next = new Point(corner.x, corner.y, corner.z, point.flow, opposite(point.normal));
        }
        // never flow upward, and only onto a supported surface
        return next.flow != SurfaceFrame.UP && supported(next, space) ? next : null;
    }

    /**
     * On a surface when solid lies just behind the point along its normal and free space just in
     * front.
     */
    public static boolean supported(Point point, Space space) { return solid(point.move(point.normal, -PROBE), space) && !solid(point.move(point.normal, PROBE), space); }

    /** Finds a free, supported floor pixel for each deposit of one pass, within a bounded search budget. */
    private static final class FloorRoom {
        private final Space space;
        /**
         * Per-pass cache of fits results.
         */
        private final Map<Point, Boolean> support = new HashMap<>();
        /**
         * Queue pops shared by all searches of this pass; once spent, later searches stop at once.
         */
        private int work = 16_384;
        /**
         * Set once any search runs; update() then does not mark the pass quiet.
         */
        boolean searched;
        /**
         * Last floor plane found by occupied, with the output map and rounded height it was found
         * for.
         */
        private Map<SurfaceRaster.Plane, Long2IntOpenHashMap> inkIn;
        private long inkAt;
        private Long2IntOpenHashMap ink;

        FloorRoom(Space space) { this.space = space; }

        /** Whether a pixel is fully supported at this point, cached for the pass. */
        private boolean fits(Point point) {
            return support.computeIfAbsent(
                point,
                p -> flatPixel(p, space) || supportedPixel(p, space)
            );
        }

        /** Whether the floor pixel already holds ink in this pass. */
        private boolean occupied(Point point, Map<SurfaceRaster.Plane, Long2IntOpenHashMap> pixels) {
            // Plane key formed as update() does: height rounded to millionths.
            long at = Math.round(point.y * 1_000_000.0);
            Long2IntOpenHashMap found = ink;
            if (found == null || inkIn != pixels || inkAt != at) {
                // cache the last looked-up floor plane
                found = pixels.get(new SurfaceRaster.Plane(SurfaceFrame.UP, at));
                // Only hits are cached; a miss is looked up again next call, so a plane created
                // later in the pass is seen.
                if (found != null) { ink = found; inkIn = pixels; inkAt = at; }
            }
            // The key packs z before x, matching the u, v order update() uses for floors.
            return found != null && found.containsKey(PuddleMask.key(
                (int) Math.floor(point.z * 16.0),
                (int) Math.floor(point.x * 16.0)
            ));
        }

        /**
         * Returns the point when it fits and is free, else the nearest free fitting pixel, else
         * the point if it at least fits, else null.
         */
        Point place(Point point, Map<SurfaceRaster.Plane, Long2IntOpenHashMap> pixels) {
            boolean fits = fits(point);
            if (fits && !occupied(point, pixels)) return point;
            // breadth-first search for the nearest free supported pixel
            searched = true;
            HashSet<Point> visited = new HashSet<>();
            ArrayDeque<Point> queue = new ArrayDeque<>();
            queue.add(point);
            visited.add(point);
            while (!queue.isEmpty() && work > 0) {
                Point current = queue.removeFirst();
                work -= 1;
                for (SurfaceFrame direction : DIRECTIONS) {
                    Point next = current.move(direction, STEP);
                    // Pixels that do not fit are neither used nor walked through.
                    if (!visited.add(next) || !fits(next)) continue;
                    // The half step between the two pixels must be supported too, so the search
                    // does not cross a gap.
                    if (!supported(current.move(direction, STEP * 0.5), space)) continue;
                    if (!occupied(next, pixels)) return next;
                    // occupied pixels are still walked through
                    queue.addLast(next);
                }
            }
            return fits ? point : null;
        }
    }

    /** Whether the floor is known flat for the lip reach in both horizontal axes. */
    private static boolean flatLanes(Point point, Space space) {
        // overflowReach ignores the flow's sign, so the EAST and SOUTH bands also cover WEST and
        // NORTH.
        double east = overflowReach(point.toward(SurfaceFrame.EAST)) * STEP;
        double south = overflowReach(point.toward(SurfaceFrame.SOUTH)) * STEP;
        double below = point.y - PROBE;
        double above = point.y + PROBE;
        // The pixel and both bands must all be reported as one flat floor.
        return space.flat(point.x, point.x, point.z, point.z, below, above)
            && space.flat(point.x - east, point.x + east, point.z, point.z, below, above)
            && space.flat(point.x, point.x, point.z - south, point.z + south, below, above);
    }

    /** A floor pixel centred in its cell whose footprint the space reports as flat. */
    static boolean flatPixel(Point point, Space space) {
        if (point.normal != SurfaceFrame.UP) return false;
        double x0 = Math.floor(point.x * 16.0) * STEP;
        double z0 = Math.floor(point.z * 16.0) * STEP;
        // Only points at the exact centre of their cell qualify.
        if (point.x != x0 + STEP * 0.5 || point.z != z0 + STEP * 0.5) return false;
        // The footprint is the cell inset by PROBE on every side: 0.0615 is STEP less PROBE.
        return space.flat(x0 + PROBE, x0 + 0.0615, z0 + PROBE, z0 + 0.0615, point.y - PROBE, point.y + PROBE);
    }

    /** Whether the point and the four corners of its pixel are all supported. */
    public static boolean supportedPixel(Point point, Space space) {
        if (!supported(point, space)) return false;
        SurfaceFrame frame = point.normal;
        double a = SurfaceRaster.component(point.x, point.y, point.z, frame.uAxis);
        double b = SurfaceRaster.component(point.x, point.y, point.z, frame.vAxis);
        double n = SurfaceRaster.component(point.x, point.y, point.z, frame.normalAxis);
        // Lower corner of the pixel in plane coordinates.
        double a0 = Math.floor(a * 16.0) * STEP;
        double b0 = Math.floor(b * 16.0) * STEP;
        for (int u = 0; u < 2; u++) for (int v = 0; v < 2; v++) {
            // Each corner is inset by PROBE from the pixel's edges, so a neighbouring block's face
            // is not sampled.
            double da = u == 0 ? PROBE : 0.0615;
            double db = v == 0 ? PROBE : 0.0615;
            Point corner = new Point(
                SurfaceRaster.componentFromAxes(frame, n, a0 + da, b0 + db, 0),
                SurfaceRaster.componentFromAxes(frame, n, a0 + da, b0 + db, 1),
                SurfaceRaster.componentFromAxes(frame, n, a0 + da, b0 + db, 2),
                frame,
                point.flow
            );
            if (!supported(corner, space)) return false;
        }
        return true;
    }

    private static boolean solid(Point point, Space space) { return space.solid(point.x, point.y, point.z); }
    /**
     * Sign of the direction on the given axis (0 for x, 1 for y, 2 for z), and 0 on the other
     * axes.
     */
    private static int axis(SurfaceFrame direction, int axis) { return direction.normalAxis == axis ? direction.normalSign : 0; }
    private static SurfaceFrame opposite(SurfaceFrame face) { return switch (face) { case DOWN -> SurfaceFrame.UP; case UP -> SurfaceFrame.DOWN; case NORTH -> SurfaceFrame.SOUTH; case SOUTH -> SurfaceFrame.NORTH; case WEST -> SurfaceFrame.EAST; case EAST -> SurfaceFrame.WEST; }; }
}
