package dev.pridaria.flow.event;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.DriedCarry;
import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedRinse;
import dev.pridaria.flow.geometry.DriedTiles;
import dev.pridaria.flow.geometry.DropPixels;
import dev.pridaria.flow.geometry.SprayReach;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.util.SurfaceWeather;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of dried blood: remembers thrown drops, lays the marks clients
 * report for them into chunks, sends and saves those marks, and washes them
 * away in water and rain.
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class DriedGround {

    /** Where the marks live inside a chunk's saved data. */
    static final String KEY = "bloodmarks:dried";

    private DriedGround() {
    }

    /** A thrown drop, kept so that what players report about it can be checked. */
    private static final class Thrown {
        final int id;
        final int rgb;
        final ResourceKey<Level> level;
        final long expires;
        /** Bounding box of the flight path, grown by a margin. */
        final double minX, minY, minZ, maxX, maxY, maxZ;
        /** Boxes of ships it may land on, six values each. {@code null} when there are none. */
        final double[] onShips;

        /** The throw itself, kept whole so the flight can be replayed. */
        final double startX, startY, startZ, motionX, motionY, motionZ, drag;
        /** Where the replayed flight first hit a block, once found. */
        BlockPos landed;
        boolean landedKnown;
        /** Pixels reports may still lay for the drop itself, and for its streams. */
        int budget;
        int streamBudget = STREAM_BUDGET;
        /** The player whose reports are accepted for it. */
        UUID reporter;
        /** Pixels prints from it may still lay, and who reported them last and when. */
        int printBudget = PRINT_BUDGET;
        UUID printReporter;
        long printReportedAt;

        Thrown(int id, int rgb, ResourceKey<Level> level, long expires, double[] b,
               int budget, double[] onShips, Vec3 start, Vec3 motion, double drag) {
            this.id = id;
            this.rgb = rgb;
            this.level = level;
            this.expires = expires;
            this.budget = budget;
            this.minX = b[0]; this.minY = b[1]; this.minZ = b[2];
            this.maxX = b[3]; this.maxY = b[4]; this.maxZ = b[5];
            this.onShips = onShips;
            this.startX = start.x; this.startY = start.y; this.startZ = start.z;
            this.motionX = motion.x; this.motionY = motion.y; this.motionZ = motion.z;
            this.drag = drag;
        }

        /** Whether a point lies in the flight box or on a ship it may land on. */
        boolean reaches(double x, double y, double z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ
                || onShip(x, y, z, 0);
        }

        private boolean onShip(double x, double y, double z, double grow) {
            if (onShips == null) return false;
            // A trailing group of fewer than six values is ignored.
            for (int i = 0; i + 5 < onShips.length; i += 6) {
                if (x >= onShips[i] - grow && x <= onShips[i + 3] + grow
                    && y >= onShips[i + 1] - grow && y <= onShips[i + 4] + grow
                    && z >= onShips[i + 2] - grow && z <= onShips[i + 5] + grow) return true;
            }
            return false;
        }

        /** Like {@link #reaches}, but reaching far below, for streams running down from where it hit. */
        boolean reachesBelow(double x, double y, double z) {
            // One block sideways, 48 below and nothing above; ship boxes are grown by 48 on every
            // side.
            return x >= minX - 1 && x <= maxX + 1 && y >= minY - 48 && y <= maxY
                && z >= minZ - 1 && z <= maxZ + 1 || onShip(x, y, z, 48);
        }

        /** Like {@link #reaches}, grown for marks carried away from it. */
        boolean carried(double x, double y, double z) {
            // 24, 8 and 4 are the values of CARRY, CARRY_DOWN and CARRY_UP, written out here.
            return x >= minX - 24 && x <= maxX + 24 && y >= minY - 8 && y <= maxY + 4 && z >= minZ - 24 && z <= maxZ + 24
                || onShip(x, y, z, 24);
        }

        /** Whether that place is this drop's, grown by {@code margin}. */
        boolean near(double x, double y, double z, double margin) {
            return x >= minX - margin && x <= maxX + margin
                && y >= minY - margin && y <= maxY + margin
                && z >= minZ - margin && z <= maxZ + margin
                || onShip(x, y, z, margin);
        }
    }

    private static final Int2ObjectOpenHashMap<Thrown> THROWN = new Int2ObjectOpenHashMap<>();
    /** The same drops, oldest first. */
    private static final ArrayDeque<Thrown> ORDER = new ArrayDeque<>();
    static final int MOST_THROWN = 65536;
    static final double REACH = 3.0;
    static final double PART_REACH = 4.0;
    static final double STREAM_FALL = 48.0;
    static final int STREAM_BUDGET = 1024;
    static final double CARRY = 24.0;
    static final double CARRY_DOWN = 8.0;
    static final double CARRY_UP = 4.0;
    static final int PRINT_BUDGET = 2048;
    static final long REPORTER_QUIET = 600L;
    static final long PRINT_GRACE = 1200L;
    static final double RINSE_RANGE = 128.0;
    private static int next;

    public static boolean enabled() {
        return BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED);
    }

    /**
     * Remembers a drop the server throws, so that reports about it can be checked.
     * Returns its id, or {@code 0} when drying is off.
     */
    public static int thrown(ServerLevel level, Vec3 start, Vec3 velocity, int rgb, float size, float spread) {
        if (!enabled() || !BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES)) return 0;
        int id;
        // Zero is skipped because it is the "drying off" answer. Ids still in use are skipped in
        // case the counter has wrapped round.
        do {
            id = mix(++next);
        } while (id == 0 || THROWN.containsKey(id));
        long now = level.getGameTime();
        int lifeMin = BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS);
        int lifeMax = BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS);
        // Seconds to ticks at 20 ticks per second; the longer of the two settings is used.
        // Example: 30 seconds gives 600 ticks, and expiry is then now + 1200 + 600 + 1200 = now +
        // 3000.
        long life = Math.max(lifeMin, lifeMax) * 20L;
        int pixels = DropPixels.count(size);
        double grow = Math.max(1.0F, spread);
        // Example: 10 pixels with spread 2 gives 10 × 2 × 2 × 3 + 64 = 184. A spread below 1
        // counts as 1, and the budget never exceeds 4096.
        int budget = (int) Math.min(4096.0, pixels * grow * grow * 3.0 + 64.0);
        double drag = SprayReach.drag(size);
        double[] box = flight(start, velocity, drag);
        Thrown thrown = new Thrown(id, rgb & 0xFFFFFF, level.dimension(), now + 2L * life + REPORTER_QUIET + PRINT_GRACE,
            box, budget, Ships.inShips(level, box), start, velocity, drag);
        THROWN.put(id, thrown);
        ORDER.addLast(thrown);
        // THROWN and ORDER hold the same drops, so the oldest are forgotten from both once there
        // are more than 65536.
        while (ORDER.size() > MOST_THROWN) {
            THROWN.remove(ORDER.removeFirst().id);
        }
        return id;
    }

    /** Scrambles a counter into an id that is hard to guess. */
    static int mix(int count) {
        // Both multipliers are odd, and each xor-shift can be undone, so the mapping is one-to-one
        // over all ints. Distinct counters never share an id until the counter wraps, and only a
        // counter of 0 gives 0.
        int h = count * 0x9E3779B9;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h;
    }

    static double[] flight(Vec3 start, Vec3 velocity) {
        return flight(start, velocity, 0.97901011);
    }

    /** The box a drop's flight passes through, grown by a margin: min x, y, z, then max x, y, z. */
    static double[] flight(Vec3 start, Vec3 velocity, double drag) {
        double x = start.x;
        double y = start.y;
        double z = start.z;
        double vx = velocity.x;
        double vy = velocity.y;
        double vz = velocity.z;
        double[] box = {x, y, z, x, y, z};
        // At most 200 steps, stopping once the drop is 64 blocks below its start; landing replays
        // the flight under the same limits.
        for (int step = 0; step < 200 && y > start.y - 64.0; step++) {
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vz *= drag;
            vy -= 0.04410000145435333;
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.min(box[2], z);
            box[3] = Math.max(box[3], x);
            box[4] = Math.max(box[4], y);
            box[5] = Math.max(box[5], z);
        }
        // Margin of 3 blocks on every side and on top, 5 below.
        box[0] -= 3.0;
        box[1] -= 5.0;
        box[2] -= 3.0;
        box[3] += 3.0;
        box[4] += 3.0;
        box[5] += 3.0;
        return box;
    }

    /** Tiles, parts and drop ids changed in one chunk during this tick, sent at its end. */
    private static final class Change {
        final ServerLevel level;
        final LevelChunk chunk;
        final Set<DriedBlood.Tile> tiles = new HashSet<>();
        final Set<DriedBlood.Part> parts = new HashSet<>();
        final IntArrayList retired = new IntArrayList();
        /** Drops cleared away in this chunk. */
        final IntArrayList cleared = new IntArrayList();

        Change(ServerLevel level, LevelChunk chunk) {
            this.level = level;
            this.chunk = chunk;
        }
    }

    /** Whether a point is one a report may mark. */
    interface Lies {
        boolean at(double x, double y, double z);
    }

    private static final Map<LevelChunk, Change> CHANGES = new IdentityHashMap<>();
    static final int MOST_PIXELS_PER_SECOND = 40_000;

    private static Change change(ServerLevel level, LevelChunk chunk) {
        return CHANGES.computeIfAbsent(chunk, c -> new Change(level, c));
    }

    /** Per player: the tick the current second began, and the pixels reported since. */
    private static final Map<UUID, long[]> TOLD = new HashMap<>();

    /** How far a stepping body may be from the reporting player. */
    static final double STEP_SEEN = 64.0;
    /** How far from the drop a stepping body may stand. */
    static final double STEP_REACH = 2.0;
    /** Ticks before the same foot of a body prints again. */
    static final long STEP_GAP = 8;
    /** What one step counts against a player's pixel allowance. */
    static final int STEP_COST = 16;

    /**
     * Lays what a player's client reported: steps (kind 3), wet treads (kind 2),
     * prints (kind 1), and otherwise drops or their streams.
     */
    public static void reported(ServerPlayer player, DriedPackets.Reports reports) {
        if (player == null || !enabled()) return;
        boolean on = BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES);
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        long[] said = TOLD.computeIfAbsent(player.getUUID(), u -> new long[]{now, 0});
        // This is a fixed window, not a sliding one: the count starts again once 20 ticks have
        // passed since the window began. The allowance is shared by every kind of report.
        if (now - said[0] >= 20) {
            said[0] = now;
            said[1] = 0;
        }
        SurfaceFrame[] frames = SurfaceFrame.values();
        for (DriedPackets.Report s : reports.reports()) {
            if (s.kind() == 3) {
                // A step costs a flat 16 against the allowance whatever it lays. The cost is taken
                // before stepped checks anything, so a step it turns down still spends it.
                if (said[1] + STEP_COST > MOST_PIXELS_PER_SECOND) continue;
                said[1] += STEP_COST;
                stepped(level, player, s, now);
                continue;
            }
            // Steps still go through when drying is off; every other kind needs it.
            if (!on) continue;
            if (s.kind() == 2) {
                int n = s.pixels();
                if (n == 0 || said[1] + n > MOST_PIXELS_PER_SECOND) continue;
                if (s.planes().isEmpty()) continue;
                DriedPackets.Plane first = s.planes().get(0);
                // Only the first pixel of the first plane locates the tread. The plane coordinate
                // is in millionths of a block, and pixel centres sit at (index + 0.5) / 16, so
                // index 7 gives 0.46875.
                if (first.frame() < 0 || first.frame() >= frames.length || first.x().length == 0) continue;
                SurfaceFrame face = frames[first.frame()];
                double coordinate = first.coordinate() / 1_000_000.0;
                double right = (first.x()[0] + 0.5) / 16.0;
                double up = (first.z()[0] + 0.5) / 16.0;
                FootGround.Tread tread = FootGround.told(level, s.entity(), player.getUUID(), n, now,
                    SurfaceRaster.componentFromAxes(face, coordinate, right, up, 0),
                    SurfaceRaster.componentFromAxes(face, coordinate, right, up, 1),
                    SurfaceRaster.componentFromAxes(face, coordinate, right, up, 2));
                if (tread == null) continue;
                // The allowance is spent only once FootGround accepts the tread.
                said[1] += n;
                // No part test is given, so part faces in a tread report are ignored.
                lay(level, tread.dried(), tread::carried, null, tread.x(), tread.z(), s, frames);
                continue;
            }
            if (s.kind() == 1) {
                if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_FOOTPRINTS)) continue;
                Thrown drop = THROWN.get(s.parent());
                if (drop == null || !drop.level.equals(level.dimension()) || now > drop.expires) continue;
                // Another player may take over the prints once the last reporter has been quiet long enough.
                if (drop.printReporter != null && !drop.printReporter.equals(player.getUUID())
                    && now - drop.printReportedAt < REPORTER_QUIET) continue;
                int n = s.pixels();
                // A report larger than what is left is dropped, not trimmed. Example: with 100
                // left, a report of 150 is skipped and the budget stays at 100.
                if (n == 0 || n > drop.printBudget || said[1] + n > MOST_PIXELS_PER_SECOND) continue;
                drop.printBudget -= n;
                said[1] += n;
                drop.printReporter = player.getUUID();
                drop.printReportedAt = now;
                lay(level, DriedBlood.dried(drop.rgb), drop::carried, null, (drop.minX + drop.maxX) / 2,
                    (drop.minZ + drop.maxZ) / 2, s, frames);
                continue;
            }
            // A stream's report names the drop it came from as its parent.
            boolean stream = s.parent() != 0;
            Thrown drop = THROWN.get(stream ? s.parent() : s.id());
            if (drop == null || !drop.level.equals(level.dimension()) || now > drop.expires) continue;

            // Only the first player to report a drop may keep reporting it.
            if (drop.reporter != null && !drop.reporter.equals(player.getUUID())) continue;

            int n = s.pixels();
            if (n == 0) continue;
            // The drop itself and its streams draw on separate budgets.
            if (n > (stream ? drop.streamBudget : drop.budget)) continue;
            if (said[1] + n > MOST_PIXELS_PER_SECOND) continue;
            // Budgets and the allowance are spent before laying, even if every pixel is then
            // refused by the reach test, the chunk limit or water.
            if (stream) drop.streamBudget -= n;
            else drop.budget -= n;
            said[1] += n;
            drop.reporter = player.getUUID();
            lay(level, drop, s, frames);
        }
    }

    /** Puts blood on the foot of a body that stepped into a drop. */
    private static void stepped(ServerLevel level, ServerPlayer player, DriedPackets.Report s, long now) {
        if (!BloodMarksConfig.get(BloodMarksConfig.FEET_BLOOD)) return;
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) return;
        Thrown drop = THROWN.get(s.parent());
        if (drop == null || !drop.level.equals(level.dimension()) || now > drop.expires) return;
        if (!(level.getEntity(s.entity()) instanceof LivingEntity body) || !body.isAlive() || body.isSpectator()) return;
        if (body.distanceToSqr(player) > STEP_SEEN * STEP_SEEN) return;
        if (!drop.near(body.getX(), body.getY(), body.getZ(), STEP_REACH)) return;

        double across = DriedPackets.Report.stepAcross(s.id());
        double forward = DriedPackets.Report.stepForward(s.id());
        // Body id, then the foot's place in eighths of a block.
        long foot = (long) body.getId() << 32
            | (Math.round(across * 8) + 16) << 8
            | (Math.round(forward * 8) + 16);
        long last = STEPPED_AT.getOrDefault(foot, Long.MIN_VALUE);
        // A foot stored at a later tick than now counts as not recent, so it prints again.
        if (last != Long.MIN_VALUE && now >= last && now - last < STEP_GAP) return;
        // Past 4096 entries the whole map is emptied, so any foot may print again at once.
        if (STEPPED_AT.size() > 4_096) STEPPED_AT.clear();
        STEPPED_AT.put(foot, now);
        ModelBloodEvents.foot(body, across, forward, DriedPackets.Report.stepAmount(s.id()), drop.rgb);
    }

    /** The last tick a foot printed, by body and foot at eighths of a block. */
    private static final Long2LongOpenHashMap STEPPED_AT = new Long2LongOpenHashMap();

    /** Where messages go while a chunk is being sent with its own packets; {@code null} otherwise. */
    private static Consumer<DriedPackets.Tiles> sendingTo;

    private static void lay(ServerLevel level, Thrown drop, DriedPackets.Report s, SurfaceFrame[] frames) {
        // Streams run down from where the drop hit, so they may mark below its box.
        boolean stream = s.parent() != 0;
        // Parts are accepted within 4 blocks of the drop, and streams also below it. The middle of
        // the flight box picks the chunk that retires an empty report.
        lay(level, DriedBlood.dried(drop.rgb),
            stream ? drop::reachesBelow : drop::reaches,
            (dx, dy, dz) -> drop.near(dx, dy, dz, 4) || stream && drop.reachesBelow(dx, dy, dz),
            (drop.minX + drop.maxX) / 2, (drop.minZ + drop.maxZ) / 2, s, frames);
    }

    /**
     * Lays a report's pixels into the chunks they fall in, on ground tiles and,
     * when {@code parts} is given, on block entity parts; then retires the report.
     */
    private static void lay(ServerLevel level, int rgb, Lies reader, Lies parts,
                            double x, double z, DriedPackets.Report s, SurfaceFrame[] frames) {
        HashMap<DriedBlood.Tile, IntArrayList> texels = new HashMap<>();
        for (DriedPackets.Plane plane : s.planes()) {
            if (plane.frame() < 0 || plane.frame() >= frames.length) continue;
            SurfaceRaster.Plane surface = new SurfaceRaster.Plane(frames[plane.frame()], plane.coordinate());
            double coordinate = surface.height();
            for (int i = 0; i < plane.x().length; i++) {
                int cx = plane.x()[i];
                int cz = plane.z()[i];
                // The mask turns the signed byte into a coverage of 0 to 255; 0 lays nothing.
                int cover = plane.coverage()[i] & 0xFF;
                if (cover == 0) continue;
                double right = (cx + 0.5) / 16.0;
                double up = (cz + 0.5) / 16.0;
                double px = SurfaceRaster.componentFromAxes(surface.frame(), coordinate, right, up, 0);
                double py = SurfaceRaster.componentFromAxes(surface.frame(), coordinate, right, up, 1);
                double pz = SurfaceRaster.componentFromAxes(surface.frame(), coordinate, right, up, 2);
                if (!reader.at(px, py, pz)) continue;
                // Each tile's list holds pairs: texel, then coverage.
                IntArrayList tile = texels.computeIfAbsent(
                    DriedBlood.Tile.of(surface, cx, cz), k -> new IntArrayList());
                tile.add(DriedBlood.texel(cx, cz));
                tile.add(cover);
            }
        }
        HashSet<LevelChunk> dirty = new HashSet<>();
        texels.forEach((tile, cells) -> {
            // The shift floors for negatives as well. Example: x = -17 gives -2 >> 4 = -1, and -1
            // >> 4 = -1.
            int cx = (int) Math.floor(tile.middle(0));
            int cz = (int) Math.floor(tile.middle(2));
            // Chunks that are not loaded get nothing; this never loads one.
            LevelChunk into = level.getChunkSource().getChunkNow(cx >> 4, cz >> 4);
            if (into == null) return;
            DriedChunk holder = (DriedChunk) into;
            DriedTiles mark = holder.bloodmarks$dried();
            if (mark == null) holder.bloodmarks$dried(mark = new DriedTiles());
            byte[] painted = mark.tiles.get(tile);
            // Once a chunk holds 16384 tiles, no new ones are added, though existing ones may
            // still be painted over.
            if (painted == null && mark.size() >= 16384) return;
            // Marks that would be washed away at once are not laid.
            BlockPos at = BlockPos.of(DriedRinse.front(tile));
            if (level.isLoaded(at) && ((BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER) && SurfaceWeather.water(level, at, tile.frame()) != null)
                || (BloodMarksConfig.get(BloodMarksConfig.WASH_AWAY_IN_RAIN) && SurfaceWeather.rainedOn(level, at)))) return;
            IntArrayList ts = cells;
            int[] cell = new int[ts.size() / 2];
            int[] cover = new int[cell.length];
            for (int i = 0; i < cell.length; i++) {
                cell[i] = ts.getInt(i * 2);
                cover[i] = ts.getInt(i * 2 + 1);
            }
            byte[] merged = DriedBlood.merge(painted, cell, cover, cell.length, rgb, tile.frame() == SurfaceFrame.UP);
            // An unchanged result dirties no chunk and sends nothing.
            if (merged == null || DriedBlood.same(painted, merged)) return;
            mark.put(tile, merged, true);
            hold(into);
            into.setUnsaved(true);
            change(level, into).tiles.add(tile);
            dirty.add(into);
        });
        HashMap<DriedBlood.Part, IntArrayList> byPart = new HashMap<>();
        for (DriedPackets.PartFace face : parts == null ? List.<DriedPackets.PartFace>of() : s.parts()) {
            BlockPos at = BlockPos.of(face.block());
            if (!parts.at(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5)) continue;
            if (!level.isLoaded(at) || level.getBlockEntity(at) == null) continue;
            for (int i = 0; i < face.texel().length; i++) {
                int cell = face.texel()[i];
                int cover = face.coverage()[i] & 0xFF;
                // Part texels must lie in 0 to 4095.
                if (cover == 0 || cell < 0 || cell >= 4096) continue;
                DriedBlood.Part part = DriedBlood.Part.of(face.block(), face.face(), cell);
                if (!part.valid()) continue;
                IntArrayList ts = byPart.computeIfAbsent(part, k -> new IntArrayList());
                ts.add(DriedBlood.Part.pixel(cell));
                ts.add(cover);
            }
        }
        byPart.forEach((part, ts) -> {
            BlockPos at = BlockPos.of(part.block());
            LevelChunk into = level.getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
            if (into == null) return;
            DriedChunk holder = (DriedChunk) into;
            DriedTiles mark = holder.bloodmarks$dried();
            if (mark == null) holder.bloodmarks$dried(mark = new DriedTiles());
            byte[] painted = mark.parts.get(part);
            // Parts have their own limit of 16384 per chunk, counted apart from tiles.
            if (painted == null && mark.parts.size() >= 16384) return;
            int[] ts2 = new int[ts.size() / 2];
            int[] cover = new int[ts2.length];
            for (int i = 0; i < ts2.length; i++) {
                ts2[i] = ts.getInt(i * 2);
                cover[i] = ts.getInt(i * 2 + 1);
            }
            byte[] merged = DriedBlood.merge(painted, ts2, cover, ts2.length, rgb);
            if (merged == null || DriedBlood.same(painted, merged)) return;
            mark.put(part, merged);
            hold(into);
            into.setUnsaved(true);
            change(level, into).parts.add(part);
            dirty.add(into);
        });
        // When nothing was laid, the report is still retired in the chunk under its middle.
        if (dirty.isEmpty()) {
            LevelChunk under = level.getChunkSource().getChunkNow(
                (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
            if (under != null) dirty.add(under);
        }
        // A report touching several chunks is retired in each of them.
        for (LevelChunk into : dirty) change(level, into).retired.add(s.id());
    }

    // -- Persistence ----------------------------------------------------------

    /** Writes a chunk's marks into the given chunk tag. */
    public static void savedWith(LevelChunk chunk, CompoundTag tag) {
        DriedTiles mark = chunk instanceof DriedChunk holder ? holder.bloodmarks$dried() : null;
        // Nothing is written for empty marks, so the tag has no KEY and load skips it.
        if (mark == null || mark.isEmpty() || tag == null) return;
        tag.putByteArray(KEY, mark.encode());
    }

    /** Sends a chunk's marks along with the chunk's own packets, through {@code to}. */
    public static void sentWith(LevelChunk chunk, Consumer<Packet<? super ClientGamePacketListener>> to) {
        DriedTiles mark = chunk instanceof DriedChunk holder ? holder.bloodmarks$dried() : null;
        if (mark == null || mark.isEmpty()) return;
        // While this is set, every deliver goes into the chunk's own packets; finally puts it back
        // so later sends reach the network.
        sendingTo = m -> to.accept(new ClientboundCustomPayloadPacket(m));
        try {
            send(chunk, null, mark.tiles.entrySet(), mark.parts.entrySet(), true, new int[0]);
        } finally {
            sendingTo = null;
        }
    }

    // -- Being carried ------------------------------------------------------

    /** Marks lifted by {@link #takeUp}, waiting for {@link #layDown}. */
    private static final ArrayDeque<Map<DriedBlood.Tile, byte[]>> TAKEN = new ArrayDeque<>();

    /** Carried marks to lay at the start of the next server tick. */
    private record Later(ServerLevel to, DriedCarry.Move move, Map<DriedBlood.Tile, byte[]> tiles) {}
    private static final ArrayList<Later> LATER = new ArrayList<>();

    /** The marks lying on the given blocks. */
    public static Map<DriedBlood.Tile, byte[]> lyingOn(ServerLevel level, Iterable<BlockPos> blocks) {
        HashMap<DriedBlood.Tile, byte[]> out = new HashMap<>();
        if (!enabled()) return out;
        for (BlockPos b : blocks) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(b.getX() >> 4, b.getZ() >> 4);
            DriedTiles mark = chunk == null ? null : ((DriedChunk) chunk).bloodmarks$dried();
            if (mark == null) continue;
            for (DriedBlood.Tile tile : mark.on(b.asLong())) {
                byte[] painted = mark.tiles.get(tile);
                if (painted != null) out.put(tile, painted);
            }
        }
        return out;
    }

    /** Lifts the marks on blocks about to be moved. */
    public static void takeUp(ServerLevel level, Iterable<BlockPos> blocks) {
        TAKEN.addLast(lyingOn(level, blocks));
    }

    /** Lays the marks of the last {@link #takeUp} down again where the move took them. */
    public static void layDown(ServerLevel to, DriedCarry.Move move) {
        // Pairs with the most recent takeUp, last in first out.
        Map<DriedBlood.Tile, byte[]> taken = TAKEN.pollLast();
        if (taken == null || move == null) return;
        lay(to, move, taken);
    }

    /** Lays carried marks at the start of the next server tick instead of now. */
    public static void layLater(ServerLevel to, DriedCarry.Move move, Map<DriedBlood.Tile, byte[]> taken) {
        if (move == null || taken == null || taken.isEmpty()) return;
        LATER.add(new Later(to, move, taken));
    }

    private static void laidLater() {
        if (LATER.isEmpty()) return;
        for (Later l : LATER) lay(l.to(), l.move(), l.tiles());
        LATER.clear();
        // Leftover takeUp entries are discarded only on ticks that had carried marks waiting.
        TAKEN.clear();
    }

    /** Lays carried marks onto the blocks the move took them to. */
    private static void lay(ServerLevel level, DriedCarry.Move move, Map<DriedBlood.Tile, byte[]> taken) {
        if (taken.isEmpty()) return;
        DriedCarry.carry(taken, move).forEach((tile, painted) -> {
            BlockPos b = BlockPos.of(DriedTiles.support(tile));
            LevelChunk chunk = level.getChunkSource().getChunkNow(b.getX() >> 4, b.getZ() >> 4);
            // A mark needs a block to lie on.
            if (chunk == null || chunk.getBlockState(b).isAir()) return;
            DriedChunk holder = (DriedChunk) chunk;
            DriedTiles mark = holder.bloodmarks$dried();
            if (mark == null) holder.bloodmarks$dried(mark = new DriedTiles());
            // A carried mark never overwrites a tile already at its destination.
            if (mark.tiles.containsKey(tile) || mark.size() >= 16384) return;
            mark.put(tile, painted, true);
            chunk.setUnsaved(true);
            change(level, chunk).tiles.add(tile);
            hold(chunk);
        });
    }

    /** Drops the marks a block change took away. */
    public static void changed(LevelChunk chunk, BlockPos pos, BlockState old, BlockState now) {
        // The same state object means nothing changed.
        if (old == now) return;
        if (!(chunk.getLevel() instanceof ServerLevel level)) return;
        DriedTiles held = ((DriedChunk) chunk).bloodmarks$dried();
        if (held != null) {
            // Parts belong to the block itself and go when it becomes another block.
            if (old.getBlock() != now.getBlock()) {
                List<DriedBlood.Part> lost = held.takePartsOf(pos.asLong());
                if (!lost.isEmpty()) {
                    chunk.setUnsaved(true);
                    change(level, chunk).parts.addAll(lost);
                }
            }
        }
        // Tiles stay as long as the block and its shape do.
        if (old.getBlock() == now.getBlock()
            && !Shapes.joinIsNotEmpty(old.getShape(level, pos), now.getShape(level, pos), BooleanOp.NOT_SAME)) return;
        DriedTiles mark = ((DriedChunk) chunk).bloodmarks$dried();
        if (mark == null) return;
        List<DriedBlood.Tile> gone = mark.takeOn(pos.asLong());
        if (gone.isEmpty()) return;
        chunk.setUnsaved(true);
        change(level, chunk).tiles.addAll(gone);
    }

    /**
     * Removes every mark within a box of blocks, and forgets the drops that lie
     * in it or land in it. Returns how many marks and drops went.
     */
    public static int clearArea(ServerLevel level, BlockPos a, BlockPos b) {
        if (level == null || a == null || b == null) return 0;
        int x0 = Math.min(a.getX(), b.getX());
        int x1 = Math.max(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY());
        int y1 = Math.max(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ());
        int z1 = Math.max(a.getZ(), b.getZ());
        int taken = 0;
        int minCx = x0 >> 4, minCz = z0 >> 4;
        int maxCx = x1 >> 4, maxCz = z1 >> 4;
        // Walk whichever is smaller: the held chunks, or the chunks of the box.
        ArrayList<LevelChunk> under = new ArrayList<>();
        // Longs keep the chunk count of a huge box from overflowing. Example: a box 100 by 100
        // chunks against 50 held chunks walks the 50.
        if (((long) maxCx - minCx + 1) * ((long) maxCz - minCz + 1) > HELD.size()) {
            for (LevelChunk chunk : HELD) {
                ChunkPos p = chunk.getPos();
                if (chunk.getLevel() == level && p.x >= minCx && p.x <= maxCx && p.z >= minCz && p.z <= maxCz) {
                    under.add(chunk);
                }
            }
        } else {
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    if (level.hasChunk(cx, cz)) under.add(level.getChunk(cx, cz));
                }
            }
        }
        for (LevelChunk chunk : under) {
            DriedTiles mark = ((DriedChunk) chunk).bloodmarks$dried();
            if (mark == null || mark.isEmpty()) continue;
            ArrayList<DriedBlood.Tile> tiles = new ArrayList<>();
            ArrayList<DriedBlood.Part> parts = new ArrayList<>();
            int n = mark.takeIn(x0, y0, z0, x1, y1, z1, tiles, parts);
            if (n == 0) continue;
            chunk.setUnsaved(true);
            Change q = change(level, chunk);
            q.tiles.addAll(tiles);
            q.parts.addAll(parts);
            // The chunk stays in ROUND; the weather drops it when it next comes round and finds it
            // no longer held.
            if (mark.isEmpty()) HELD.remove(chunk);
            taken += n;
        }
        IntArrayList gone = new IntArrayList();
        for (Thrown s : THROWN.values()) {
            if (!s.level.equals(level.dimension())) continue;
            // The box is whole blocks, inclusive, so x1 + 1 is the open upper edge for fractional
            // positions. Example: x1 = 10 covers 10.0 up to but not including 11.0.
            if (s.maxX < x0 || s.minX >= x1 + 1 || s.maxZ < z0 || s.minZ >= z1 + 1) continue;
            if (s.maxY < y0 || s.minY >= y1 + 1) continue;
            // A flight box wholly inside the area needs no replay. Otherwise the flight is
            // replayed, and a drop landing outside the area, or whose landing is unknown, is kept.
            boolean lands = s.minX >= x0 && s.maxX < x1 + 1
                && s.minY >= y0 && s.maxY < y1 + 1
                && s.minZ >= z0 && s.maxZ < z1 + 1;
            BlockPos rests = lands ? null : landing(level, s);
            if (!lands && (rests == null
                || rests.getX() < x0 || rests.getX() > x1
                || rests.getY() < y0 || rests.getY() > y1
                || rests.getZ() < z0 || rests.getZ() > z1)) continue;
            gone.add(s.id);
            // Tell the chunk it landed in, or every chunk its box covers.
            int cx0 = rests != null ? rests.getX() >> 4 : (int) Math.floor(s.minX) >> 4;
            int cx1 = rests != null ? cx0 : (int) Math.floor(s.maxX) >> 4;
            int cz0 = rests != null ? rests.getZ() >> 4 : (int) Math.floor(s.minZ) >> 4;
            int cz1 = rests != null ? cz0 : (int) Math.floor(s.maxZ) >> 4;
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++) {
                    LevelChunk into = level.getChunkSource().getChunkNow(cx, cz);
                    if (into != null) change(level, into).cleared.add(s.id);
                }
        }
        // Removed after the walk so THROWN is not changed while it is iterated. ORDER still holds
        // these until the expiry walk reaches them, and removing an id twice from THROWN does
        // nothing.
        for (int i = 0; i < gone.size(); i++) THROWN.remove(gone.getInt(i));
        return taken + gone.size();
    }

    /**
     * Where a drop's replayed flight first hits a block, found once and kept.
     * {@code null} when it hits nothing, or when its path leaves loaded ground.
     */
    private static BlockPos landing(ServerLevel level, Thrown s) {
        // A miss after the full replay is kept. A null caused by unloaded ground is not kept, so a
        // later call tries again.
        if (s.landedKnown) return s.landed;
        double x = s.startX, y = s.startY, z = s.startZ;
        double dx = s.motionX, dy = s.motionY, dz = s.motionZ;
        if (!level.isLoaded(BlockPos.containing(x, y, z))) return null;
        for (int step = 0; step < 200 && y > s.startY - 64; step++) {
            Vec3 from = new Vec3(x, y, z);
            Vec3 to = from.add(dx, dy, dz);
            if (!level.isLoaded(BlockPos.containing(to.x, to.y, to.z))) return null;
            // Fluids count as hits, so a flight ending on a water surface lands there.
            BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.MISS) {
                s.landedKnown = true;
                return s.landed = hit.getBlockPos().immutable();
            }
            x += dx;
            y += dy;
            z += dz;
            dx *= s.drag;
            dz *= s.drag;
            dy -= 0.04410000145435333;
        }
        s.landedKnown = true;
        return null;
    }

    // -- The tick ----------------------------------------------------------------

    /** Lays delayed marks, runs the weather, sends this tick's changes and forgets expired drops. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Later lays and the weather run first so their changes go out in this same tick.
        laidLater();
        weather();
        if (!CHANGES.isEmpty()) {
            for (Change change : CHANGES.values()) {
                DriedTiles mark = ((DriedChunk) change.chunk).bloodmarks$dried();
                ArrayList<Map.Entry<DriedBlood.Tile, byte[]>> painted = new ArrayList<>(change.tiles.size());
                for (DriedBlood.Tile tile : change.tiles) {
                    // null means the tile is gone
                    painted.add(new AbstractMap.SimpleEntry<>(
                        tile, mark == null ? null : mark.tiles.get(tile)));
                }
                ArrayList<Map.Entry<DriedBlood.Part, byte[]>> parts = new ArrayList<>(change.parts.size());
                for (DriedBlood.Part part : change.parts) {
                    parts.add(new AbstractMap.SimpleEntry<>(
                        part, mark == null ? null : mark.parts.get(part)));
                }
                // A change that only clears drops sends just the clearing.
                if (change.cleared.isEmpty() || !painted.isEmpty() || !parts.isEmpty() || !change.retired.isEmpty()) {
                    send(change.chunk, null, painted, parts, false, change.retired.toIntArray());
                }
                if (!change.cleared.isEmpty()) retire(change.chunk, null, change.cleared.toIntArray(), true);
            }
            CHANGES.clear();
        }

        MinecraftServer server = event.getServer();
        // Oldest first: the walk stops at the first drop still kept.
        while (!ORDER.isEmpty()) {
            Thrown oldest = ORDER.peekFirst();
            ServerLevel level = server.getLevel(oldest.level);
            if (level == null || level.getGameTime() > oldest.expires) {
                ORDER.removeFirst();
                THROWN.remove(oldest.id);
            } else break;
        }
        // Every 200 ticks the allowance maps are emptied, so entries for players who left do not
        // pile up.
        if (server.getTickCount() % 200 == 0) {
            TOLD.clear();
            RINSED.clear();
        }
    }

    /** Sends marks of a chunk, split over as many messages as their size needs. */
    private static void send(LevelChunk chunk, ServerPlayer player,
                             Collection<Map.Entry<DriedBlood.Tile, byte[]>> tiles,
                             Collection<Map.Entry<DriedBlood.Part, byte[]>> parts, boolean full,
                             int[] retire) {
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        ByteArrayOutputStream partBatch = new ByteArrayOutputStream();
        int n = 0, pn = 0;
        boolean first = true;
        // Retired ids beyond what one message carries are sent afterwards on their own.
        int most = 4096;
        int[] rest = retire.length > most ? Arrays.copyOfRange(retire, most, retire.length) : NONE;
        if (rest.length > 0) retire = Arrays.copyOf(retire, most);
        for (Map.Entry<DriedBlood.Part, byte[]> p : parts) {
            DriedTiles.writePart(partBatch, p.getKey(), p.getValue());
            pn++;
            // Flushes at 16384 parts or 512 KiB. Only the first message carries the full flag and
            // the retired ids.
            if (pn >= 16384 || partBatch.size() >= 524288) {
                emit(chunk, player, batch, n, partBatch, pn, full && first, first ? retire : NONE);
                first = false;
                partBatch.reset();
                pn = 0;
            }
        }
        for (Map.Entry<DriedBlood.Tile, byte[]> t : tiles) {
            DriedTiles.writeTile(batch, t.getKey(), t.getValue());
            n++;
            // A tile flush also sends the parts written so far and empties their batch.
            if (n >= 16384 || batch.size() + partBatch.size() >= 524288) {
                emit(chunk, player, batch, n, partBatch, pn, full && first, first ? retire : NONE);
                first = false;
                batch.reset();
                n = 0;
                partBatch.reset();
                pn = 0;
            }
        }
        // At least one message always goes, even an empty one.
        if (n > 0 || pn > 0 || first) emit(chunk, player, batch, n, partBatch, pn, full && first, first ? retire : NONE);
        if (rest.length > 0) retire(chunk, player, rest, false);
    }

    /** Sends drop ids alone, as many per message as one carries; {@code full} marks them as cleared. */
    private static void retire(LevelChunk chunk, ServerPlayer player, int[] ids, boolean full) {
        int most = 4096;
        for (int at = 0; at < ids.length; at += most) {
            int[] some = Arrays.copyOfRange(ids, at, Math.min(ids.length, at + most));
            if (full) {
                deliver(chunk, player, new DriedPackets.Tiles(chunk.getPos().x, chunk.getPos().z,
                    false, DriedTiles.clearMark(), some));
            } else {
                emit(chunk, player, new ByteArrayOutputStream(), 0,
                    new ByteArrayOutputStream(), 0, false, some);
            }
        }
    }

    private static final int[] NONE = new int[0];

    private static void emit(LevelChunk chunk, ServerPlayer player, ByteArrayOutputStream batch, int n,
                             ByteArrayOutputStream partBatch, int pn, boolean full, int[] retire) {
        // Each batch goes after its count; the part batch only when it has any.
        ByteArrayOutputStream out = new ByteArrayOutputStream(batch.size() + partBatch.size() + 10);
        DriedTiles.varint(out, n);
        byte[] a = batch.toByteArray();
        out.write(a, 0, a.length);
        // Without parts no count is written, which the reader must expect.
        if (pn > 0) {
            DriedTiles.varint(out, pn);
            byte[] b = partBatch.toByteArray();
            out.write(b, 0, b.length);
        }
        deliver(chunk, player, new DriedPackets.Tiles(chunk.getPos().x, chunk.getPos().z, full, out.toByteArray(), retire));
    }

    /** To the chunk's own packets while being sent with them, to one player when named, else to everyone watching the chunk. */
    private static void deliver(LevelChunk chunk, ServerPlayer player, DriedPackets.Tiles message) {
        if (sendingTo != null) {
            sendingTo.accept(message);
        } else if (player != null) {
            BloodNetwork.dried(player, message);
        } else {
            BloodNetwork.dried(chunk, message);
        }
    }

    /** Sends a chunk's marks to a player who starts watching it. */
    @SubscribeEvent
    public static void watch(ChunkWatchEvent.Sent event) {
        DriedTiles dried = event.getChunk() instanceof DriedChunk holder ? holder.bloodmarks$dried() : null;
        if (dried == null || dried.isEmpty()) return;

        send(event.getChunk(), event.getPlayer(), dried.tiles.entrySet(), dried.parts.entrySet(), true, new int[0]);
    }

    // -- Storage ---------------------------------------------------------------

    @SubscribeEvent
    public static void load(ChunkDataEvent.Load event) {
        if (!(event.getChunk() instanceof LevelChunk chunk) || !event.getData().contains(KEY)) return;
        DriedTiles mark = new DriedTiles();
        // A mark is kept only when decoding worked and found something. The warning comes only
        // when decoding failed after reading some entries; only server chunks join the weather
        // round.
        if (DriedTiles.decode(event.getData().getByteArray(KEY), mark, true)
            && !mark.isEmpty()) {
            ((DriedChunk) chunk).bloodmarks$dried(mark);
            if (chunk.getLevel() instanceof ServerLevel) hold(chunk);
        } else if (!mark.isEmpty()) {
            PridaRiaFlow.LOGGER.warn("[Blood Bits] the dried blood saved in chunk {} could not be read",
                chunk.getPos());
        }
    }

    @SubscribeEvent
    public static void save(ChunkDataEvent.Save event) {
        if (!(event.getChunk() instanceof DriedChunk holder)) return;
        DriedTiles mark = holder.bloodmarks$dried();
        if (mark == null || mark.isEmpty()) return;
        event.getData().putByteArray(KEY, mark.encode());
    }

    /** Stops weathering a chunk once it unloads. */
    @SubscribeEvent
    public static void unload(ChunkEvent.Unload event) {
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        // Both HELD and every ROUND entry for the chunk are dropped.
        HELD.remove(chunk);
        ROUND.removeIf(c -> c == chunk);
    }

    /** Forgets everything when the server stops. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives one server in the same process, so everything is emptied here.
        THROWN.clear();
        ORDER.clear();
        CHANGES.clear();
        TOLD.clear();
        ROUND.clear();
        HELD.clear();
        RINSED.clear();
        FootGround.clear();
        HiddenParts.clear();
    }

    // -- Weather -------------------------------------------------------------------

    /** Chunks holding marks, visited round-robin by the weather. */
    private static final ArrayDeque<LevelChunk> ROUND = new ArrayDeque<>();
    private static final Set<LevelChunk> HELD
        = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Marks checked against the weather per tick, and per tick while it rains. */
    static final int TILES_PER_TICK = 256;
    static final int TILES_PER_TICK_IN_RAIN = 2048;
    static final int MOST_RINSED_PER_SECOND = 4_096;

    private static void hold(LevelChunk chunk) {
        if (HELD.add(chunk)) ROUND.addLast(chunk);
    }

    /** Checks the next held chunks against water and rain, within this tick's budget. */
    private static void weather() {
        boolean wet = BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER);
        boolean rain = BloodMarksConfig.get(BloodMarksConfig.WASH_AWAY_IN_RAIN);
        if (!wet && !rain) return;
        if (!enabled()) return;
        int budget = TILES_PER_TICK;
        // While it rains the budget may grow up to what the rain budget has left.
        int rainBudget = TILES_PER_TICK_IN_RAIN;
        // The count is taken up front, so each held chunk is visited at most once per tick. A
        // chunk is always rinsed whole, even when it holds more entries than the budget has left.
        for (int left = ROUND.size(); budget > 0 && left > 0; left--) {
            LevelChunk chunk = ROUND.pollFirst();
            if (!HELD.contains(chunk)) continue;
            DriedTiles mark = ((DriedChunk) chunk).bloodmarks$dried();
            if (mark == null || mark.isEmpty()
                || !(chunk.getLevel() instanceof ServerLevel level)) {
                HELD.remove(chunk);
                continue;
            }
            // Requeued at the back before rinsing, so the round goes on past it next time.
            ROUND.addLast(chunk);
            int n = mark.size() + mark.parts.size();
            budget -= n;
            // In rain the budget is raised to whatever the rain budget still has. Example: a chunk
            // of 300 entries leaves budget at -44 but rainBudget at 1748, so the walk goes on;
            // without rain it would stop after that chunk.
            if (rain && level.isRaining()) {
                rainBudget -= n;
                budget = Math.max(budget, rainBudget);
            }
            rinse(level, chunk, mark, wet, rain);
        }
    }

    /** Removes tiles standing in water or rain, and rinses parts out in the rain step by step. */
    private static void rinse(ServerLevel level, LevelChunk chunk, DriedTiles mark,
                              boolean wet, boolean rain) {
        long now = level.getGameTime();
        boolean rained = rain && level.isRaining();
        // This runs before the early return, so outside rain the clock keeps following the game
        // time and owed rain steps count only from when rain is first seen.
        if (!rained) mark.rinsedAt = now;
        // Rinse steps owed since the last one, at most two at once.
        int steps = rained ? (int) Math.min(2L, (now - mark.rinsedAt) / 40L) : 0;
        boolean rinding = steps > 0;
        if (!wet && !rained) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        List<Map.Entry<DriedBlood.Tile, byte[]>> scrubbed = null;
        // Hits are collected first and changed after the loop, so the map is not changed while it
        // is iterated.
        for (Map.Entry<DriedBlood.Tile, byte[]> tile : mark.tiles.entrySet()) {
            long front = DriedRinse.front(tile.getKey());
            at.set(BlockPos.getX(front), BlockPos.getY(front), BlockPos.getZ(front));
            if (!level.isLoaded(at)) continue;
            BlockPos pos = at.immutable();
            if ((wet && SurfaceWeather.water(level, pos, tile.getKey().frame()) != null)
                || (rained && SurfaceWeather.rainedOn(level, pos))) {
                if (scrubbed == null) scrubbed = new ArrayList<>();
                scrubbed.add(new AbstractMap.SimpleEntry<>(tile.getKey(), null));
            }
        }
        List<Map.Entry<DriedBlood.Part, byte[]>> dust = null;
        if (rinding) {
            for (Map.Entry<DriedBlood.Part, byte[]> part : mark.parts.entrySet()) {
                BlockPos b = BlockPos.of(part.getKey().block());
                // Parts test rain on the block and up to two above it; tiles use the block in
                // front of them.
                if (!level.isLoaded(b) || !rainedOn(level, b)) continue;
                if (dust == null) dust = new ArrayList<>();
                dust.add(new AbstractMap.SimpleEntry<>(part.getKey(),
                    DriedRinse.rinsed(part.getValue(), steps)));
            }
        }
        if (rinding) mark.rinsedAt += steps * 40L;

        if (scrubbed == null && dust == null) return;
        Change change = change(level, chunk);
        if (scrubbed != null) {
            for (Map.Entry<DriedBlood.Tile, byte[]> dead : scrubbed) {
                // A tile read back as null is sent as gone.
                mark.put(dead.getKey(), dead.getValue(), true);
                change.tiles.add(dead.getKey());
            }
        }
        if (dust != null) {
            for (Map.Entry<DriedBlood.Part, byte[]> part : dust) {
                mark.put(part.getKey(), part.getValue());
                change.parts.add(part.getKey());
            }
        }
        chunk.setUnsaved(true);
    }

    /** Whether rain falls on the block or up to two blocks above it. */
    private static boolean rainedOn(ServerLevel level, BlockPos pos) {
        for (int up = 0; up <= 2; up++) {
            if (level.isRainingAt(pos.above(up))) return true;
        }
        return false;
    }

    /** Per player: the tick the current second began, and the faces rinsed since. */
    private static final Map<UUID, long[]> RINSED = new HashMap<>();

    /** Removes the parts on the faces of a block a player's client saw rinsed in water. */
    public static void partsRinsed(ServerPlayer player, DriedPackets.PartsRinsed burst) {
        if (player == null || !enabled()
            || !BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER)) return;
        ServerLevel level = player.serverLevel();
        BlockPos block = BlockPos.of(burst.block());
        // 128 blocks from the player at most; 128 squared is 16384.
        if (!level.isLoaded(block) || block.distSqr(player.blockPosition()) > RINSE_RANGE * RINSE_RANGE) return;
        long now = level.getGameTime();
        long[] said = RINSED.computeIfAbsent(player.getUUID(), k -> new long[]{now, 0});
        if (now - said[0] >= 20) {
            said[0] = now;
            said[1] = 0;
        }
        // Faces are counted before any match is known, so a burst that finds nothing still spends
        // the allowance.
        if (said[1] + burst.faces().length > MOST_RINSED_PER_SECOND) return;
        said[1] += burst.faces().length;
        LevelChunk chunk = level.getChunkSource().getChunkNow(block.getX() >> 4, block.getZ() >> 4);
        DriedTiles mark = chunk == null ? null : ((DriedChunk) chunk).bloodmarks$dried();
        if (mark == null) return;
        IntOpenHashSet wet = new IntOpenHashSet(burst.faces());
        boolean changed = false;
        // Copied because removing parts changes the list being walked.
        for (DriedBlood.Part part : List.copyOf(mark.partsOf(burst.block()))) {
            if (!wet.contains(part.face())) continue;
            mark.remove(part);
            change(level, chunk).parts.add(part);
            changed = true;
        }
        if (changed) chunk.setUnsaved(true);
    }

    /** Removes the tiles of neighbouring blocks that face a block which just became wet. */
    public static void wetted(LevelChunk chunk, BlockPos pos) {
        if (!(chunk.getLevel() instanceof ServerLevel level)
            || !BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER) || !enabled()) return;
        DriedTiles mark = ((DriedChunk) chunk).bloodmarks$dried();
        if (mark == null) return;
        long front = pos.asLong();
        BlockPos.MutableBlockPos support = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            support.setWithOffset(pos, direction);
            // Only neighbours in this same chunk are looked at here.
            if ((support.getX() >> 4) != chunk.getPos().x || (support.getZ() >> 4) != chunk.getPos().z) continue;
            List<DriedBlood.Tile> on = mark.on(support.asLong());
            if (on.isEmpty()) continue;
            for (DriedBlood.Tile tile : List.copyOf(on)) {
                // Only tiles whose front is the wetted block, that is, tiles facing it, are
                // removed.
                if (DriedRinse.front(tile) == front) {
                    mark.remove(tile, true);
                    change(level, chunk).tiles.add(tile);
                    chunk.setUnsaved(true);
                }
            }
        }
    }
}
