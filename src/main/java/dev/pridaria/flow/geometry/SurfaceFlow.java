package dev.pridaria.flow.geometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lays the flow that leaves a stain across neighbouring surfaces: floor pools grow outward and spill over their edges,
 * wall stains run down, ceiling stains hang beads, and runs that reach a floor pool there. Every laid pixel carries an
 * arrival time, and {@link #at} replays the result by travelled time on top of the stain itself.
 */
public final class SurfaceFlow {
	/**
	 * One pixel is a sixteenth of a unit, the inverse of the ×16 that pixel() and run() use to
	 * find a pixel or column.
	 */
	private static final double STEP = 0.0625;

	/** The share of a wall pixel's stain that starts a run, and the share of a run laid as film on each pixel. */
	static final double RUN_SHARE = 0.9, RUN_FILM = 0.5;
	/** The most coverage one run pixel takes. */
	static final int RUN_MOST = 136;
	/** The least coverage worth laying; a run stops below it. */
	static final int RUN_LEAST = 34;
	/** The share of a run held back for its head, and the least head worth keeping. */
	static final double HEAD_SHARE = 0.35;
	/**
	 * Also the base coverage of a laid head, so a head never lays less than this before
	 * quantizing.
	 */
	static final int HEAD_LEAST = 136;
	/** A head at least this heavy lays a second pixel below the first. */
	static final int HEAD_LONG = 408;
	/** Percent chance of a run stepping aside once it has gone {@link #STRAIGHT} pixels straight. */
	static final int MEANDER = 6;
	/**
	 * Also the cost of one straight step in grow(), where a diagonal costs 4, so a distance of 3
	 * is about one pixel.
	 */
	static final int STRAIGHT = 3;
	/** The width range of a group of neighbouring wall columns. */
	static final int GATHER_LEAST = 4;
	/**
	 * Inclusive: gather() adds a remainder of 0 to 4 to GATHER_LEAST.
	 */
	static final int GATHER_MOST = 8;
	/** The least blood a group needs to start a run. */
	static final int START_LEAST = 204;
	/** How many columns away a weak group may join a strong one. */
	static final int JOIN = 6;
	/** The share of a pool pixel's coverage that spills over an edge onto a wall. */
	static final double SPILL_SHARE = 0.8;
	/** The most rings a landing pool grows. */
	static final int LANDING_MOST = 3;
	/** How far a pool reaches per ring. */
	static final double LANDING_REACH = 0.5;

	/**
	 * The four in-plane directions a floor pool steps in, and the edges a pool checks for a wall
	 * to spill onto.
	 */
	private static final SurfaceFrame[] LEVEL = {
			SurfaceFrame.NORTH, SurfaceFrame.SOUTH, SurfaceFrame.WEST, SurfaceFrame.EAST };

	/**
	 * What landed on a pixel and when: {@code coverage} is the {@link PuddleMask} value laid there, {@code arrival} the
	 * travelled time at which it turns wet on {@link SurfaceFlow#at}'s clock.
	 */
	public record Flowed(int coverage, double arrival) {}

	private final Map<SurfacePixel, Integer> stain = new HashMap<>();
	private final Map<SurfacePixel, Flowed> laid = new HashMap<>();
	/**
	 * Bead swelling is kept apart from laid, so taken() ignores it and a bead never blocks a run
	 * or pool.
	 */
	private final Map<SurfacePixel, Flowed> swelling = new HashMap<>();
	private final List<SurfacePixel> beads = new ArrayList<>();
	private final long seed;
	private final SurfaceRunoff.Space space;
	/**
	 * The latest arrival seen by either lay() or hang().
	 */
	private double settled;

	// Laid and swelling pixels sorted by arrival, built on first use of at().
	private SurfacePixel[] byArrival;
	private double[] arrivals;
	private int[] coverages;

	private SurfaceFlow(final long seed, final SurfaceRunoff.Space space) {
		this.seed = seed;
		this.space = space;
	}

	/**
	 * Computes the whole flow of a stain: floor and ceiling pools grow and spill, ceilings hang their beads, every wall
	 * pixel of the stain starts a run at {@link #RUN_SHARE} of its coverage, and all runs are traced down their walls.
	 */
	public static SurfaceFlow of(final Map<SurfaceRaster.Plane, PuddleMask> stain, final long seed,
			final int floorRings, final int ceilingRings, final SurfaceRunoff.Space space) {
		final SurfaceFlow flow = new SurfaceFlow(seed, space);
		stain.forEach((plane, mask) -> mask.cells().forEach(
				(cell, value) -> flow.stain.put(new SurfacePixel(plane, cell), value)));
		final List<Source> runs = new ArrayList<>();
		flow.pool(SurfaceFrame.UP, floorRings, runs);
		flow.pool(SurfaceFrame.DOWN, ceilingRings, runs);
		flow.gather();
		// every stained wall pixel starts a run downward
		flow.stain.forEach((pixel, coverage) -> {
			// A normal along axis 1 is a floor or ceiling; every other frame is a wall.
			if (pixel.plane().frame().normalAxis != 1) {
				runs.add(new Source(point(pixel, SurfaceFrame.DOWN), coverage * RUN_SHARE, 0));
			}
		});
		// a fixed order keeps the result independent of map iteration order
		runs.sort(Comparator.comparingDouble((final Source run) -> run.time).thenComparingDouble(run -> run.point.x())
				.thenComparingDouble(run -> run.point.y()).thenComparingDouble(run -> run.point.z()));
		flow.run(runs);
		return flow;
	}

	/**
	 * Starts below any possible count, so the first call to at() always builds.
	 */
	private int shownCount = -1;
	private Map<SurfaceRaster.Plane, PuddleMask> shown;
	/**
	 * The running table {@link #at} builds masks from: the stain first, with the flow pixels that have arrived merged in
	 * by maximum. Extended by the pixels arrived since the last call, and rebuilt when the clock runs back.
	 */
	private Map<SurfaceRaster.Plane, java.util.Map<Long, Integer>> tables;
	/** The masks last built; a plane without new pixels keeps its {@link PuddleMask} instance. */
	private final Map<SurfaceRaster.Plane, PuddleMask> masks = new HashMap<>();

	/**
	 * The stain together with every flow pixel that has arrived by {@code travelled}, one mask per plane. Where both
	 * cover a pixel the higher coverage wins. Repeated calls with the same arrived count return the same map.
	 */
	public Map<SurfaceRaster.Plane, PuddleMask> at(final double travelled) {
		// laid and swelling are complete once of() returns, so the sorted arrays are built only
		// once.
		if (byArrival == null) {
			final List<Map.Entry<SurfacePixel, Flowed>> order = new ArrayList<>(laid.size() + swelling.size());
			order.addAll(laid.entrySet());
			order.addAll(swelling.entrySet());
			// Ties in arrival are broken by plane and key so equal times give a fixed order. A
			// pixel can appear twice, from laid and from swelling; the max merge keeps the higher.
			order.sort(Comparator.comparingDouble((final Map.Entry<SurfacePixel, Flowed> e) -> e.getValue().arrival)
					.thenComparingInt(e -> e.getKey().plane().frame().ordinal())
					.thenComparingLong(e -> e.getKey().plane().coordinate()).thenComparingLong(e -> e.getKey().key()));
			byArrival = new SurfacePixel[order.size()];
			arrivals = new double[order.size()];
			coverages = new int[order.size()];
			for (int i = 0; i < byArrival.length; i++) {
				byArrival[i] = order.get(i).getKey();
				arrivals[i] = order.get(i).getValue().arrival;
				coverages[i] = order.get(i).getValue().coverage;
			}
		}
		int due = 0;
		// Counts the arrivals up to and including travelled; with arrivals 0, 1, 2.5 and travelled
		// 2, due is 2.
		while (due < arrivals.length && arrivals[due] <= travelled) { due++; }
		// Arrivals are sorted, so an equal count means exactly the same pixels have arrived.
		if (due == shownCount) { return shown; }
		// A max merge cannot be undone, so a smaller count forces a rebuild from the stain.
		final boolean fresh = tables == null || due < shownCount;
		if (fresh) {
			// first use or the clock moved backward: start over from the stain alone
			final Map<SurfaceRaster.Plane, java.util.Map<Long, Integer>> all = new HashMap<>();
			stain.forEach((pixel, coverage) -> all
					.computeIfAbsent(pixel.plane(), key -> new HashMap<>()).merge(pixel.key(), coverage, Math::max));
			tables = all;
			masks.clear();
		}
		final Set<SurfaceRaster.Plane> changed = fresh ? new HashSet<>(tables.keySet()) : new HashSet<>();
		for (int i = fresh ? 0 : shownCount; i < due; i++) {
			final SurfaceRaster.Plane plane = byArrival[i].plane();
			tables.computeIfAbsent(plane, key -> new HashMap<>()).merge(byArrival[i].key(), coverages[i], Math::max);
			changed.add(plane);
		}
		for (final SurfaceRaster.Plane plane : changed) { masks.put(plane, PuddleMask.of(tables.get(plane))); }
		shownCount = due;
		// A copy, because masks keeps changing on later calls.
		return shown = Map.copyOf(masks);
	}

	/** The latest arrival of any laid or swelling pixel. */
	public double settledAt() {
		return settled;
	}

	/** Every pixel the flow laid, with its coverage and arrival. */
	public List<SurfacePixel> beads() {
		return Collections.unmodifiableList(beads);
	}

	/** Every pixel the flow laid, with its coverage and arrival. */
	public Map<SurfacePixel, Flowed> laid() {
		return Collections.unmodifiableMap(laid);
	}

	private record Reach(SurfacePixel pixel, SurfaceRunoff.Point point, int distance, int source) {}

	private static final Comparator<Reach> ORDER = Comparator.comparingInt(Reach::distance)
			.thenComparingInt(r -> r.pixel.plane().frame().ordinal())
			.thenComparingLong(r -> r.pixel.plane().coordinate()).thenComparingLong(r -> r.pixel.key());

	/** A ceiling stain needs this many cells for a bead, and this many for a second one at least this far apart. */
	static final int BEAD_LEAST = 3;
	static final int BEADS_TWO = 16;
	static final int BEADS_APART = 4;
	public static final int BEAD_DRIPS = 170;

	/** Blood starting a run on a wall at a given point and time. */
	private record Source(SurfaceRunoff.Point point, double blood, double time) {}

	/**
	 * Grows pools from the stain on every plane of {@code frame}. Wall pixels met at the pool's edge become runs in
	 * {@code runs}.
	 */
	private void pool(final SurfaceFrame frame, final int rings, final List<Source> runs) {
		final List<Reach> starts = new ArrayList<>();
		stain.forEach((pixel, coverage) -> {
			if (pixel.plane().frame() == frame) {
				starts.add(new Reach(pixel, point(pixel, SurfaceFrame.EAST), 0, coverage));
			}
		});
		starts.sort(ORDER);
		grow(frame, starts, rings, 0, runs);
	}

	/**
	 * Grows a pool outward from {@code starts} by shortest distance, laying each pixel inside its seeded edge. A floor
	 * pool spreads across its plane; a ceiling does not spread and only spills. Edges onto walls become runs when
	 * {@code runs} is given.
	 */
	private void grow(final SurfaceFrame frame, final List<Reach> starts, final int rings, final double after,
			final List<Source> runs) {
		final boolean ceiling = frame == SurfaceFrame.DOWN;
		// Floors reach half a pixel per ring; with 2 rings the edge may lie up to 1.0 out.
		final double reach = ceiling ? 0 : rings * LANDING_REACH;
		// A ceiling passes with a reach of 0 so it can still spill, but not with no rings.
		if (starts.isEmpty() || rings <= 0 || !ceiling && reach <= 0) { return; }
		final double wave = 1.3, size = 5.0;
		// Caps the search just past the farthest possible edge; with 3 rings, (1.5 + 1 + 1.3) × 3
		// = 11.4 rounds up to 12.
		final int most = (int) Math.ceil((reach + 1 + wave) * STRAIGHT);
		final Map<SurfacePixel, Reach> best = new HashMap<>();
		final Queue<Reach> queue = new PriorityQueue<>(ORDER);
		for (final Reach start : starts) {
			best.put(start.pixel, start);
			queue.add(start);
		}
		// each wall pixel at the edge spills at most once
		final Set<SurfacePixel> spilled = new HashSet<>();
		while (!queue.isEmpty()) {
			final Reach at = queue.poll();
			// A pixel may be queued more than once; only its latest best entry is expanded.
			if (best.get(at.pixel) != at) { continue; }
			final int x = PuddleMask.x(at.pixel.key()), y = PuddleMask.z(at.pixel.key());
			final double due = at.distance == 0 ? 0 : PoolGrowth.due(at.distance, seed, x, y);
			if (at.distance > 0) {
				final double edge = PoolGrowth.edge(at.distance, wave, size, seed, x, y);
				// A pixel beyond the seeded edge is neither laid nor expanded, so the pool stops
				// ragged there.
				if (edge > reach) { continue; }
				if (!taken(at.pixel)) {
					// pixels within one of the edge get the thinner edge film
					lay(at.pixel, Math.min(at.source,
							PoolGrowth.film(false, reach - edge < 1.0, seed, x, y)), after + due);
				}
			}
			for (final SurfaceFrame direction : LEVEL) {
				final SurfaceRunoff.Point next = SurfaceRunoff.step(at.point.toward(direction), space);
				if (next == null) { continue; }
				if (next.normal() != frame) {
					// Only walls take a spill, and each wall pixel at most once; landing pools
					// pass no runs list and never spill.
					if (runs != null && next.normal().normalAxis != 1 && spilled.add(pixel(next))) {
						runs.add(new Source(next.toward(SurfaceFrame.DOWN), at.source * SPILL_SHARE,
								after + due + 1));
					}
					continue;
				}
				// Ceilings reach their walls but never spread across their own plane.
				if (ceiling) { continue; }
				offer(next, at.distance + STRAIGHT, at.source, most, best, queue);
				for (final SurfaceFrame across : LEVEL) {
					// A perpendicular step from next reaches the diagonal pixel, at cost 4 instead
					// of two straight steps.
					if (across.normalAxis != direction.normalAxis) {
						final SurfaceRunoff.Point corner = SurfaceRunoff.step(next.toward(across), space);
						if (corner != null && corner.normal() == frame) {
							offer(corner, at.distance + 4, at.source, most, best, queue);
						}
					}
				}
			}
		}
	}

	private static void offer(final SurfaceRunoff.Point point, final int distance, final int source, final int most,
			final Map<SurfacePixel, Reach> best, final Queue<Reach> queue) {
		if (distance > most) { return; }
		final SurfacePixel pixel = pixel(point);
		final Reach old = best.get(pixel);
		// A shorter distance wins; at equal distance the richer source wins.
		if (old != null && (old.distance < distance || old.distance == distance && old.source >= source)) { return; }
		final Reach reach = new Reach(pixel, point, distance, source);
		best.put(pixel, reach);
		queue.add(reach);
	}

	/** A bead around its cell: x offset, z offset and coverage. */
	private static final int[][] BEAD = { { 0, 0, 255 }, { 1, 0, 204 }, { 0, 1, 204 }, { -1, 0, 170 }, { 0, -1, 170 },
			{ 1, 1, 153 } };
	/** The smaller pattern of a second bead. */
	private static final int[][] SECOND_BEAD = { { 0, 0, 204 }, { 1, 0, 170 }, { 0, 1, 153 } };
	/**
	 * Indexed in step with the pattern rows, so it must be at least as long as BEAD.
	 */
	private static final double[] BEAD_TIME = { 1, 2.5, 2.5, 4, 4, 4 };

	/** Hangs up to two beads on the largest ceiling stains, at their deepest cells. */
	private void gather() {
		final Map<Long, Map<Long, Integer>> planes = new TreeMap<>();
		final Map<Long, SurfaceRaster.Plane> byCoordinate = new HashMap<>();
		stain.forEach((pixel, coverage) -> {
			if (pixel.plane().frame() != SurfaceFrame.DOWN) { return; }
			planes.computeIfAbsent(pixel.plane().coordinate(), c -> new HashMap<>()).put(pixel.key(), coverage);
			byCoordinate.put(pixel.plane().coordinate(), pixel.plane());
		});
		final List<Map.Entry<Long, Map<Long, Integer>>> order = new ArrayList<>(planes.entrySet());
		// Largest ceiling first; the sort is stable, so equal sizes keep ascending coordinate
		// order.
		order.sort(Comparator.comparingInt(e -> -e.getValue().size()));
		for (final Map.Entry<Long, Map<Long, Integer>> entry : order) {
			// At most two beads across all ceilings together.
			if (beads.size() >= 2) { break; }
			final Map<Long, Integer> cells = entry.getValue();
			if (cells.size() < BEAD_LEAST) { continue; }
			final SurfaceRaster.Plane plane = byCoordinate.get(entry.getKey());
			final Map<Long, Integer> depth = depths(cells);
			final long first = deepest(cells, depth, null);
			hang(plane, first, BEAD);
			if (cells.size() >= BEADS_TWO && beads.size() < 2) {
				// Null when no cell lies at least BEADS_APART from the first bead.
				final Long second = deepest(cells, depth, first);
				if (second != null) { hang(plane, second, SECOND_BEAD); }
			}
		}
	}

	/** Depth inside the cells: border cells are 1, then BFS inward. */
	private static Map<Long, Integer> depths(final Map<Long, Integer> cells) {
		final Map<Long, Integer> depth = new HashMap<>();
		final ArrayDeque<Long> queue = new ArrayDeque<>();
		final List<Long> keys = new ArrayList<>(cells.keySet());
		Collections.sort(keys);
		for (final long key : keys) {
			final int x = PuddleMask.x(key), y = PuddleMask.z(key);
			// A cell with any missing 4-neighbour is border; depth is then 1 plus the steps to the
			// nearest border cell.
			final boolean edge = !cells.containsKey(PuddleMask.key(x + 1, y))
					|| !cells.containsKey(PuddleMask.key(x - 1, y)) || !cells.containsKey(PuddleMask.key(x, y + 1))
					|| !cells.containsKey(PuddleMask.key(x, y - 1));
			if (edge) {
				depth.put(key, 1);
				queue.add(key);
			}
		}
		while (!queue.isEmpty()) {
			final long key = queue.poll();
			final int d = depth.get(key) + 1;
			final int x = PuddleMask.x(key), y = PuddleMask.z(key);
			for (final long next : new long[] { PuddleMask.key(x + 1, y), PuddleMask.key(x - 1, y),
					PuddleMask.key(x, y + 1), PuddleMask.key(x, y - 1) }) {
				if (cells.containsKey(next) && !depth.containsKey(next)) {
					depth.put(next, d);
					queue.add(next);
				}
			}
		}
		return depth;
	}

	/**
	 * The deepest cell, then the heaviest, then the smallest key. With {@code apart}, distance from it replaces weight
	 * and cells closer than {@link #BEADS_APART} are skipped.
	 */
	private static Long deepest(final Map<Long, Integer> cells, final Map<Long, Integer> depth, final Long apart) {
		Long best = null;
		int bestDepth = -1;
		double bestThen = -1;
		for (final Map.Entry<Long, Integer> entry : cells.entrySet()) {
			final long key = entry.getKey();
			double then = entry.getValue();
			if (apart != null) {
				final double dx = PuddleMask.x(key) - PuddleMask.x(apart), dz = PuddleMask.z(key) - PuddleMask.z(apart);
				then = dx * dx + dz * dz;
				// Squared distance, so with BEADS_APART 4 anything under 16 is skipped.
				if (then < BEADS_APART * BEADS_APART) { continue; }
			}
			final int d = depth.getOrDefault(key, 1);
			// best is already set whenever d equals bestDepth, since depths start at 1 and
			// bestDepth at -1.
			if (d > bestDepth || d == bestDepth && (then > bestThen || then == bestThen && key < best)) {
				best = key;
				bestDepth = d;
				bestThen = then;
			}
		}
		return best;
	}

	/**
	 * Hangs a bead at {@code at}; its pattern swells only pixels that are already wet, and only above what they hold.
	 */
	private void hang(final SurfaceRaster.Plane plane, final long at, final int[][] pattern) {
		beads.add(new SurfacePixel(plane, at));
		final int x = PuddleMask.x(at), y = PuddleMask.z(at);
		for (int i = 0; i < pattern.length; i++) {
			final SurfacePixel pixel = new SurfacePixel(plane, PuddleMask.key(x + pattern[i][0], y + pattern[i][1]));
			// A pattern pixel off the wet area stays dry.
			if (taken(pixel)) {
				final int under = Math.max(stain.getOrDefault(pixel, 0),
						laid.containsKey(pixel) ? laid.get(pixel).coverage : 0);
				if (pattern[i][2] > under) {
					// Bead times are absolute, not offset by any run time.
					swelling.put(pixel, new Flowed(pattern[i][2], BEAD_TIME[i]));
					settled = Math.max(settled, BEAD_TIME[i]);
				}
			}
		}
	}

	/**
	 * Folds the run sources into columns per wall plane, groups neighbouring columns, joins weak groups to a near strong
	 * one, and traces every strong group down from its richest column.
	 */
	private void run(final List<Source> sources) {
		final Map<SurfaceRaster.Plane, TreeMap<Integer, Column>> walls = new HashMap<>();
		for (final Source source : sources) {
			final SurfacePixel pixel = pixel(source.point);
			// Walls with a normal along axis 0 run across z, other walls across x.
			final int across = (int) Math.floor(across(source.point) * 16.0);
			final Column column = walls.computeIfAbsent(pixel.plane(), plane -> new TreeMap<>()).computeIfAbsent(
					across, c -> new Column());
			column.blood += source.blood;
			// The run starts from the lowest source point in the column.
			if (column.lowest == null || source.point.y() < column.lowest.y()) { column.lowest = source.point; }
			column.time = Math.min(column.time, source.time);
		}
		final List<SurfaceRaster.Plane> planes = new ArrayList<>(walls.keySet());
		planes.sort(Comparator.comparing(SurfaceRaster.Plane::frame).thenComparingLong(SurfaceRaster.Plane::coordinate));
		for (final SurfaceRaster.Plane plane : planes) {
			final List<Group> groups = new ArrayList<>();
			Group group = null;
			Integer last = null;
			for (final Map.Entry<Integer, Column> entry : walls.get(plane).entrySet()) {
				final int at = entry.getKey();
				final Column column = entry.getValue();
				// A new group starts after a gap of more than 2 columns, or once it is as wide as
				// its seeded width. With width 4 from column 10, columns 10 to 13 join and 14
				// starts another.
				if (group == null || at - last > 2
						|| at - group.first >= gather(plane, group.first)) {
					groups.add(group = new Group(at));
				}
				group.blood += column.blood;
				group.time = Math.min(group.time, column.time);
				// Strictly richer, so on a tie the leftmost column carries.
				if (group.carrier == null || column.blood > group.carrier.blood) {
					group.carrier = column;
					group.at = at;
				}
				last = at;
			}
			// a group too weak to start a run joins the nearest strong group within JOIN columns
			final List<Group> weak = new ArrayList<>();
			for (final Group g : groups) {
				if (g.blood < START_LEAST) { weak.add(g); }
			}
			// Only strong groups receive, so a weak group never becomes a target. On equal
			// distance the first group in column order wins. The weak group is emptied and not
			// traced.
			for (final Group g : weak) {
				Group nearest = null;
				for (final Group other : groups) {
					if (other != g && other.blood >= START_LEAST
							&& Math.abs(other.at - g.at) <= JOIN
							&& (nearest == null || Math.abs(other.at - g.at) < Math.abs(nearest.at - g.at))) {
						nearest = other;
					}
				}
				if (nearest != null) {
					nearest.blood += g.blood;
					nearest.time = Math.min(nearest.time, g.time);
					g.blood = 0;
				}
			}
			for (final Group g : groups) {
				if (g.blood >= START_LEAST) { trace(g.carrier.lowest, g.blood, g.time); }
			}
		}
	}

	/** A group of neighbouring columns, with its richest column as the carrier. */
	private static final class Group {
		final int first;
		int at;
		double blood;
		/** The earliest time of its columns. */
		double time = Double.MAX_VALUE;
		Column carrier;
		Group(final int first) { this.first = this.at = first; }
	}

	/** The blood gathered in one wall column, its earliest time and its lowest source point. */
	private static final class Column {
		double blood;
		double time = Double.MAX_VALUE;
		SurfaceRunoff.Point lowest;
	}

	/** The seeded width of a group starting at {@code start}, {@link #GATHER_LEAST} to {@link #GATHER_MOST} columns. */
	private int gather(final SurfaceRaster.Plane plane, final int start) {
		// Seeded by plane and start column, so a group's width repeats for the same stain.
		final long hash = mix(seed ^ plane.coordinate() * 0x9E3779B97F4A7C15L ^ start * 0xC2B2AE3D27D4EB4FL);
		return GATHER_LEAST + (int) Long.remainderUnsigned(hash, 5);
	}

	private static double across(final SurfaceRunoff.Point point) {
		return point.normal().normalAxis == 0 ? point.z() : point.x();
	}

	/**
	 * Runs blood down the wall from {@code from}, laying film on each dry pixel and now and then stepping aside. A share
	 * is held back for a heavier head where the run stops; a run that reaches a floor lands there instead.
	 */
	private void trace(final SurfaceRunoff.Point from, double blood, double time) {
		// Runs under 68 lay nothing at all.
		if (blood < 68) { return; }
		// A head is held back only when its share reaches HEAD_LEAST, from about 389 up; a run of
		// 400 keeps 140 for the head and runs with 260.
		final double head = blood * HEAD_SHARE >= HEAD_LEAST
				? blood * HEAD_SHARE : 0;
		blood -= head;
		SurfaceRunoff.Point point = from.toward(SurfaceFrame.DOWN), end;
		end = point;
		if (!taken(pixel(point))) { blood = lay(point, blood, time + 1); }
		int straight = 0;
		// Stops after 512 steps even if blood remains.
		for (int guard = 0; guard < 512 && blood >= RUN_LEAST; guard++) {
			final long hash = mix(seed ^ key(point));
			SurfaceRunoff.Point down = point;
			// Only after STRAIGHT straight pixels, with a MEANDER percent chance; bit 20 picks the
			// side. A step aside that leaves the plane is dropped and straight is not reset.
			if (straight >= STRAIGHT
					&& Long.remainderUnsigned(hash, 100) < MEANDER) {
				final SurfaceFrame aside = (hash >>> 20 & 1) == 0 ? side(point, true) : side(point, false);
				final SurfaceRunoff.Point moved = SurfaceRunoff.step(point.toward(aside), space);
				if (moved != null && moved.normal() == point.normal()) {
					down = moved.toward(SurfaceFrame.DOWN);
					straight = 0;
				}
			}
			final SurfaceRunoff.Point next = SurfaceRunoff.step(down, space);
			// Hitting a ceiling or leaving the space ends the run; its head is laid at the last
			// pixel.
			if (next == null || next.normal() == SurfaceFrame.DOWN) { break; }
			// Each step takes 1 to 1.5 time, from hash bits above 32.
			time += 1.0 + 0.5 * fraction(hash >>> 33);
			if (next.normal() == SurfaceFrame.UP) {
				// A landing takes the head too, so no head is laid.
				land(next, blood + head, time);
				return;
			}
			if (!taken(pixel(next))) { blood = lay(next, blood, time); }
			end = next;
			point = next.toward(SurfaceFrame.DOWN);
			straight++;
		}
		// The head takes whatever the film did not use.
		if (head > 0) { head(end, head + blood, time + 1); }
	}

	/**
	 * Lays the head of a run below where it stopped, and a second pixel under that when the head is at least
	 * {@link #HEAD_LONG}.
	 */
	private void head(final SurfaceRunoff.Point last, final double blood, final double time) {
		final SurfaceRunoff.Point below = SurfaceRunoff.step(last.toward(SurfaceFrame.DOWN), space);
		// Falls back to the last run pixel when the one below is off the wall or covered.
		final SurfaceRunoff.Point at = below != null && below.normal() == last.normal() && !taken(pixel(below))
				? below : last;
		// With 200 blood, 136 + 64 × 0.4 + 34 = 195.6 quantizes to 187; heavy heads cap at 255.
		lay(pixel(at), quantize(Math.min(255, HEAD_LEAST
				+ (blood - HEAD_LEAST) * 0.4 + RUN_LEAST)), time);
		if (blood < HEAD_LONG) { return; }
		final SurfaceRunoff.Point under = SurfaceRunoff.step(at.toward(SurfaceFrame.DOWN), space);
		if (under == null || under.normal() != at.normal() || taken(pixel(under))) { return; }
		// With 500 blood, 136 + 92 × 0.25 = 159 quantizes to 153.
		lay(pixel(under), quantize(Math.min(204,
				HEAD_LEAST + (blood - HEAD_LONG) * 0.25)), time + 0.5);
	}

	/** Lays a film of the run on a pixel and returns the blood left. */
	private double lay(final SurfaceRunoff.Point point, final double blood, final double time) {
		// Half the blood as film, capped at RUN_MOST; with 100 blood the film is 34 and 66 is
		// left.
		int film = quantize(Math.min(RUN_MOST, blood * RUN_FILM));
		// When half is too thin, the whole remainder is tried; with 60 blood the film is 51.
		if (film < RUN_LEAST) { film = quantize(Math.min(RUN_MOST, blood)); }
		if (film < RUN_LEAST) { return 0; }
		lay(pixel(point), film, time);
		return blood - film;
	}

	/** Pools a run that reached a floor, with more rings for more blood, up to {@link #LANDING_MOST}. */
	private void land(final SurfaceRunoff.Point point, final double blood, final double time) {
		final int film = quantize(Math.min(RUN_MOST, blood));
		if (film < RUN_LEAST) { return; }
		// One ring plus one per RUN_MOST of blood; 300 blood gives 3 rings, 100 gives 1.
		final int rings = Math.min(LANDING_MOST, 1 + (int) (blood / RUN_MOST));
		final SurfacePixel bottom = pixel(point);
		if (!taken(bottom)) { lay(bottom, film, time); }
		// No runs list, so a landing pool never spills back onto a wall.
		grow(SurfaceFrame.UP, List.of(new Reach(bottom, point, 0, film)), rings, time, null);
	}

	private static SurfaceFrame side(final SurfaceRunoff.Point point, final boolean positive) {
		return point.normal().normalAxis == 0
				? (positive ? SurfaceFrame.NORTH : SurfaceFrame.SOUTH)
				: (positive ? SurfaceFrame.WEST : SurfaceFrame.EAST);
	}

	/** Whether the stain or the flow already covers a pixel. */
	private boolean taken(final SurfacePixel pixel) {
		return stain.containsKey(pixel) || laid.containsKey(pixel);
	}

	private void lay(final SurfacePixel pixel, final int coverage, final double time) {
		// Stain pixels are never overwritten by flow.
		if (coverage <= 0 || stain.containsKey(pixel)) { return; }
		final Flowed old = laid.get(pixel);
		if (old != null && old.coverage >= coverage) { return; }
		// Raising a pixel's coverage keeps its earlier arrival.
		laid.put(pixel, new Flowed(Math.min(255, coverage), old == null ? time : Math.min(old.arrival, time)));
		settled = Math.max(settled, old == null ? time : Math.min(old.arrival, time));
	}

	/** The raster pixel a surface point lies in. */
	public static SurfacePixel pixel(final SurfaceRunoff.Point point) {
		final SurfaceFrame frame = point.normal();
		final double height = SurfaceRaster.component(
				point.x(), point.y(), point.z(), frame.normalAxis);
		return new SurfacePixel(SurfaceRaster.Plane.at(frame, height), PuddleMask.key(
				(int) Math.floor(SurfaceRaster.component(point.x(), point.y(), point.z(), frame.uAxis) * 16.0),
				(int) Math.floor(SurfaceRaster.component(point.x(), point.y(), point.z(), frame.vAxis) * 16.0)));
	}

	/** The centre of a pixel as a point flowing toward {@code flow}. */
	public static SurfaceRunoff.Point point(final SurfacePixel pixel, final SurfaceFrame flow) {
		final SurfaceFrame frame = pixel.plane().frame();
		final double height = pixel.plane().height();
		// The +0.5 places the point at the pixel centre.
		final double u = (PuddleMask.x(pixel.key()) + 0.5) * STEP, v = (PuddleMask.z(pixel.key()) + 0.5) * STEP;
		return new SurfaceRunoff.Point(SurfaceRaster.componentFromAxes(frame, height, u, v, 0),
				SurfaceRaster.componentFromAxes(frame, height, u, v, 1),
				SurfaceRaster.componentFromAxes(frame, height, u, v, 2), frame, flow);
	}

	/** A hash key of the pixel a point lies in, with its plane folded in. */
	private long key(final SurfaceRunoff.Point point) {
		final SurfacePixel pixel = pixel(point);
		return pixel.key() * 0x9E3779B97F4A7C15L ^ pixel.plane().coordinate() * 0xC2B2AE3D27D4EB4FL
				^ pixel.plane().frame().ordinal();
	}

	/** Rounds coverage down to a multiple of 17. */
	private static int quantize(final double blood) {
		// 100 becomes 85; 255 stays 255.
		return (int) Math.floor(blood / 17.0) * 17;
	}

	private static double fraction(final long bits) {
		// The low 20 bits over 2^20, so the result lies in [0, 1).
		return (bits & 0xFFFFFL) / 1_048_576.0;
	}

	/**
	 * Spreads every input bit over the result, so neighbouring keys give unrelated hashes.
	 */
	private static long mix(final long x) {
		long h = x;
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		return h ^ (h >>> 31);
	}
}
