/*
 * Links to the Sable ship mod entirely through method handles that the static initializers resolve
 * by class name, so a missing class only leaves handles null and the PRESENT and DRAWN flags
 * false. The public methods check those flags or handles first and then return an empty list,
 * false or null instead of failing. They report ships near a point with their plot bounds and up
 * direction, test whether ship blocks lie above a block, carry world boxes into ship frames, build
 * render placings for client ships far out, and read assembly transforms. The later static blocks
 * read PRESENT, so they must stay after the first one. Callers must call newFrame once per frame
 * to empty the placing cache.
 */
package dev.pridaria.flow.compat;

import dev.pridaria.flow.geometry.DriedCarry;
import dev.pridaria.flow.geometry.ShipPlacing;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Optional bridge to Sable's ships (sub-levels), reached only through method
 * handles so nothing here requires Sable to be installed.
 */
public final class Ships {

    // Resolved once, on class load.
    private static final Object HELPER;               // Sable.HELPER
    /**
     * These two handles come from the nested client-only lookup and stay null on their own when it
     * fails, so PRESENT can be true while DRAWN is false.
     */
    private static final MethodHandle CONTAINING;     // ActiveSableCompanion.getContainingClient
    private static final MethodHandle RENDER_POSE;    // ClientSubLevel.renderPose
    private static final MethodHandle TRANSFORM;      // Pose3dc.transformPosition
    private static final MethodHandle INTERSECTING;   // ActiveSableCompanion.getAllIntersecting
    private static final MethodHandle LOGICAL_POSE;   // SubLevel.logicalPose
    private static final MethodHandle INVERSE;        // Pose3dc.transformPositionInverse
    private static final MethodHandle BOX;            // new BoundingBox3d(doubles)

    /** Whether Sable is loaded and its helper could be reached. */
    public static final boolean PRESENT;
    /** Whether client-side ships and their render poses can be looked up. */
    public static final boolean DRAWN;

    static {
        // Each local starts null, so any lookup that throws leaves the matching handle null.
        Object helper = null;
        MethodHandle containing = null, renderPose = null, transform = null,
                intersecting = null, logical = null, inverse = null, bigBox = null;
        try {
            ClassLoader loader = Ships.class.getClassLoader();
            MethodHandles.Lookup look = MethodHandles.publicLookup();
            // Loading with initialize set to false avoids running Sable's static initializers
            // here, and a missing class throws straight to the outer catch.
            Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable", false, loader);
            Class<?> companion = Class.forName("dev.ryanhcode.sable.ActiveSableCompanion", false, loader);
            Class<?> pose3d = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc", false, loader);
            Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel", false, loader);
            Class<?> box3d = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc", false, loader);
            transform = look.findVirtual(pose3d, "transformPosition",
                    MethodType.methodType(Vector3d.class, Vector3d.class));
            intersecting = look.findVirtual(companion, "getAllIntersecting",
                    MethodType.methodType(Iterable.class, Level.class, box3d));
            logical = look.findVirtual(subLevel, "logicalPose", MethodType.methodType(pose3d));
            inverse = look.findVirtual(pose3d, "transformPositionInverse",
                    MethodType.methodType(Vector3d.class, Vector3d.class));
            bigBox = look.findConstructor(
                    Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d", false, loader),
                    MethodType.methodType(void.class, double.class, double.class, double.class,
                            double.class, double.class, double.class));
            // The helper is read after every required handle above, so a non-null helper, and so
            // PRESENT, means all of them resolved.
            helper = look.findStaticGetter(sable, "HELPER", companion).invoke();
            // Client-only part; missing on a dedicated server.
            try {
                // The nested try keeps a client-only failure from clearing the helper.
                Class<?> client = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel", false, loader);
                containing = look.findVirtual(companion, "getContainingClient",
                        MethodType.methodType(client, int.class, int.class));
                renderPose = look.findVirtual(client, "renderPose", MethodType.methodType(pose3d));
            } catch (Throwable serverOnly) {
                containing = null;
                renderPose = null;
            }
        } catch (Throwable absent) {
            helper = null;
        }
        HELPER = helper;
        CONTAINING = containing;
        RENDER_POSE = renderPose;
        TRANSFORM = transform;
        INTERSECTING = intersecting;
        LOGICAL_POSE = logical;
        INVERSE = inverse;
        BOX = bigBox;
        PRESENT = helper != null;
        // DRAWN needs the helper and both client handles.
        DRAWN = PRESENT && containing != null && renderPose != null;
    }

    /**
     * A ship's plot bounds in chunks, the level's build height range, the
     * vertical component of the ship's up direction, and the world position of
     * the plot centre.
     */
    public record Rained(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ,
            int minY, int maxY, double up, double x, double y, double z) {
        /** Whether the chunk lies within the plot bounds. */
        public boolean holds(int chunkX, int chunkZ) {
            // Both bounds are inclusive, so with minChunkX 0 and maxChunkX 3, chunk 3 holds and
            // chunk 4 does not.
            return chunkX >= minChunkX && chunkX <= maxChunkX
                && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /**
     * The ships intersecting a cube of the given radius around a point, each as
     * its plot bounds and pose.
     */
    public static List<Rained> near(Level level, double x, double y, double z, double radius) {
        // PLOT is non-null only when Sable is present and all four plot accessors resolved.
        if (PLOT == null) return List.of();
        var out = new ArrayList<Rained>(2);
        try {
            // The query box is a cube with sides of 2 × radius, so radius 4 at (10, 64, 10) spans
            // 6 to 14, 60 to 68 and 6 to 14.
            for (Object ship : (Iterable<?>) INTERSECTING.invoke(HELPER, level, BOX.invoke(
                    x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
                var plot = PLOT.invoke(ship);
                if (plot == null) continue;
                var min = (ChunkPos) CHUNK_MIN.invoke(plot);
                var max = (ChunkPos) CHUNK_MAX.invoke(plot);
                var pose = LOGICAL_POSE.invoke(ship);
                var centre = (BlockPos) CENTRE.invoke(plot);
                // Adding 0.5 moves from the block corner to the block centre before the pose is
                // applied.
                double cx = centre.getX() + 0.5, cy = centre.getY() + 0.5, cz = centre.getZ() + 0.5;
                var top = (Vector3d) TRANSFORM.invoke(pose, new Vector3d(cx, cy, cz));
                var lean = (Vector3d) TRANSFORM.invoke(pose, new Vector3d(cx, cy + 1.0, cz));
                // The pose's translation cancels in the difference, so up is the world y of the
                // ship's unit up axis: 1 when upright, 0 on its side and negative when upside
                // down.
                double up = lean.sub(top, new Vector3d()).normalize().y;
                // Dimension build limits.
                out.add(new Rained(min.x, min.z, max.x, max.z,
                        level.getMinBuildHeight(), level.getMaxBuildHeight() - 1, up,
                        top.x, top.y, top.z));
            }
            // A failure part way through still returns the ships gathered before it.
            return out;
        } catch (Throwable theirs) {
            return out;
        }
    }

    /** Whether a ship's solid blocks or fluid lie above the position, or Sable's sky check says so. */
    public static boolean covered(Level level, BlockPos at) {
        if (!PRESENT) return false;
        // The probe runs along the centre of the block column, starting at the block's floor.
        double x = at.getX() + 0.5, z = at.getZ() + 0.5, bottom = at.getY();
        try {
            // Only ships touching the one-block column from this block up to the build limit are
            // tested.
            Iterable<?> met = (Iterable<?>) INTERSECTING.invoke(HELPER, level, BOX.invoke(
                    (double) at.getX(), bottom, (double) at.getZ(),
                    at.getX() + 1.0, (double) level.getMaxBuildHeight(), at.getZ() + 1.0));
            BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
            for (Object ship : met) {
                var pose = LOGICAL_POSE.invoke(ship);
                // Probe at most 96 blocks up, in half-block steps, inside the ship's frame.
                double top = Math.min(level.getMaxBuildHeight(), bottom + 96.0);
                for (double gy = bottom + 0.5; gy < top; gy += 0.5) {
                    // The inverse pose carries the world point into the ship's plot, where the
                    // ship's blocks are stored in the level, so getBlockState reads the ship's own
                    // block.
                    var at2 = (Vector3d) INVERSE.invoke(pose, new Vector3d(x, gy, z));
                    BlockState state = level.getBlockState(cell.set(
                            Mth.floor(at2.x), Mth.floor(at2.y), Mth.floor(at2.z)));
                    // The first solid or fluid cell in any ship ends the search.
                    if (state.blocksMotion() || !state.getFluidState().isEmpty()) return true;
                }
            }
            // Sable's sky check runs only when no probe hit, and a missing handle counts as not
            // covered.
            return SKY != null && (boolean) SKY.invoke(level, at);
        } catch (Throwable theirs) {
            return false;
        }
    }

    /**
     * The world box carried into the frame of each ship it touches: six values
     * per ship (min x y z, max x y z), fitted around the eight transformed
     * corners. Null when no ship touches it.
     */
    public static double[] inShips(Level level, double[] box) {
        // Without Sable there are no ships, so null is returned just as when no ship touches the
        // box.
        if (!PRESENT) return null;
        try {
            Iterable<?> met = (Iterable<?>) INTERSECTING.invoke(HELPER, level, BOX.invoke(
                    box[0], box[1], box[2], box[3], box[4], box[5]));
            double[] out = null;
            int n = 0;
            for (Object ship : met) {
                var pose = LOGICAL_POSE.invoke(ship);
                // Starting from the extremes lets the first corner set both min and max.
                double[] in = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                        -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                // Bits 0, 1 and 2 of corner choose the max x, y and z, so corner 5 is (max x, min
                // y, max z).
                for (int corner = 0; corner != 8; ++corner) {
                    var at = (Vector3d) INVERSE.invoke(pose, new Vector3d(
                            (corner & 1) == 0 ? box[0] : box[3],
                            (corner & 2) == 0 ? box[1] : box[4],
                            (corner & 4) == 0 ? box[2] : box[5]));
                    in[0] = Math.min(in[0], at.x); in[1] = Math.min(in[1], at.y);
                    in[2] = Math.min(in[2], at.z); in[3] = Math.max(in[3], at.x);
                    in[4] = Math.max(in[4], at.y); in[5] = Math.max(in[5], at.z);
                }
                // The array grows by six for each ship, in the order the query returns ships, and
                // stays null when none match.
                out = out == null ? new double[6] : Arrays.copyOf(out, out.length + 6);
                System.arraycopy(in, 0, out, n, 6);
                n += 6;
            }
            return out;
        } catch (Throwable theirs) {
            // A failure returns null, dropping any frames already computed.
            return null;
        }
    }

    // Sable plot accessors.
    private static final MethodHandle PLOT;
    private static final MethodHandle CHUNK_MIN;
    private static final MethodHandle CHUNK_MAX;
    private static final MethodHandle CENTRE;

    // Sable's own check for ships blocking the sky.
    private static final MethodHandle SKY;
    static {
        MethodHandle sky = null;
        // This reads PRESENT, so this block must stay after the one that sets it.
        if (PRESENT) {
            try {
                Class<?> helper = Class.forName(
                        "dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky.SubLevelsBlockSkyMixinHelper",
                        false, Ships.class.getClassLoader());
                sky = MethodHandles.publicLookup().findStatic(helper, "checkSkyWithSublevels",
                        MethodType.methodType(boolean.class, Level.class, BlockPos.class));
            } catch (Throwable theirs) {
                sky = null;
            }
        }
        SKY = sky;
    }
    static {
        MethodHandle plot = null, min = null, max = null, centre = null;
        // plot is set first and cleared on any later failure, so a non-null PLOT means all three
        // accessors also resolved.
        if (PRESENT) try {
            ClassLoader loader = Ships.class.getClassLoader();
            MethodHandles.Lookup look = MethodHandles.publicLookup();
            Class<?> levelPlot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot", false, loader);
            plot = look.findVirtual(
                    Class.forName("dev.ryanhcode.sable.sublevel.SubLevel", false, loader),
                    "getPlot", MethodType.methodType(levelPlot));
            min = look.findVirtual(levelPlot, "getChunkMin", MethodType.methodType(ChunkPos.class));
            max = look.findVirtual(levelPlot, "getChunkMax", MethodType.methodType(ChunkPos.class));
            centre = look.findVirtual(levelPlot, "getCenterBlock", MethodType.methodType(BlockPos.class));
        } catch (Throwable theirs) {
            plot = null;
        }
        PLOT = plot;
        CHUNK_MIN = min;
        CHUNK_MAX = max;
        CENTRE = centre;
    }

    private static final double FAR = 10_000_000.0;

    /**
     * True only with Sable present and x or z beyond ten million in magnitude; x = 10,000,001
     * counts, 10,000,000 does not.
     */
    public static boolean far(double x, double z) {
        return PRESENT && (Math.abs(x) > FAR || Math.abs(z) > FAR);
    }

    // Placings cached per ship for the current frame.
    private static final Map<Object, ShipPlacing> PLACED = new IdentityHashMap<>();

    /**
     * The cache is keyed by object identity, and clearing it makes the next placing call read each
     * ship's render pose again.
     */
    public static void newFrame() {
        if (!PLACED.isEmpty()) PLACED.clear();
    }

    /**
     * The rendered frame of the client ship containing the position, if it lies
     * far enough out; null otherwise or when the lookup fails.
     */
    public static ShipPlacing placing(Level level, double x, double y, double z) {
        // The check order keeps servers, nearby positions and absent client support away from the
        // lookups.
        if (!DRAWN || !far(x, z) || !level.isClientSide()) return null;
        try {
            // Flooring before the shift keeps negatives right: x = -0.5 floors to -1, which lies
            // in chunk -1.
            Object ship = CONTAINING.invoke(HELPER, Mth.floor(x) >> 4, Mth.floor(z) >> 4);
            if (ship == null) return null;
            // A cached placing is reused for every later position in the same ship that frame, so
            // the block corner it stores is the one from the first call.
            ShipPlacing known = PLACED.get(ship);
            if (known != null) return known;
            var pose = RENDER_POSE.invoke(ship);
            // The block corner and its three unit axes, carried through the render pose.
            double ox = Mth.floor(x), oy = Mth.floor(y), oz = Mth.floor(z);
            ShipPlacing placing = ShipPlacing.of(ox, oy, oz,
                    point(pose, ox, oy, oz),
                    point(pose, ox + 1, oy, oz),
                    point(pose, ox, oy + 1, oz),
                    point(pose, ox, oy, oz + 1));
            PLACED.put(ship, placing);
            return placing;
        } catch (Throwable theirs) {
            return null;
        }
    }

    /**
     * Carries one point through the pose and unpacks it into an x, y, z array.
     */
    private static double[] point(Object pose, double x, double y, double z) throws Throwable {
        var at = (Vector3d) TRANSFORM.invoke(pose, new Vector3d(x, y, z));
        return new double[] { at.x, at.y, at.z };
    }

    private Ships() {
    }

    // Sable assembly transform accessors; left null when unavailable.
    private static final MethodHandle MOVE_POINT;
    private static final MethodHandle MOVE_LEVEL;
    static {
        MethodHandle point = null, level = null;
        try {
            // These handles are looked up without checking PRESENT, so moved depends only on this
            // class resolving.
            Class<?> move = Class.forName("dev.ryanhcode.sable.api.SubLevelAssemblyHelper$AssemblyTransform",
                    false, Ships.class.getClassLoader());
            MethodHandles.Lookup look = MethodHandles.publicLookup();
            point = look.findVirtual(move, "apply", MethodType.methodType(Vec3.class, Vec3.class));
            level = look.findVirtual(move, "getLevel", MethodType.methodType(ServerLevel.class));
        } catch (Throwable absent) {
        }
        MOVE_POINT = point;
        MOVE_LEVEL = level;
    }

    /** The target level and the movement applied to a group of blocks. */
    public record Moved(ServerLevel to, DriedCarry.Move move) {
    }

    /**
     * The movement an assembly transform applies to the given blocks, sampled at
     * the first of them; null if there is none or the transform can't be read.
     */
    public static Moved moved(Object transform, Iterable<BlockPos> blocks) {
        // MOVE_POINT and MOVE_LEVEL are set together, so checking one covers both.
        if (MOVE_POINT == null || transform == null) return null;
        Iterator<BlockPos> any = blocks.iterator();
        if (!any.hasNext()) return null;
        try {
            // The movement is sampled only at the first block's centre; the other blocks are not
            // read.
            Vec3 last = any.next().getCenter();
            double ox = last.x, oy = last.y, oz = last.z;
            // The origin and its three one-block steps, each passed through the transform, give
            // the move its origin image and axis images.
            DriedCarry.Move move = DriedCarry.Move.of(
                    new double[] { ox, oy, oz },
                    moved(transform, last, 0, 0, 0),
                    moved(transform, last, 1, 0, 0),
                    moved(transform, last, 0, 1, 0),
                    moved(transform, last, 0, 0, 1));
            ServerLevel to = (ServerLevel) MOVE_LEVEL.invoke(transform);
            // Either a null move or a null target level gives no result.
            return move == null || to == null ? null : new Moved(to, move);
        } catch (Throwable theirs) {
            return null;
        }
    }

    /**
     * Applies the transform to the point offset by (dx, dy, dz) and returns the result as x, y, z.
     */
    private static double[] moved(Object transform, Vec3 from, double dx, double dy, double dz) throws Throwable {
        Vec3 to = (Vec3) MOVE_POINT.invoke(transform, from.add(dx, dy, dz));
        return new double[] { to.x, to.y, to.z };
    }
}
