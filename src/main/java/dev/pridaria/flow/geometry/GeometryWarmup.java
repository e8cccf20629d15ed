package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Drives the blood-flow path with an in-memory stand-in for the level and
 * returns a sum of produced mask pixels and counts.  Runs entirely on
 * synthetic data.
 */
public final class GeometryWarmup {
	private GeometryWarmup() { }

	/** Sprite raster shared by every sprite stain. */
	private static final SurfaceRaster.Image IMAGE = image();

	/**
	 * Each box is {minX, minY, minZ, maxX, maxY, maxZ} in block-local units, as the tests in SPACE
	 * and gather() read them.
	 */
	private static final double[][] NONE = new double[0][];
	private static final double[][] WHOLE = {{0, 0, 0, 1, 1, 1}};
	private static final double[][] SLAB = {{0, 0, 0, 1, 0.5, 1}};
	private static final double[][] STAIRS = {{0, 0, 0, 1, 0.5, 1}, {0, 0.5, 0.5, 1, 1, 1}};
	private static final double[][] POST = {{0.375, 0, 0.375, 0.625, 1, 0.625}};

	/**
	 * Collision boxes of one synthetic block, in block-local coordinates:
	 * ground with a hole, raised steps, a slab, stairs, a post and an overhang.
	 */
	public static double[][] boxes(int x, int y, int z) {
		// Everything below y 64 is solid, except a two-block-deep hole at x 1, z 1 for y 62 and
		// 63.
		if (y < 64) {
			return x == 1 && z == 1 && y >= 62 ? NONE : WHOLE;
		}
		// The raised steps are two blocks high for x >= 12 and one block high for z >= 10. They
		// take precedence over the y 64 shapes below.
		if ((x >= 12 && y < 66) || (z >= 10 && y < 65)) return WHOLE;
		if (y == 64) {
			if (x == 8) return SLAB;
			if (z == 7 && x < 8) return STAIRS;
			if (x == 5 && z == 5) return POST;
		}
		return y == 67 && x >= 2 && x < 5 && z >= 2 && z < 5 ? WHOLE : NONE;
	}

	private static final SurfaceRunoff.Space SPACE =
			(x, y, z) -> {
				// Flooring, then a half-open test on each box, puts a point on a top face in the
				// block above. For example, y = 64.0 gives by = 64 and ly = 0. A point at y = 64.5
				// on a slab is not inside it, because 0.5 is not < 0.5.
				int bx = (int) Math.floor(x);
				int by = (int) Math.floor(y);
				int bz = (int) Math.floor(z);
				double lx = x - bx;
				double ly = y - by;
				double lz = z - bz;
				for (double[] box : boxes(bx, by, bz)) {
					if (lx >= box[0] && lx < box[3] && ly >= box[1] && ly < box[4]
							&& lz >= box[2] && lz < box[5]) return true;
				}
				return false;
			};

	/** A place one stain can land with: a frame plus a point on its plane. */
	private record Spot(SurfaceFrame frame, double x, double y, double z) { }

	/** Impact points on the synthetic level, facing every direction. */
	private static final Spot[] SPOTS = {
			new Spot(SurfaceFrame.UP, 3.5, 64, 8.6),
			new Spot(SurfaceFrame.UP, 10.4, 64, 3.6),
			new Spot(SurfaceFrame.UP, 11.7, 64, 4.5),
			new Spot(SurfaceFrame.UP, 5.5, 64, 9.7),
			new Spot(SurfaceFrame.UP, 8.5, 64.5, 4.5),
			new Spot(SurfaceFrame.UP, 2.2, 64, 1.5),
			// Top of the stairs.
			new Spot(SurfaceFrame.UP, 3.6, 65, 7.75),
			// Top of the post.
			new Spot(SurfaceFrame.UP, 5.5, 65, 5.5),
			new Spot(SurfaceFrame.UP, 5.5, 65, 10.3),
			new Spot(SurfaceFrame.UP, 12.3, 66, 5.5),
			new Spot(SurfaceFrame.NORTH, 5.4, 64.6, 10),
			new Spot(SurfaceFrame.WEST, 12, 65.2, 4.3),
			new Spot(SurfaceFrame.WEST, 12, 65.8, 6.5),
			new Spot(SurfaceFrame.NORTH, 3.5, 64.75, 7.5),
			new Spot(SurfaceFrame.EAST, 1, 63.4, 1.5),
			new Spot(SurfaceFrame.SOUTH, 1.5, 63.5, 1),
			// Under the overhang.
			new Spot(SurfaceFrame.DOWN, 3.5, 67, 3.5),
	};

	/** Ticks of the ground scenario. */
	private static final int TICKS = 24;

	private static final int SHIFTS = 5;

	private static final int SHORT = 5;

	private static final int LONG = 35;

	private static final double[] HALVES = {0.09, 0.16, 0.22, 0.3, 0.42, 0.55};

	private static final double[] MOSTS = {0, 0.8, 1.7, 3.1, 4.0};

	/** Owner of the lone stain in the ground scenario. */
	private static final int LONE = 12;

	/** Owner of the growing pool in the ground scenario. */
	private static final int GROWS = 14;

	// Slots of the array work() returns.

	static final int GROUND = 0;

	static final int WRAPPED = 1;

	static final int WRAPS = 2;

	static final int LAID = 3;

	static final int STAINS = 4;

	static final int POOLS = 5;

	static final int STEPS = 6;

	static final int REPEATS = 7;

	static final int KEPT = 8;

	static final int DRY = 9;

	static final int GREW = 10;

	/** Runs the given number of rounds over the synthetic level and returns the summed counts. */
	public static long run(int rounds) {
		return run(rounds, () -> SPACE);
	}

	/** Same, with the given space for runoff. */
	public static long run(int rounds, Supplier<SurfaceRunoff.Space> spaces) {
		long sum = 0;
		long[] done = work(rounds, spaces);
		// Only these four slots go into the sum. The other slots are reachable only through
		// work().
		for (int kind : new int[]{GROUND, LAID, POOLS, STEPS}) {
			sum += done[kind];
		}
		return sum;
	}

	/** Runs the rounds and returns the count of every slot. */
	static long[] work(int rounds, Supplier<SurfaceRunoff.Space> spaces) {
		// GREW is the highest slot index.
		long[] done = new long[GREW + 1];
		StainFootprint at = new StainFootprint();
		try (SurfaceVisualStage<Boolean, PuddleMask> stage = new SurfaceVisualStage<>(
				"Blood Bits warm-up", 1, 256, tile -> Boolean.TRUE,
				(tile, mask, before, context, read) -> mask, new SurfaceVisualStage.Listener<PuddleMask>() {
				})) {
			for (int round = 0; round < rounds; round++) {
				done[GROUND] += ground(round, stage, done);
				stains(round, at, spaces, done);
				done[POOLS] += pools(round);
				done[STEPS] += steps(round);
				textures(round);
			}
		}
		return done;
	}

	/** Runs only the stain rounds and returns how many footprints were resolved. */
	static long wraps(int rounds) {
		return wraps(rounds, () -> SPACE);
	}

	/** Same, with the given space for runoff. */
	public static long wraps(int rounds, Supplier<SurfaceRunoff.Space> spaces) {
		// The array is fresh, so STAINS starts at zero and stain() sees the same variant sequence
		// as in work().
		long[] done = new long[GREW + 1];
		StainFootprint at = new StainFootprint();
		for (int round = 0; round < rounds; round++) {
			stains(round, at, spaces, done);
		}
		return done[WRAPS];
	}

	/**
	 * Drives a blending and a non-blending union through puts, removals,
	 * opacity changes and washes, feeding the non-blending one to the stage.
	 * Returns the pixels the stage shows once most stains are removed.
	 */
	private static long ground(int round, SurfaceVisualStage<Boolean, PuddleMask> stage, long[] done) {
		SurfaceRaster.Plane floor = SurfaceRaster.Plane.at(SurfaceFrame.UP, 64);
		SurfaceRaster.Plane wall = SurfaceRaster.Plane.at(SurfaceFrame.NORTH, 7);
		SurfaceUnion<Integer> blending = new SurfaceUnion<>();
		SurfaceUnion<Integer> union = new SurfaceUnion<>();
		union.visualBlend(false);
		ArrayList<Map<SurfaceRaster.Plane, PuddleMask>> stains = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			Map<SurfaceRaster.Plane, PuddleMask> surfaces = Map.of(floor,
					splat(40 + i * 5 + round % 7, 140 + i * 3, 4 + (i + round) % 6),
					wall, splat(80 + i * 4, 1030 + i * 2, 3 + i % 3));
			stains.add(surfaces);
			blending.put(i, surfaces, 0x980000, 255 - i * 17);
			union.put(i, surfaces, 0x980000, 255 - i * 17);
		}
		for (int i = 0; i < 4; i++) {
			Map<SurfaceRaster.Plane, PuddleMask> drops =
					Map.of(floor, drop(400 + i * 48 + round % 5, 400 + round % 3, 1 + i % 3));
			blending.put(8 + i, drops, 0x980000, 255);
			union.put(8 + i, drops, 0x980000, 255);
		}
		Map<SurfaceRaster.Plane, PuddleMask> alone = Map.of(floor, splat(600 + round % 5, 600, 4));
		blending.put(12, alone, 0x980000, 255);
		union.put(12, alone, 0x980000, 255);
		Map<SurfaceRaster.Plane, PuddleMask> beside = Map.of(floor, splat(603, 600, 3));
		blending.put(13, beside, 0x980000, 255);
		union.put(13, beside, 0x980000, 255);

		for (int tick = 1; tick <= TICKS; tick++) {
			// This chain is separate from the one below, so on tick 6 the lone stain is re-put and
			// the tick % 4 == 2 branch also runs.
			if (tick == 5) {
				blending.remove(13);
				union.remove(13);
			} else if (tick == 6) {
				blending.put(12, alone, 0x980000, 255);
				union.put(12, alone, 0x980000, 255);
			} else if (tick == 7) {
				// Changes the opacity and sets it straight back.
				blending.opacity(12, 254);
				union.opacity(12, 254);
				blending.opacity(12, 255);
				union.opacity(12, 255);
			} else if (tick == 9) {
				// Even rounds fade by 40 and odd rounds by 2.
				int fade = (round & 1) == 0 ? 40 : 2;
				for (var tile : union.tilesOf(12)) {
					blending.wash(tile, tick, fade);
					union.wash(tile, tick, fade);
				}
			}
			if (tick <= 3) {
				// One opacity edit and one wash of the first tile.
				blending.opacity(tick, 120);
				union.opacity(tick, 120);
				Iterator<SurfaceUnion.Tile> washed = union.meshes().keySet().iterator();
				if (washed.hasNext()) {
					SurfaceUnion.Tile tile = washed.next();
					int fade = (round & 1) == 0 ? 40 : 2;
					blending.wash(tile, tick, fade);
					union.wash(tile, tick, fade);
				}
			} else if (tick % 4 == 0) {
				// This cycles owners 5, 6, 7, 4, 5, 6 on ticks 4, 8, 12, 16, 20, 24. Each is
				// re-put with its original surfaces and opacity.
				int owner = 4 + tick / 4 % 4;
				blending.put(owner, stains.get(owner), 0x980000, 255 - owner * 17, tick / 4);
				union.put(owner, stains.get(owner), 0x980000, 255 - owner * 17, tick / 4);
			} else if (tick % 4 == 2) {
				// More coverage near the first stains and a pool that grows with the tick.
				Map<SurfaceRaster.Plane, PuddleMask> more =
						Map.of(floor, splat(44 + tick, 142, 2 + tick % 3));
				blending.put(20 + tick, more, 0x980000, 255);
				union.put(20 + tick, more, 0x980000, 255);
				Map<SurfaceRaster.Plane, PuddleMask> pool =
						Map.of(floor, splat(300, 300, 2 + tick / 4));
				blending.put(14, pool, 0x980000, 255);
				union.put(14, pool, 0x980000, 255);
			}

			// Both unions are ticked and flushed before changedTiles() is read or the stage is
			// fed.
			blending.tick(tick);
			union.tick(tick);
			blending.flush();
			union.flush();

			// The lone stain is re-put with the same map on tick 6, and its opacity is changed and
			// restored on tick 7. Its tiles that those ticks leave out of changedTiles() are
			// counted.
			if (tick == 6 || tick == 7) {
				// Counts the lone stain's tiles that stayed unchanged.
				for (var key : union.tilesOf(12)) {
					if (!union.changedTiles().contains(key)) done[KEPT]++;
				}
			}
			// Counts the growing pool's tiles that changed.
			if (tick > 2 && tick % 4 == 2) {
				for (var key : union.tilesOf(14)) {
					if (union.changedTiles().contains(key)) done[GREW]++;
				}
			}

			stage.changed(union.meshes(), union.changedTiles(), union.reshapedTiles());
			stage.pump(union.meshes(), Long.MAX_VALUE, Integer.MAX_VALUE);
			stage.show();
		}

		for (PuddleMask mask : blending.renderMeshes().values()) {
			mask.rectangles();
			mask.orderedCells();
		}
		blending.washedOut(2);

		blending.contributors(Set.of(new SurfacePixel(floor, PuddleMask.key(45, 141))), 0x980000);

		// Owner 4 and the four drops are removed, then both unions take one more tick, 25, after
		// TICKS.
		blending.remove(4);
		union.remove(4);
		for (int i = 8; i < 12; i++) {
			blending.remove(i);
			union.remove(i);
		}
		blending.tick(25);
		union.tick(25);
		blending.flush();
		union.flush();
		stage.changed(union.meshes(), union.changedTiles(), union.reshapedTiles());
		stage.pump(union.meshes(), Long.MAX_VALUE, Integer.MAX_VALUE);
		// Lets the stage settle for at most 50 ms.
		for (long until = System.nanoTime() + 50_000_000L; !stage.idle() && System.nanoTime() < until;) {
			stage.show();
			Thread.onSpinWait();
		}
		long pixels = 0;
		for (PuddleMask mask : stage.shown().values()) pixels += mask.cells().size();
		stage.clear();
		return pixels;
	}

	/**
	 * Resolves footprints around every spot at small offsets, and lands a full
	 * stain at every third spot.
	 */
	private static void stains(
			int round, StainFootprint at, Supplier<SurfaceRunoff.Space> spaces, long[] done) {
		// Reused buffer for the shifted position.
		double[] place = new double[3];
		for (int i = 0; i < SPOTS.length; i++) {
			var spot = SPOTS[i];
			for (int shift = 0; shift < SHIFTS; shift++) {
				// Mixing the round into n gives each round different offsets and HALVES picks for
				// the same spot.
				int n = round * SHIFTS + i + shift;
				place[0] = spot.x;
				place[1] = spot.y;
				place[2] = spot.z;
				// For n >= 0, the u offset is (0..8) − 4 times 0.03, so at most ±0.12. The v
				// offset is (0..6) − 3 times 0.04, also at most ±0.12.
				place[spot.frame.uAxis] += ((n * 7 % 9) - 4) * 0.03;
				place[spot.frame.vAxis] += ((n * 5 % 7) - 3) * 0.04;
				gather(at, spot.frame, place[0], place[1], place[2], HALVES[n % HALVES.length],
						n % 3 == 0 ? 0.25 : 0);
				// Each footprint gets its own DecalGeometry, unlike stain(), which keeps one
				// across ticks.
				DecalGeometry.Mesh mesh = new DecalGeometry().resolve(
						at.bounds(), at.faces(), at.solids(), at.floors());
				done[WRAPS]++;
				if (!mesh.faces().isEmpty()) done[WRAPPED]++;
			}
			// The spot that gets a full stain rotates with the round, so every spot is stained
			// once in any three consecutive rounds.
			if ((i + round) % 3 == 0) stain(at, i, spaces, done);
		}
	}

	/** Walks the footprint and feeds it the synthetic collision boxes. */
	private static void gather(StainFootprint at, SurfaceFrame frame,
			double x, double y, double z, double half, double drop) {
		at.begin(frame, x, y, z, half, drop);
		int cells = at.cells();
		for (int cell = 0; cell < cells; cell++) {
			at.seek(cell);
			int bx = at.x();
			int by = at.y();
			int bz = at.z();
			for (double[] box : boxes(bx, by, bz)) {
				at.take(bx + box[0], bx + box[3], by + box[1], by + box[4], bz + box[2], bz + box[5]);
			}
		}
	}

	/**
	 * Lands one stain and advances its runoff over a number of ticks: sprites,
	 * landed drops and growing pools on floors, some of which detach their
	 * source or run a dry step at the end.  Ends with the flying hit feedback
	 * at the same target and counts the stain as laid if any pixel resulted.
	 */
	private static void stain(StainFootprint at, int index,
			Supplier<SurfaceRunoff.Space> spaces, long[] done) {
		var spot = SPOTS[index];
		// The variant depends on how many stains came before in this run. Every third stain is a
		// sprite, and only non-sprite floor stains grow a pool.
		int n = (int) done[STAINS];
		boolean floor = spot.frame == SurfaceFrame.UP;
		boolean sprite = n % 3 == 0;
		var drop = landed(n);
		double most = MOSTS[n % MOSTS.length];
		var pool = floor && !sprite
				? PoolGrowth.pool(drop.body(), most, (n & 1) == 0, n * 0x9E3779B97F4A7C15L)
				: null;
		double half = sprite ? HALVES[n % HALVES.length]
				: drop.all().width() / 32.0 + (pool == null ? 0 : pool.margin() / 16.0);
		int life = n % 4 == 1 ? LONG : SHORT;
		double pace = 0.04 + (n % 4) * 0.02;
		var geometry = new DecalGeometry();
		var supply = new BloodSupply();
		var runoff = new SurfaceRunoff();

		Map<SurfaceRaster.Plane, PuddleMask> base = Map.of();
		Map<SurfaceRaster.Plane, PuddleMask> mask = Map.of();
		DecalGeometry.Mesh stamped = null;
		DecalGeometry.Mesh ground = null;
		SurfaceRaster.Image image = sprite ? IMAGE : drop.all();
		SurfaceRaster.Image stampedImage = null;
		for (int tick = 0; tick < life; tick++) {
			gather(at, spot.frame, spot.x, spot.y, spot.z, half, 0.0);

			var bounds = at.bounds();
			var mesh = geometry.resolve(bounds, at.faces(), at.solids(), at.floors());
			// The pool is regrown on ticks 0, 2, 4 and 6 at reach most × 2/8, 4/8, 6/8 and 8/8.
			// Only a LONG life reaches tick 6; a SHORT life of 5 ticks stops at 6/8 of the pool.
			if (pool != null && tick < 8 && (tick & 1) == 0) {
				// The pool grows every other tick over the first eight.
				image = DropImpact.withApart(
						pool.at(most * (tick + 2) / 8.0), drop.apart());
			}
			// The mesh and image are compared by reference, so rasterizing happens only when
			// resolve() hands back a new mesh object or the pool image was replaced.
			if (mesh != stamped || image != stampedImage) {
				stamped = mesh;
				stampedImage = image;
				var next = SurfaceRaster.rasterize(bounds, mesh, image);
				// The previous map object is kept when coverage matches, so an equal raster never
				// replaces base.
				if (!SurfaceRaster.sameCoverage(base, next)) base = next;
			}
			var available = supply.filter(base);
			// Repeats the last runoff only on a complete floor with an unchanged mesh.
			boolean level = floor && at.floorsComplete();
			// Both sides are compared by reference. A repeat needs the previous tick to have been
			// level and resolve() to have returned the very same mesh object. Setting ground to
			// null on a non-level tick rules out a repeat on the next one.
			var repeated = level && ground == mesh
					? runoff.repeat(available, spot.frame, spot.x, spot.y, spot.z,
							pace * tick, at.floorBlocks()) : null;
			if (repeated != null) done[REPEATS]++;
			mask = repeated != null ? repeated : runoff.update(
					available, spot.frame, spot.x, spot.y, spot.z, pace * tick, spaces.get());
			ground = level ? mesh : null;
		}

		// The && means detachSource() runs only for n % 8 == 1. Those stains always had the LONG
		// life, since n % 4 == 1 too. The argument flips every eight such stains.
		if (n % 8 == 1 && runoff.detachSource((n & 8) == 0)) {
			// The source detaches while runoff continues.
			for (int tick = life; tick < life + 3; tick++) {
				mask = runoff.update(supply.filter(base), spot.frame,
						spot.x, spot.y, spot.z, pace * tick, spaces.get());
			}
		}
		// The result of these updates is discarded. The mask counted below stays the one from the
		// last supplied update.
		if (n % 4 == 2) {
			// An empty deposit: pure decay steps.
			for (int tick = life; tick < life + 2; tick++) {
				runoff.update(Map.of(), spot.frame, spot.x, spot.y, spot.z,
						pace * tick, spaces.get());
			}
			done[DRY]++;
		}
		long pixels = 0;
		for (PuddleMask laid : mask.values()) pixels += laid.cells().size();
		// Flying-droplet hit feedback at the same target.
		var flying = HitFeedback.contact(spot.frame, spot.x, spot.y, spot.z, spaces.get());
		for (PuddleMask laid : flying.values()) pixels += laid.cells().size();
		done[STAINS]++;
		if (pixels > 0) done[LAID]++;
	}

	/** A landed drop's full image, its body image and its apart cells. */
	private record Landed(SurfaceRaster.Image all, SurfaceRaster.Image body,
			Map<Long, Integer> apart) { }

	private static Landed landed(int n) {
		double turn = n * 2.399963;
		double speed = 0.15 + (n % 5) * 0.2;
		double sine = 0.2 + (n % 5) * 0.2;
		// For n >= 0, the first argument ranges over 1..47, speed over 0.15..0.95 and sine over
		// 0.2..1.0.
		var shape = DropImpact.stain(1 + (n * 7) % 47,
				Math.cos(turn) * speed, Math.sin(turn) * speed,
				sine, speed, n * 7146057691288625177L);
		int extent = shape.extent();
		return new Landed(DropImpact.image(shape.all(), extent),
				DropImpact.image(shape.body(), extent), shape.apart());
	}

	/**
	 * Grows sixteen pools per round in three steps and counts the non-empty
	 * texels of the fully grown ones.
	 */
	private static long pools(int round) {
		long pixels = 0;
		for (int i = 0; i < 16; i++) {
			var drop = landed(round * 16 + i);
			double most = MOSTS[(round + i) % MOSTS.length];
			var pool = PoolGrowth.pool(drop.body(), most, (i & 1) == 0,
					(round * 16L + i) * 0x9E3779B97F4A7C15L);
			// Reach goes 0, most/2, most. Only the fully grown picture is counted.
			for (int reach = 0; reach <= 2; reach++) {
				var picture = DropImpact.withApart(
						pool.at(most * reach / 2.0), drop.apart());
				if (reach == 2) {
					for (int texel : picture.abgr()) if (texel != 0) pixels++;
				}
			}
		}
		return pixels;
	}

	/**
	 * Queries a union of overlapping floor stains with step-sized rectangles,
	 * sole prints and per-tile blood counts, and returns the summed results.
	 */
	private static long steps(int round) {
		SurfaceRaster.Plane floor = SurfaceRaster.Plane.at(SurfaceFrame.UP, 64);
		var union = new SurfaceUnion<Object>();
		Object[] owners = new Object[8];
		for (int i = 0; i < owners.length; i++) {
			// Owners are distinct new Objects, so the predicates below match by identity.
			union.put(owners[i] = new Object(), Map.of(
					floor, splat(22 + i * 9 + round % 4, 44 + (i % 3) * 7, 1 + (i + round) % 5)),
					i % 3 == 0 ? 0x700000 : 0x980000, 255 - i * 12);
		}
		union.tick(1);
		union.flush();
		Predicate<Object> all = owner -> true;
		Predicate<Object> others = owner -> owner != owners[0];
		Predicate<Object> some = owner -> owner == owners[1] || owner == owners[5];
		var sole = SolePrint.sole(2, 4.0, false);
		long found = 0;
		for (int step = 0; step < 24; step++) {
			int x0 = 14 + (step * 7 + round * 3) % 80;
			int z0 = 38 + (step * 5 + round) % 24;
			int wide = step % 6;
			int deep = step / 2 % 8;
			Predicate<Object> counted = step % 3 == 0 ? all : step % 3 == 1 ? others : some;
			var under = union.under(floor, x0, z0, x0 + wide, z0 + deep, counted);
			// under() can return null, and then it adds nothing.
			if (under != null) found += under.blood();
			if (step % 4 == 0) {
				Long2IntOpenHashMap print = SolePrint.print(sole,
						(z0 + 3) / 16.0, (x0 + 2) / 16.0, 4.0, 7.0,
						step * 37F, (step & 1) == 0, 1.0,
						step * 0x9E3779B97F4A7C15L + round);
				found += union.holding(floor, print.keySet(), counted).size();
			}
			// The tiles searched are the 16-wide columns touched by the rectangle widened by 3.
			// For x0 = 14 and wide = 5, that is a from 0 to 1.
			for (int a = Math.floorDiv(x0 - 3, 16); a <= Math.floorDiv(x0 + wide + 3, 16); a++) {
				for (int b = Math.floorDiv(z0 - 3, 16); b <= Math.floorDiv(z0 + deep + 3, 16); b++) {
					found += union.blood(new SurfaceUnion.Tile(floor, a, b, 0x980000),
							x0 - 3, z0 - 3, x0 + wide + 3, z0 + deep + 3);
				}
			}
		}
		return found;
	}

	/**
	 * Pushes three synthetic 16-pixel textures through the texture
	 * classifiers.  The textures change between rounds.
	 */
	private static void textures(int round) {
		int size = 16;
		IntBinaryOperator stone = (x, y) -> {
			int value = 96 + (x * 7 + y * 13 + round) % 64;
			// The value stays within 96..159 and is written into all three colour channels at full
			// alpha.
			return 0xFF000000 | value * 0x010101;
		};
		// A two-pixel vertical stripe on transparency.
		IntBinaryOperator torch =
				(x, y) -> x >= 7 && x <= 8 && y >= 6 ? 0xFF2050C0 + (y << 16) : 0;
		// Opaque texels with every third diagonal cleared.
		IntBinaryOperator flame =
				(x, y) -> (x + y + round) % 3 == 0 ? 0 : 0xFF10A0F0;
		int[] one = {0};
		for (var image : List.of(stone, torch, flame)) {
			FireTextureClassifier.flame("pridaria_flow:block/warmup",
					size, size, size, size, 1, one, image);
			EffectTextureClassifier.read("pridaria_flow:block/warmup",
					size, size, size, size, 1, one, image, false);
			AnimatedSpriteMask.playback(size, size, size, size * 2, 2, new int[]{0, 1},
					(x, y) -> image.applyAsInt(x, y % size) >>> 24);
			GlassSurfaceClassifier.pane("pridaria_flow:block/warmup", size, size,
					new float[]{0, 1, 1, 0}, new float[]{0, 0, 1, 1}, image);
		}
	}

	private static PuddleMask splat(int cx, int cz, int r) {
		HashMap<Long, Integer> cells = new HashMap<>();
		for (int x = cx - r; x <= cx + r; x++) {
			for (int z = cz - r; z <= cz + r; z++) {
				int dx = x - cx;
				int dz = z - cz;
				// The disk includes its edge, so radius r spans 2r + 1 cells across. A radius of 0
				// gives a single cell.
				if (dx * dx + dz * dz <= r * r) {
					// (x*3 + z) & 5 is 0, 1, 4 or 5. That gives cell values 0x22, 0x33, 0x66 or
					// 0x77.
					cells.put(PuddleMask.key(x, z), 0x22 + 0x11 * ((x * 3 + z) & 5));
				}
			}
		}
		return PuddleMask.of(cells);
	}

	private static PuddleMask drop(int x, int z, int n) {
		HashMap<Long, Integer> cells = new HashMap<>();
		// A row of n cells along x. An n of 0 gives an empty mask.
		for (int i = 0; i < n; i++) cells.put(PuddleMask.key(x + i, z), 0xFF);
		return PuddleMask.of(cells);
	}

	/**
	 * A round sprite with a wavy edge: an opaque core inside a
	 * half-transparent rim.
	 */
	private static SurfaceRaster.Image image() {
		int size = 32;
		int[] abgr = new int[size * size];
		for (int v = 0; v < size; v++) {
			for (int u = 0; u < size; u++) {
				// The centre is 15.5. The sine term moves the edge by up to 2 pixels either way.
				double du = u - (size - 1) / 2.0;
				double dv = v - (size - 1) / 2.0;
				double d = Math.sqrt(du * du + dv * dv) + Math.sin(u * 0.9 + v * 0.4) * 2.0;
				// Texels with d below 12 form the opaque core, those below 14.5 the half-alpha
				// rim, and the rest are clear.
				abgr[v * size + u] = d < size * 0.375 ? 0xFFFFFFFF
						: d < 14.5 ? 0x88FFFFFF : 0;
			}
		}
		return new SurfaceRaster.Image(abgr, size, size, true);
	}
}
