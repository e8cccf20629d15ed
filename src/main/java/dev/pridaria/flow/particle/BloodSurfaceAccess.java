package dev.pridaria.flow.particle;

import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTags;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.FaceGrid;
import dev.pridaria.flow.geometry.FaceRay;
import dev.pridaria.flow.geometry.ModelSolid;
import dev.pridaria.flow.geometry.ShipPlacing;
import dev.pridaria.flow.geometry.SurfaceBoxCache;
import dev.pridaria.flow.geometry.SurfaceRunoff;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block shapes and ray tests for blood drops, including the parts of animated models. */
public final class BloodSurfaceAccess {

	private BloodSurfaceAccess() {
	}

	/** True on a thread while it runs a clip through {@link #trace}. */
	private static final ThreadLocal<Boolean> TRACING = ThreadLocal.withInitial(() -> false);

	/** The thread that last filled the shape caches for a new tick. */
	private static Thread shapeThread;

	/** The boxes of a shape for a running blood clip, taken from the box cache
	 * when the caches belong to the current tick; otherwise the original boxes. */
	public static List<AABB> rayBoxes(VoxelShape shape, Supplier<List<AABB>> original) {
		Level level = SHAPES_LEVEL.get();
		// The cache is used only inside trace, only on the owning thread, and only for the cached
		// level's current tick; every other call reads the shape's own boxes.
		if (!TRACING.get() || shapeThread != Thread.currentThread()
			|| level == null || shapesTick != level.getGameTime()) {
			return original.get();
		}
		return SHAPE_BOXES.get(shape, ignored -> original.get());
	}

	/** The one block that contains the whole segment, or null when the segment
	 * is empty or crosses a block boundary. */
	static BlockPos onlyBlock(Vec3 from, Vec3 to) {
		if (from.equals(to)) return null;
		// The end points are pushed 1e-7 of the segment's length beyond each end before flooring,
		// so an end lying exactly on a block face falls into the next block and gives null. For
		// example, from x=2.0 to x=2.5 the start becomes 2.0-5e-8, which floors to 1, not 2.
		int x = Mth.floor(Mth.lerp(-1e-7, from.x, to.x));
		int y = Mth.floor(Mth.lerp(-1e-7, from.y, to.y));
		int z = Mth.floor(Mth.lerp(-1e-7, from.z, to.z));
		return x == Mth.floor(Mth.lerp(-1e-7, to.x, from.x))
			&& y == Mth.floor(Mth.lerp(-1e-7, to.y, from.y))
			&& z == Mth.floor(Mth.lerp(-1e-7, to.z, from.z))
			? new BlockPos(x, y, z) : null;
	}

	/** A miss at the end of the segment, facing back towards its start. */
	private static BlockHitResult missAt(Vec3 from, Vec3 to) {
		Vec3 back = from.subtract(to);
		return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
	}

	/** Runs a clip with TRACING set, so {@link #rayBoxes} may answer from the box cache. */
	private static BlockHitResult trace(BlockGetter level, ClipContext hit) {
		// The previous value is restored rather than set to false, so a clip that starts inside
		// another clip leaves the outer one still marked, even when it throws.
		boolean outer = TRACING.get();
		TRACING.set(true);
		try {
			return level.clip(hit);
		} finally {
			TRACING.set(outer);
		}
	}

	/** The space runoff is tested against: the boxes of each loaded block, none
	 * for unloaded ones. */
	static SurfaceRunoff.Space runoffSpace(Level level) {
		// Unloaded chunks count as open space, so runoff tests never load them.
		return new RunoffSpace(pos -> !level.hasChunkAt(pos) ? List.of()
			: boxes(level, pos, shape(level, pos, level.getBlockState(pos))));
	}

	/** Answers runoff tests, reading each block's boxes once. */
	static final class RunoffSpace implements SurfaceRunoff.Space {

		private final Function<BlockPos, List<AABB>> read;
		private final Long2ObjectOpenHashMap<List<AABB>> cache = new Long2ObjectOpenHashMap<>();
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		RunoffSpace(Function<BlockPos, List<AABB>> read) {
			this.read = read;
		}

		private List<AABB> at(BlockPos.MutableBlockPos pos) {
			long key = pos.asLong();
			List<AABB> boxes = cache.get(key);
			if (boxes == null) {
				boxes = read.apply(pos);
				cache.put(key, boxes);
			}
			return boxes;
		}

		@Override
		public boolean solid(double x, double y, double z) {
			// pos.set floors the coordinates, so the local values lie in [0,1). For example,
			// x=-0.25 gives block -1 and lx=0.75.
			List<AABB> boxes = at(pos.set(x, y, z));
			double lx = x - pos.getX();
			double ly = y - pos.getY();
			double lz = z - pos.getZ();
			for (AABB box : boxes) {
				if (box.contains(lx, ly, lz)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean flat(double minX, double maxX, double minZ, double maxZ, double below, double above) {
			// The floor test looks at height below in block row low, and the headroom test at
			// height above in block row high. For example, below=63.9 gives low=63 and lb=0.9.
			int low = Mth.floor(below);
			int high = Mth.floor(above);
			int x0 = Mth.floor(minX);
			int z0 = Mth.floor(minZ);
			// The column range is inclusive of floor(maxX), so minX=2.3 and maxX=3.0 cover blocks
			// 2 and 3.
			int wide = Mth.floor(maxX) - x0 + 1;
			int deep = Mth.floor(maxZ) - z0 + 1;
			double lb = below - low;
			double la = above - high;
			for (int i = 0; i < wide; i++) {
				for (int j = 0; j < deep; j++) {
					int bx = x0 + i;
					int bz = z0 + j;
					boolean floor = false;
					for (AABB box : at(pos.set(bx, low, bz))) {
						// A floor counts only when one box spans the whole block in x and z and
						// contains height lb. A single gap in any column makes the area not flat.
						if (box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1
							&& box.minY <= lb && lb < box.maxY) {
							floor = true;
							break;
						}
					}
					if (!floor) {
						return false;
					}
					for (AABB box : at(pos.set(bx, high, bz))) {
						// Any box at height la in the top block, even a small one, blocks the
						// headroom.
						if (box.minY <= la && la < box.maxY) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	static volatile ModelSource MODEL = ModelSource.NONE;

	public static void useModels(ModelSource models) {
		MODEL = models;
	}

	/** Ticks after which the shape caches are cleared. */
	private static final int SHAPE_LIFETIME = 20 * 60;

	/** The most entries each shape cache holds. */
	private static final int SHAPE_LIMIT = 8192;

	/** Ticks between two checks of a kept entry's neighbours. */
	private static final int AROUND_RECHECK = 20;

	/** The shape of a block including model parts reaching into it, as drawn now. */
	static VoxelShape shape(BlockGetter level, BlockPos pos, BlockState state) {
		return shape(level, pos, state, false);
	}

	/** The shape of a block with movers in their fixed pose. */
	static VoxelShape fixedShape(BlockGetter level, BlockPos pos, BlockState state) {
		return shape(level, pos, state, true);
	}

	/** On the client, shapes are cached per tick and kept across ticks while
	 * the block and its neighbours stay the same. */
	private static VoxelShape shape(BlockGetter level, BlockPos pos, BlockState state, boolean fixed) {
		// Off the client, or on a getter that is not a level, nothing is cached.
		if (!(level instanceof Level world) || !world.isClientSide) {
			return solid(level, pos, state, fixed, null);
		}
		long tick = world.getGameTime();
		if (SHAPES_LEVEL.get() != world || tick != shapesTick) {
			// The thread that starts a tick owns the caches for it; rayBoxes answers from the box
			// cache only on this thread.
			shapeThread = Thread.currentThread();
			// The level test comes first, so the first use always clears the caches through it and
			// sets shapesCleared before the lifetime subtraction runs on its starting value.
			if (SHAPES_LEVEL.get() != world || tick < shapesTick
				|| tick - shapesCleared >= SHAPE_LIFETIME
				|| SHAPES.size() >= SHAPE_LIMIT || FIXED.size() >= SHAPE_LIMIT) {
				forgetShapes(tick);
			}
			// The box cache is emptied every tick, even when the shape caches are kept, because
			// boxes only answers from it for entries used in the current tick.
			SHAPE_BOXES.clear();
			SHAPES_LEVEL = new WeakReference<>(world);
			shapesTick = tick;
		}
		Long2ObjectOpenHashMap<Known> cache = fixed ? FIXED : SHAPES;
		long at = pos.asLong();
		Known known = cache.get(at);
		// States are compared by identity. A block whose state changed is computed again, whatever
		// its neighbours did.
		if (known != null && known.state == state) {
			if (known.tick == tick) {
				return known.shape;
			}
			// Reuse a kept entry, looking at its neighbours again every AROUND_RECHECK ticks.
			if (known.around != null && (tick - known.aroundChecked < AROUND_RECHECK || known.still(level, pos))) {
				// aroundChecked moves only when still() actually ran, so a blind reuse does not
				// push the next check back.
				if (tick - known.aroundChecked >= AROUND_RECHECK) {
					known.aroundChecked = tick;
				}
				known.tick = tick;
				return known.shape;
			}
		}
		// Blocks with a block entity are never kept across ticks, since their shape can change
		// while their state stays the same.
		BlockState[] around = state.hasBlockEntity() ? null : new BlockState[26];
		VoxelShape shape = solid(level, pos, state, fixed, around);
		// A new entry is added only while the cache is below SHAPE_LIMIT; an existing position may
		// always be replaced.
		if (known != null || cache.size() < SHAPE_LIMIT) {
			cache.put(at, new Known(state, shape, kept(level, pos, around), tick));
		}
		return shape;
	}

	/** The tick the shape caches were last cleared. */
	private static long shapesCleared = Long.MIN_VALUE;

	/** Clears the shape caches and notes the tick. */
	static void forgetShapes(long tick) {
		SHAPES.clear();
		FIXED.clear();
		SHAPE_BOXES.clear();
		shapesCleared = tick;
	}

	/** Clears the shape caches, for when the world may have changed unseen. */
	public static void forgetShapes() {
		forgetShapes(shapesTick);
	}

	/** The neighbours to keep with an entry, or null when the entry cannot be
	 * kept: a neighbour is unknown or has a block entity, or a far model
	 * reaches into the block. Without models nothing needs to be checked. */
	private static BlockState[] kept(BlockGetter level, BlockPos pos, BlockState[] around) {
		if (around == null) return null;
		// This test must come before the null scan, because solid leaves the array unfilled when
		// no models are in use.
		if (MODEL == ModelSource.NONE) return NOTHING_AROUND;
		for (BlockState neighbour : around) {
			if (neighbour == null || neighbour.hasBlockEntity()) return null;
		}
		return farOwners(level, pos, MODEL).isEmpty() ? around : null;
	}

	/** Kept neighbours when no models are in use: nothing to check. */
	private static final BlockState[] NOTHING_AROUND = new BlockState[0];

	/** The boxes of each cached shape, cleared with the shape caches. */
	private static final SurfaceBoxCache<VoxelShape, AABB> SHAPE_BOXES = new SurfaceBoxCache<>(2048, 65536);

	/** The boxes of a shape, from the box cache when the shape is the one
	 * cached for this block in the current tick. */
	static List<AABB> boxes(BlockGetter level, BlockPos pos, VoxelShape shape) {
		// The box cache is used only when the shape is the very one cached for this position in
		// the current tick, and the block's state is unchanged.
		if (!(level instanceof Level world) || !world.isClientSide
			|| SHAPES_LEVEL.get() != world || shapesTick != world.getGameTime()) {
			return shape.toAabbs();
		}
		Known known = SHAPES.get(pos.asLong());
		if (known != null && known.tick == shapesTick && known.shape == shape
			&& known.state == level.getBlockState(pos)) {
			return SHAPE_BOXES.get(shape, VoxelShape::toAabbs);
		}
		return shape.toAabbs();
	}

	/** A cached shape, valid while the block and its neighbours are unchanged. */
	private static final class Known {

		final BlockState state;
		final VoxelShape shape;

		/** The 26 neighbours in lookup order, empty when nothing needs checking,
		 * or null when the entry may not be kept across ticks. */
		final BlockState[] around;

		/** The last tick the entry was used. */
		long tick;

		/** The last tick the neighbours were checked. */
		long aroundChecked;

		Known(BlockState state, VoxelShape shape, BlockState[] around, long tick) {
			this.state = state;
			this.shape = shape;
			this.around = around;
			this.tick = tick;
			this.aroundChecked = tick;
		}

		boolean still(BlockGetter level, BlockPos pos) {
			if (around.length == 0) {
				return true;
			}
			BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
			int at = 0;
			// The loop order (dx, then dy, then dz, each from -1 to 1, skipping the centre) must
			// match the order solid fills the array in, or every comparison lines up with the
			// wrong neighbour.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dz = -1; dz <= 1; dz++) {
						if (dx != 0 || dy != 0 || dz != 0) {
							if (level.getBlockState(cursor.setWithOffset(pos, dx, dy, dz)) != around[at++]) {
								return false;
							}
						}
					}
				}
			}
			// Same neighbours, but a model further away may reach in by now.
			return BloodSurfaceAccess.farOwners(level, pos, MODEL).isEmpty();
		}
	}

	private static final Long2ObjectOpenHashMap<Known> SHAPES = new Long2ObjectOpenHashMap<>();

	/** Cached shapes with movers in their fixed pose, kept apart from SHAPES. */
	private static final Long2ObjectOpenHashMap<Known> FIXED = new Long2ObjectOpenHashMap<>();

	/** The level the caches belong to, held weakly. */
	private static WeakReference<Level> SHAPES_LEVEL = new WeakReference<>(null);

	/** The tick the caches belong to. */
	private static long shapesTick = Long.MIN_VALUE;

	/** How far from a face a drip point may be and still hang from it. */
	static final double HANG = 0.0825;

	/** How far down a face's normal must point for a drop to hang from it. */
	static final double DOWNWARD = 0.3;

	/** Holds the movers of every model reaching into the block, so their faces
	 * stay put; true if any model reaches in. */
	static boolean hold(Level level, BlockPos pos) {
		ModelSource models = MODEL;
		if (models == ModelSource.NONE) {
			return false;
		}
		boolean reached = false;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					BlockState state = level.getBlockState(cursor.setWithOffset(pos, dx, dy, dz));
					if (!state.hasBlockEntity()) {
						continue;
					}
					ModelParts parts = models.parts(level, cursor, state);
					// The centre block counts whenever it has parts. A neighbour counts only when
					// its parts reach into the centre.
					if (parts == null || (dx != 0 || dy != 0 || dz != 0) && parts.into(-dx, -dy, -dz) == null) {
						continue;
					}
					reached = true;
					if (parts.mover() != null) {
						parts.mover().hold(level.getGameTime());
					}
				}
			}
		}
		for (BlockPos owner : farOwners(level, pos, models)) {
			ModelParts parts = models.parts(level, owner, level.getBlockState(owner));
			if (parts != null
				&& parts.into(pos.getX() - owner.getX(), pos.getY() - owner.getY(), pos.getZ() - owner.getZ()) != null) {
				reached = true;
				if (parts.mover() != null) {
					parts.mover().hold(level.getGameTime());
				}
			}
		}
		return reached;
	}

	/** The positions of models further than one block away that reach into the block. */
	static List<BlockPos> farOwners(BlockGetter level, BlockPos pos, ModelSource models) {
		return models.reachingInto(level, pos);
	}

	/** The motion a conveyor at the position gives, or null. */
	static Vec3 carries(BlockGetter level, BlockPos pos) {
		if (!(level.getBlockEntity(pos) instanceof Conveyor belt)) {
			return null;
		}
		Vec3 motion = belt.bloodmarks$carries();
		// A motion shorter than 1e-6 counts as none.
		return motion == null || motion.lengthSqr() < 1e-12 ? null : motion;
	}

	/** Where a drip at {@code at} hangs from now: moved with the nearest held,
	 * downward-facing mover face, null when that face no longer matches or no
	 * longer faces down, and {@code at} when no face is near. */
	static Vec3 dripFrom(BlockGetter level, Vec3 at, long tick) {
		ModelSource models = MODEL;
		if (models == ModelSource.NONE) {
			return at;
		}
		double nearest = HANG;
		Vec3 from = at;
		for (BlockPos pos : models.drawnInto(level, new AABB(at, at).inflate(HANG))) {
			ModelParts parts = models.parts(level, pos, level.getBlockState(pos));
			if (parts == null || parts.mover() == null) {
				continue;
			}
			ModelParts.Mover mover = parts.mover();
			double[] point = {at.x - pos.getX(), at.y - pos.getY(), at.z - pos.getZ()};
			// A mover is skipped when the point is farther from its block centre than the mover's
			// reach plus HANG.
			if (Math.sqrt((point[0] - 0.5) * (point[0] - 0.5) + (point[1] - 0.5) * (point[1] - 0.5)
				+ (point[2] - 0.5) * (point[2] - 0.5)) > mover.reach() + HANG) {
				continue;
			}
			List<ModelSolid.Face> faces = mover.drawnAt(tick);
			for (int i = 0; i < faces.size(); i++) {
				double[] then = mover.held(i);
				double[] heldFrame = then == null ? null : FaceAnchor.frameOf(then);
				if (heldFrame == null) {
					continue;
				}
				// The point's position on the held face and its height above it.
				double[] measured = FaceAnchor.measure(then, point);
				double s = measured[0];
				double t = measured[1];
				double h = measured[2];
				// Only downward faces, closer than any found so far, with the point over the face.
				if (heldFrame[10] > -DOWNWARD || Math.abs(h) >= nearest || s < -0.01 || s > 1.01 || t < -0.01 || t > 1.01) {
					continue;
				}
				// The nearest face decides. When that face has changed or turned, the result is
				// null even if a farther face would still fit.
				nearest = Math.abs(h);
				// Place the point on the face as drawn now, or drop it when the face changed or turned.
				double[] drawn = faces.get(i).corners();
				double[] now = FaceAnchor.same(then, drawn) ? FaceAnchor.frameOf(drawn) : null;
				if (now == null || now[10] > -DOWNWARD) {
					from = null;
				} else {
					double[] placed = FaceAnchor.placeOn(now, new double[] {s, t, 0}, pos.getX(), pos.getY(), pos.getZ());
					from = new Vec3(placed[0], placed[1], placed[2]);
				}
			}
		}
		return from;
	}

	/** The block's own shape joined with the parts of models reaching into it,
	 * from its neighbours and from farther owners. Fills {@code around} with
	 * the 26 neighbours when given. */
	private static VoxelShape solid(BlockGetter level, BlockPos pos, BlockState state, boolean fixed, BlockState[] around) {
		ModelSource models = MODEL;
		if (models == ModelSource.NONE) {
			return own(level, pos, state, fixed);
		}
		VoxelShape reached = null;
		boolean any = false;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int at = 0;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dy == 0 && dz == 0) {
						continue;
					}
					BlockState neighbour = level.getBlockState(cursor.setWithOffset(pos, dx, dy, dz));
					if (around != null) {
						around[at++] = neighbour;
					}
					if (neighbour.isAir()) {
						continue;
					}
					ModelParts parts = models.parts(level, cursor, neighbour);
					if (parts == null || parts.into(-dx, -dy, -dz) == null) {
						continue;
					}
					// A model counts as reaching in as soon as into is non-null, even if its fixed
					// shape adds nothing.
					any = true;
					VoxelShape reach = fixed ? parts.fixedInto(-dx, -dy, -dz) : parts.into(-dx, -dy, -dz);
					if (reach != null) {
						reached = reached == null ? reach : Shapes.or(reached, reach);
					}
				}
			}
		}
		// Models further away that reach into this block.
		for (BlockPos owner : farOwners(level, pos, models)) {
			ModelParts parts = models.parts(level, owner, level.getBlockState(owner));
			int dx = pos.getX() - owner.getX();
			int dy = pos.getY() - owner.getY();
			int dz = pos.getZ() - owner.getZ();
			if (parts == null || parts.into(dx, dy, dz) == null) {
				continue;
			}
			any = true;
			VoxelShape reach = fixed ? parts.fixedInto(dx, dy, dz) : parts.into(dx, dy, dz);
			if (reach != null) {
				reached = reached == null ? reach : Shapes.or(reached, reach);
			}
		}
		if (!any) {
			return own(level, pos, state, fixed);
		}
		// For a block drawn only by others, the reaching parts replace its own shape, and the
		// result is empty when none of them add a shape.
		if (drawnByNeighbour(level, pos, state, models)) {
			return reached == null ? Shapes.empty() : reached;
		}
		VoxelShape own = own(level, pos, state, fixed);
		return reached == null ? own : Shapes.or(own, reached);
	}

	/** A block rendered as an animated entity or invisible, with no model of
	 * its own: only the parts reaching into it count. */
	static boolean drawnByNeighbour(BlockGetter level, BlockPos pos, BlockState state, ModelSource models) {
		RenderShape shape = state.getRenderShape();
		return (shape == RenderShape.ENTITYBLOCK_ANIMATED || shape == RenderShape.INVISIBLE)
			&& models.parts(level, pos, state) == null;
	}

	/** The block's own shape: from its model where there is one, else its block shape. */
	private static VoxelShape own(BlockGetter level, BlockPos pos, BlockState state, boolean fixed) {
		if (state.isAir()) {
			return Shapes.empty();
		}
		if (passesThrough(level, pos, state)) {
			return Shapes.empty();
		}
		ModelParts model = MODEL.parts(level, pos, state);
		VoxelShape solid = model == null ? null
			: fixed && model.mover() != null ? model.fixedOwn() : model.own();
		// An empty model shape falls back to the block shape, except an empty fixed shape of a
		// mover, which stays empty.
		if (solid == null || solid.isEmpty() && !(fixed && model.mover() != null)) {
			if (state.getRenderShape() == RenderShape.INVISIBLE) {
				return Shapes.empty();
			}
			return state.getShape(level, pos, CollisionContext.empty());
		}
		// Model shapes follow the block's random offset.
		Vec3 offset = state.getOffset(level, pos);
		// The block's offset is non-zero only for blocks placed with a random offset; the model
		// shape moves with it.
		return offset.equals(Vec3.ZERO) ? solid : solid.move(offset.x, offset.y, offset.z);
	}

	/** Blocks tagged to let blood pass through. */
	static boolean passesThrough(BlockGetter level, BlockPos pos, BlockState state) {
		return state.is(BloodTags.PASSES_THROUGH);
	}

	/** The water the segment meets, if dissolving in water is enabled; a miss otherwise. */
	static BlockHitResult clipWater(Level level, Vec3 start, Vec3 end) {
		if (!(boolean) BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER)) {
			return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
		}
		// Starting below the water surface counts as a hit right away.
		BlockPos pos = BlockPos.containing(start);
		FluidState fluid = level.getFluidState(pos);
		// Starting below the water surface counts as a hit at the start itself.
		if (fluid.is(FluidTags.WATER) && start.y < pos.getY() + fluid.getHeight(level, pos)) {
			return new BlockHitResult(start, Direction.UP, pos, true);
		}
		// A segment inside one block can only meet water in that block.
		BlockPos inside = onlyBlock(start, end);
		if (inside != null && !level.getFluidState(inside).is(FluidTags.WATER)) {
			return missAt(start, end);
		}
		// Block shapes are emptied and fluids other than water are given no shape, so only water
		// can be hit.
		BlockHitResult hit = trace(level, new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()) {

			@Override
			public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
				return Shapes.empty();
			}

			@Override
			public VoxelShape getFluidShape(FluidState state, BlockGetter world, BlockPos pos) {
				return state.is(FluidTags.WATER) ? state.getShape(world, pos) : Shapes.empty();
			}
		});
		// A hit on anything but water is a miss.
		return hit.getType() != HitResult.Type.MISS && !level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)
			? missAt(start, end) : hit;
	}

	/** Clips the segment against the block shapes as drawn now; see {@link #fly}
	 * for moving model faces. */
	static BlockHitResult clip(BlockGetter level, Vec3 start, Vec3 end) {
		return trace(level, new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()) {

			@Override
			public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
				return BloodSurfaceAccess.shape(world, pos, state);
			}
		});
	}

	/** Where a drop lands: the hit, and when something was hit, the point and
	 * face it was seen at. */
	public record Landing(BlockHitResult hit, Vec3 seen, Direction seenFace) {

		@Override
		public boolean equals(Object other) {
			// Components may be null, since a miss carries no seen point or face.
			return other instanceof Landing that
				&& (this.hit == that.hit || this.hit != null && this.hit.equals(that.hit))
				&& (this.seen == that.seen || this.seen != null && this.seen.equals(that.seen))
				&& (this.seenFace == that.seenFace || this.seenFace != null && this.seenFace.equals(that.seenFace));
		}

		@Override
		public int hashCode() {
			return ((this.hit == null ? 0 : this.hit.hashCode()) * 31 + (this.seen == null ? 0 : this.seen.hashCode())) * 31 + (this.seenFace == null ? 0 : this.seenFace.hashCode());
		}
	}

	/** Flies a drop along the segment; a miss while a model on the way is still being read. */
	static Landing fly(BlockGetter level, Vec3 start, Vec3 end) {
		return waits(level, start, end) ? new Landing(missAt(start, end), null, null)
			: flyOn(level, start, end);
	}

	/** Whether a model drawn in the segment's box is still being read. */
	static boolean waits(BlockGetter level, Vec3 start, Vec3 end) {
		ModelSource models = MODEL;
		if (models == ModelSource.NONE || !models.anyReading()) {
			return false;
		}
		AABB area = new AABB(start, end);
		for (BlockPos pos : models.drawnInto(level, area)) {
			if (models.reading(level, pos)) {
				return true;
			}
		}
		return false;
	}

	/** Clips against the fixed shapes, then against the drawn faces of movers
	 * before that hit; the first face a drop can be carried onto wins. */
	static Landing flyOn(BlockGetter level, Vec3 start, Vec3 end) {
		// Inside one empty block with no model drawn nearby nothing can be hit.
		BlockPos inside = onlyBlock(start, end);
		// A segment within one block is skipped only when that block's fixed shape is empty and no
		// model is drawn into the segment's box.
		if (inside != null && fixedShape(level, inside, level.getBlockState(inside)).isEmpty()
			&& (MODEL == ModelSource.NONE || MODEL.drawnInto(level, new AABB(start, end)).isEmpty())) {
			return new Landing(missAt(start, end), null, null);
		}
		BlockHitResult fixed = trace(level, new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()) {

			@Override
			public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
				return BloodSurfaceAccess.fixedShape(world, pos, state);
			}
		});
		Vec3 way = end.subtract(start);
		double length = way.length();
		// The fraction of the way up to the fixed hit; faces past it do not count.
		double limit = fixed.getType() != HitResult.Type.MISS && !(length < 1e-9)
			? reached(level, start, fixed.getLocation(), length) / length : 1.0;

		ModelSource models = MODEL;
		if (models != ModelSource.NONE && length > 1e-9) {
			long started = BloodTimings.always();
			try {
				long tick = level instanceof Level world ? world.getGameTime() : 0L;
				ArrayList<Met> met = new ArrayList<>();
				AABB area = new AABB(start, end);
				for (BlockPos pos : models.drawnInto(level, area)) {
					ModelParts parts = models.parts(level, pos, level.getBlockState(pos));
					if (parts == null || parts.mover() == null) {
						continue;
					}

					double sx = start.x - pos.getX();
					double sy = start.y - pos.getY();
					double sz = start.z - pos.getZ();

					// Skip movers whose reach around the block centre the way does not come near.
					if (segmentDistance(sx - 0.5, sy - 0.5, sz - 0.5, way.x, way.y, way.z) > parts.mover().reach() + 0.01) {
						continue;
					}

					List<ModelSolid.Face> faces = parts.mover().drawnAt(tick);
					double minX = Math.min(sx, sx + way.x);
					double minY = Math.min(sy, sy + way.y);
					double minZ = Math.min(sz, sz + way.z);
					double maxX = Math.max(sx, sx + way.x);
					double maxY = Math.max(sy, sy + way.y);
					double maxZ = Math.max(sz, sz + way.z);
					for (int i : FaceGrid.of(faces).near(minX, minY, minZ, maxX, maxY, maxZ)) {
						double[] corners = faces.get(i).corners();
						if (!FaceRay.near(corners, minX, minY, minZ, maxX, maxY, maxZ)) {
							continue;
						}
						double t = FaceRay.meet(corners, sx, sy, sz, way.x, way.y, way.z);
						if (!Double.isNaN(t) && t < limit) {
							met.add(new Met(t, pos.immutable(), parts.mover(), i, corners));
						}
					}
				}
				// Faces are tried nearest first, and the first one carry accepts wins; a face that
				// cannot be carried onto lets a farther one be tried.
				met.sort(Comparator.comparingDouble(Met::t));
				// The nearest face the drop can be carried onto.
				for (Met m : met) {
					Landing landing = carry(level, start, way, m);
					if (landing != null) {
						return landing;
					}
				}
			} finally {
				BloodTimings.stop(BloodTimings.Work.FLY, started);
			}
		}

		return fixed.getType() == HitResult.Type.MISS
			? new Landing(fixed, null, null)
			: new Landing(fixed, fixed.getLocation(), fixed.getDirection());
	}

	/** The distance from start to a hit, measured in the world when the hit lies on a ship. */
	private static double reached(BlockGetter level, Vec3 start, Vec3 at, double length) {
		// A hit far out while the start is not is taken to lie in ship space. It is measured after
		// mapping it into the world. Without a ship placing there, it counts as the full length,
		// so the limit becomes 1.
		if (!Ships.far(at.x, at.z) || Ships.far(start.x, start.z)) {
			return at.distanceTo(start);
		}
		ShipPlacing ship = level instanceof Level world ? Ships.placing(world, at.x, at.y, at.z) : null;
		if (ship == null) {
			return length;
		}
		double[] out = new double[3];
		ship.toWorld(at.x, at.y, at.z, out, 0);
		return Math.sqrt((out[0] - start.x) * (out[0] - start.x) + (out[1] - start.y) * (out[1] - start.y) + (out[2] - start.z) * (out[2] - start.z));
	}

	/** The distance from the origin to the segment from (sx, sy, sz) along (dx, dy, dz). */
	static double segmentDistance(double sx, double sy, double sz, double dx, double dy, double dz) {
		double length = dx * dx + dy * dy + dz * dz;
		// The origin is projected onto the line and t is clamped to the segment; a zero-length way
		// measures from the start. For example, s=(-1,0.5,0) and d=(2,0,0) give t=0.5, point
		// (0,0.5,0) and distance 0.5.
		double t = length < 1e-12 ? 0 : Math.clamp(-(sx * dx + sy * dy + sz * dz) / length, 0, 1);
		double x = sx + dx * t;
		double y = sy + dy * t;
		double z = sz + dz * t;
		return Math.sqrt(x * x + y * y + z * z);
	}

	private record Met(double t, BlockPos pos, ModelParts.Mover mover, int face, double[] corners) {

		@Override
		public boolean equals(Object other) {
			return other instanceof Met that
				&& Double.doubleToLongBits(this.t) == Double.doubleToLongBits(that.t)
				&& (this.pos == that.pos || this.pos != null && this.pos.equals(that.pos))
				&& (this.mover == that.mover || this.mover != null && this.mover.equals(that.mover))
				&& this.face == that.face
				&& (this.corners == that.corners || this.corners != null && this.corners.equals(that.corners));
		}

		@Override
		public int hashCode() {
			return ((((int) (Double.doubleToLongBits(this.t) ^ Double.doubleToLongBits(this.t) >>> 32) * 31 + (this.pos == null ? 0 : this.pos.hashCode())) * 31 + (this.mover == null ? 0 : this.mover.hashCode())) * 31 + this.face) * 31 + (this.corners == null ? 0 : this.corners.hashCode());
		}
	}

	/** Maps a hit on a drawn face onto the same face as held, and clips there
	 * to find the block it settles on; null when the face is not held, does
	 * not match, or nothing is found. */
	private static Landing carry(BlockGetter level, Vec3 start, Vec3 way, Met met) {
		double[] held = met.mover().held(met.face());
		// A face whose drawn corners no longer match its held corners cannot be carried onto.
		if (held == null || !FaceAnchor.same(held, met.corners())) {
			return null;
		}
		double[] now = FaceAnchor.frameOf(met.corners());
		double[] then = FaceAnchor.frameOf(held);
		if (now == null || then == null) {
			return null;
		}
		BlockPos pos = met.pos();
		Vec3 at = start.add(way.scale(met.t()));
		double[] measured = FaceAnchor.measure(met.corners(),
			new double[] {at.x - pos.getX(), at.y - pos.getY(), at.z - pos.getZ()});
		if (measured == null) {
			return null;
		}
		double[] placed = FaceAnchor.placeOn(then, measured, pos.getX(), pos.getY(), pos.getZ());
		// The side of the face the way came from.
		double side = way.x * now[9] + way.y * now[10] + way.z * now[11] > 0 ? -1 : 1;
		double nx = then[9] * side;
		double ny = then[10] * side;
		double nz = then[11] * side;
		// Clip across the held face's plane to find what it rests on.
		double reach = 0.1875;
		Vec3 held3 = new Vec3(placed[0], placed[1], placed[2]);
		BlockHitResult settled = clip(level,
			held3.add(nx * reach, ny * reach, nz * reach),
			held3.subtract(nx * reach, ny * reach, nz * reach));
		if (settled.getType() == HitResult.Type.MISS) {
			return null;
		}
		// The seen point is moved back 0.001 blocks along the way, so it lies on the side the drop
		// came from.
		Vec3 seen = at.subtract(way.scale(0.001 / way.length()));
		return new Landing(settled, seen, Direction.getNearest(now[9] * side, now[10] * side, now[11] * side));
	}

}
