package dev.pridaria.flow.particle;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedRinse;
import dev.pridaria.flow.geometry.DriedTiles;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.util.SurfaceWeather;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * the client side of dried blood: places the dried tiles the server sends,
 * reports stains that dried here to the server, and hands each living stain
 * over to its dried twin once the server has it.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "pridaria_flow")
public final class DriedLayer {

    private DriedLayer() {}

    /** a stored tile not yet placed, with the chunk that holds it. */
    private record Pending(long chunk, DriedBlood.Tile tile) {}

    /** a stain shown on the client until its dried twin takes over. */
    interface Wet {
        /** stop showing the stain. */
        void remove();
    }

    /** tiles stored but not yet placed: placed a few at a time each tick. */
    private static final LinkedHashSet<Pending> PENDING = new LinkedHashSet<>();

    /** the chunks that hold dried tiles, so they can be placed again after a clear. */
    private static final LongOpenHashSet HOLDING = new LongOpenHashSet();

    /** reported stains still shown while the server's dried twin is awaited. */
    private static final Int2ObjectOpenHashMap<Wet> WAITING = new Int2ObjectOpenHashMap<>();

    /** stains lying on a surface, by id, so a clear can reach them. */
    private static final Int2ObjectOpenHashMap<Wet> LYING = new Int2ObjectOpenHashMap<>();

    /** ids the server cleared before their stain lay down, with the game time of the clear. */
    private static final Int2LongOpenHashMap CLEARED = new Int2LongOpenHashMap();

    /** stains that lay down after being cleared: they end on the next tick. */
    private static final java.util.ArrayList<Wet> ENDING = new java.util.ArrayList<>();

    /** how long a clear is remembered, in ticks. */
    static final int CLEARED_TICKS = 400;

    /** ids whose dried form arrived before the stain reported: they must not wait for it. */
    private static final Int2LongOpenHashMap SHOWN = new Int2LongOpenHashMap();

    /** reports waiting to be sent to the server. */
    private static final java.util.ArrayList<DriedPackets.Report> OUTBOX = new java.util.ArrayList<>();

    /** pixels the outbox holds, counted as it grows. */
    private static int outboxPixels;

    private static ClientLevel world;

    /** the last seen clear count of the block layer; a change means every dried tile is placed again. */
    private static int clears = Integer.MIN_VALUE;

    /**
     * a removed tile washing out: what was placed for it, when it started and
     * how many ticks it runs. each pixel's timing comes from the tile itself.
     */
    private record WashOut(
            java.util.List<BlockBlood.Placed> placed, long start, int span) {}

    /** tiles washing out, keyed by tile so a newer change replaces it. */
    private static final java.util.LinkedHashMap<DriedBlood.Tile, WashOut> WASHING =
            new java.util.LinkedHashMap<>();

    /** left-over coverage scheduled to go, with the game time it is due. */
    private static final it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<DriedBlood.Tile>
            LEFT_GOING = new it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap<>();

    static final int WASH_STEP_TICKS = 2;
    static final long PLACE_NANOS_PER_TICK = 1500000L;
    static final int PIXELS_PER_MESSAGE = 6000;
    static final int REPORTS_PER_MESSAGE = 256;

    /** the most water clouds spawned in one tick. */
    static final int CLOUDS_PER_TICK = 3;
    

    /** placing waits for the surface models and for blood effects being enabled. */
    private static boolean ready() {
        return BloodSurfaceBatch.modelsReady()
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED);
    }

    /** forget everything held for the last level if this is a new one. */
    private static void meet(ClientLevel level) {
        // compared by identity: the same level keeps everything held.
        if (world == level) return;
        PENDING.clear();
        HOLDING.clear();
        WAITING.clear();
        LYING.clear();
        CLEARED.clear();
        ENDING.clear();
        SHOWN.clear();
        OUTBOX.clear();
        outboxPixels = 0;
        WASHING.clear();
        LEFT_GOING.clear();
        world = level;
    }

    public static void received(DriedPackets.Tiles pack) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        meet(level);
        long now = level.getGameTime();
        // a part message whose tiles carry the clear mark is a clear, not an update: it returns
        // before any chunk is touched and before the retired loop at the end.
        if (!pack.whole() && DriedTiles.clearMark(pack.tiles())) {
            // a clear: the retired stains go now, and ids whose stain has not
            // lain down yet are remembered until it does.
            boolean ready = ready();
            for (int id : pack.retired()) {
                Wet condemned = WAITING.remove(id);
                // a lying stain is only read here; its LYING entry stays until gone() drops it.
                if (condemned == null) condemned = LYING.get(id);
                if (condemned == null) {
                    // the stain has not lain down yet, so lying() ends it when it does; the id is
                    // forgotten after about CLEARED_TICKS.
                    CLEARED.put(id, now);
                    continue;
                }
                // a stain is only retired from the batch while placing is ready, but it is always
                // removed.
                if (ready) BloodSurfaceBatch.retire(condemned);
                condemned.remove();
            }
            if (ready) BlockBlood.flush();
            return;
        }
        // false never loads the chunk: with no chunk nothing is stored, but the retired loop below
        // still runs.
        LevelChunk chunk = level.getChunkSource().getChunk(pack.chunkX(), pack.chunkZ(), false);
        if (chunk != null) {
            DriedChunk holder = (DriedChunk) chunk;
            DriedTiles tiles = holder.bloodmarks$dried();
            if (tiles == null) {
                tiles = new DriedTiles();
                holder.bloodmarks$dried(tiles);
            }
            long key = net.minecraft.world.level.ChunkPos.asLong(pack.chunkX(), pack.chunkZ());
            // a whole message replaces everything the chunk held, parts included.
            LongOpenHashSet partBlocks = new LongOpenHashSet();
            // a whole message drops every routed tile and all parts first; the part blocks are
            // kept so PartBlood hears of them even when none come back.
            if (pack.whole()) {
                for (DriedBlood.Tile tile : tiles.tiles.keySet()) {
                    BlockBlood.unroute(tile);
                    BloodSurfaceBatch.removeDriedLeft(tile);
                }
                tiles.tiles.clear();
                // a copy is walked because takePartsOf may change the set of part blocks.
                for (long block : new LongArrayList(tiles.partBlocks())) {
                    tiles.takePartsOf(block);
                    partBlocks.add(block);
                }
            }
            // decode the update on its own, then merge it in entry by entry:
            // a changed entry replaces, a missing one clears.
            DriedTiles incoming = new DriedTiles();
            java.util.ArrayList<DriedBlood.Tile> touched = new java.util.ArrayList<>();
            java.util.ArrayList<DriedBlood.Part> touchedParts = new java.util.ArrayList<>();
            // decoding into an empty holder makes the touched lists name exactly the entries this
            // message changes.
            if (!DriedTiles.decode(
                    pack.tiles(), incoming, false, touched::add, touchedParts::add)) {
                // a broken message is logged and whatever was read is applied.
                PridaRiaFlow.LOGGER.warn(
                        "[Blood Bits] dried blood for chunk {} {} could not be read",
                        pack.chunkX(), pack.chunkZ());
            }
            // a whole message never places at once: its tiles go to the queue and no stain is
            // retired here.
            boolean ready = !pack.whole() && ready();
            // retire the stains this message replaces before their dried tiles
            // are placed.
            if (ready) {
                // the stain stays in WAITING here; it is retired before its twin is placed and
                // removed only in the retired loop at the end.
                for (int id : pack.retired()) {
                    Wet condemned = WAITING.get(id);
                    if (condemned != null) BloodSurfaceBatch.retire(condemned);
                }
            }
            for (DriedBlood.Tile tile : touched) {
                byte[] pixels = incoming.tiles.get(tile);
                byte[] before = tiles.tiles.get(tile);
                // any new state of a tile cancels a running wash and a scheduled left-over removal
                // for it.
                tiles.put(tile, pixels, false);
                WASHING.remove(tile);
                LEFT_GOING.removeLong(tile);
                // no pixels means the message removed the tile.
                if (pixels == null) {
                    // a tile that starts washing keeps its routing until washStep unroutes it.
                    if (before == null || !washOut(level, tile, before, now)) {
                        BlockBlood.unroute(tile);
                        // left-over coverage that washOut scheduled to go
                        // keeps its schedule.
                        if (!LEFT_GOING.containsKey(tile))
                            BloodSurfaceBatch.removeDriedLeft(tile);
                    }
                    // a removed tile under water tints it whether or not it washes out.
                    if (before != null) dissolved(level, tile, before);
                    continue;
                }
                // a queued tile is read from the chunk when placed, so a later message's pixels
                // win.
                if (ready) place(level, tile, pixels); else PENDING.add(new Pending(key, tile));
            }
            if (ready) BlockBlood.flush();
            for (DriedBlood.Part part : touchedParts) {
                tiles.put(part, incoming.parts.get(part));
                partBlocks.add(part.block());
            }
            // each affected part block is told whether it still holds any parts.
            for (long block : partBlocks) {
                PartBlood.changed(level, block, !tiles.partsOf(block).isEmpty());
            }
            // HOLDING lists only chunks holding tiles or parts, for replacing after a block layer
            // clear.
            if (!tiles.isEmpty()) HOLDING.add(key);
            else HOLDING.remove(key);
        }
        // retired stains go; ids not reported yet are remembered as shown.
        for (int id : pack.retired()) {
            Wet ended = WAITING.remove(id);
            // an id not yet waiting is remembered, so its stain's later report returns false and
            // does not wait.
            if (ended != null) ended.remove(); else SHOWN.put(id, now);
        }
    }

    /**
     * a removed tile under water: its blood tints the water, and a few clouds
     * of it spawn where it went in.
     */
    private static void dissolved(ClientLevel level, DriedBlood.Tile tile,
            byte[] pixels) {
        BlockPos water = SurfaceWeather.water(level, BlockPos.of(DriedRinse.front(tile)), tile.frame());
        // a tile with no pixels tints nothing and never reaches nextInt(0), which would throw.
        if (water == null || DriedBlood.count(pixels) == 0) return;
        // coverage-weighted: brighter pixels tint the water more than dim ones.
        float strength = 0F;
        // for example, pixels of coverage 255 and 51 give a strength of 1.0 + 0.2 = 1.2.
        for (int i = 0, n = DriedBlood.count(pixels); i < n; i++)
            strength += DriedBlood.coverage(pixels, i) / 255F;
        WaterTint.add(level, water, strength, DriedBlood.rgb(pixels, 0));
        // a cloud at one random pixel, never more than a few per tick.
        long now = level.getGameTime();
        // the cloud count restarts on each new game tick.
        if (cloudTick != now) {
            cloudTick = now;
            clouds = 0;
        }
        if (clouds >= CLOUDS_PER_TICK) return;
        clouds++;
        int at = DriedBlood.texel(pixels, level.random.nextInt(DriedBlood.count(pixels)));
        // the low four bits of the texel pick the a column, the rest the b row; +0.5 centres it.
        // For example, 0x35 gives offsets 5.5/16 and 3.5/16.
        double a = tile.a() + ((at & 15) + 0.5) / 16D;
        double b = tile.b() + ((at >> 4) + 0.5) / 16D;
        SurfaceFrame frame = tile.frame();
        // the plane coordinate is read as millionths of a block, and the cloud sits two sixteenths
        // out along the normal.
        double wall = tile.coordinate() / 1e6D + frame.normalSign * 2 / 16D;
        BloodWaterParticle.spawn(level, new net.minecraft.world.phys.Vec3(
                SurfaceRaster.componentFromAxes(frame, wall, a, b, 0),
                SurfaceRaster.componentFromAxes(frame, wall, a, b, 1),
                SurfaceRaster.componentFromAxes(frame, wall, a, b, 2)),
                DriedBlood.rgb(pixels, 0));
    }
    /** the game tick the clouds are counted for. */
    private static long cloudTick = Long.MIN_VALUE;

    private static int clouds;

    /**
     * fade a removed tile away if water or rain reaches it; water and rain
     * each take their duration from the config. false when nothing fades.
     */
    private static boolean washOut(ClientLevel level, DriedBlood.Tile tile, byte[] pixels,
            long now) {
        // when not ready the caller unroutes the tile at once.
        if (!ready()) return false;
        BlockPos front = BlockPos.of(DriedRinse.front(tile));
        int span;
        // water is checked before rain, so a tile in water under rain takes the water duration.
        if (SurfaceWeather.water(level, front, tile.frame()) != null)
            span = dev.pridaria.flow.geometry.WashTiming.waterTicks(
                BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS));
        else if (dev.pridaria.flow.util.SurfaceWeather.rainedOn(level, front))
            span = dev.pridaria.flow.geometry.WashTiming.rainTicks(
                BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_DURATION_TICKS));
        else return false;
        var result = BloodSurfaceBatch.placeDried(level, tile, pixels);
        if (!result.left().isEmpty()) {
            BloodSurfaceBatch.washDriedLeft(tile, span);
            // the left-over coverage goes once the wash has run.
            LEFT_GOING.put(tile, now + span + 1L);
        }
        // nothing placed: nothing to fade.
        if (result.placed().isEmpty()) return false;
        WASHING.put(tile, new WashOut(result.placed(), now, span));
        return true;
    }

    /** step every washing tile's coverage down; a tile with nothing left is unrouted. */
    private static void washStep(long now) {
        var pixels = WASHING.entrySet().iterator();
        while (pixels.hasNext()) {
            var entry = pixels.next();
            DriedBlood.Tile tile = entry.getKey();
            WashOut out = entry.getValue();
            int span = out.span();
            long elapsed = now - out.start();
            java.util.ArrayList<BlockBlood.Placed> rest = new java.util.ArrayList<>(out.placed().size());
            // once the span has run, rest stays empty and the tile is unrouted and dropped below.
            if (elapsed < span) {
                // the seed depends only on the tile, so every step recomputes the same end for
                // each pixel and a pixel's fade never jumps back up; adding the placed index gives
                // each pixel of the tile its own clock.
                long stream = tile.hashCode() * 0x9E3779B97F4A7C15L;
            for (BlockBlood.Placed placed : out.placed()) {
                // each pixel answers to its own clock, so pixels of one tile
                // do not all go at once.
                int end = dev.pridaria.flow.geometry.WashTiming
                    .pixelEnd(stream + placed.index(), placed.coverage(), span);
                double shown = dev.pridaria.flow.geometry.WashTiming.shown(end, elapsed,
                    dev.pridaria.flow.geometry.WashTiming.PIXEL_FADE_TICKS);
                // coverage always scales the coverage first placed, since the WashOut keeps the
                // original list and only the routed copy shrinks. For example, coverage 200 at
                // shown 0.5 routes 100.
                int coverage = (int) Math.round(placed.coverage() * shown);
                // a pixel that rounds to zero drops out of the routed list.
                if (coverage > 0) rest.add(coverage == placed.coverage() ? placed
                        : new BlockBlood.Placed(placed.match(), coverage, placed.color(),
                            placed.index(), placed.dry()));
            }
            }
            if (rest.isEmpty()) {
                BlockBlood.unroute(tile);
                pixels.remove();
            }
            else BlockBlood.routeDried(tile, rest);
        }
    }

    /**
     * place a stored tile: route what the surfaces took, and keep the
     * coverage they could not take as left-over.
     */
    private static void place(ClientLevel level, DriedBlood.Tile tile, byte[] pixels) {
        var result = BloodSurfaceBatch.placeDried(level, tile, pixels);
        BlockBlood.routeDried(tile, result.placed());
        BloodSurfaceBatch.putDriedLeft(level,
            tile, result.left(), result.rgb());
    }

    /**
     * a living stain dried: report its pixels to the server, those on parts as
     * part faces. true when the stain should wait for its dried twin, false
     * when there is no level or the twin already showed.
     */
    static boolean dried(BloodDropParticle stain, int id,
            java.util.Map<SurfaceRaster.Plane, PuddleMask> fields) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        meet(level);
        java.util.ArrayList<DriedPackets.Plane> planes = new java.util.ArrayList<>(fields.size());
        // pixels lying on parts go as part faces, and their cells are left out of the planes
        // below.
        var parts = BloodSurfaceBatch.onParts(stain, fields);
        int pixels = 0;
        for (var part : parts.faces()) pixels += part.texel().length;
        for (var entry : fields.entrySet()) {
            var cells = entry.getValue().cells();
            var occupied = parts.keys().getOrDefault(entry.getKey(), java.util.Set.of());
            int n = 0;
            for (var cell : cells.entrySet())
                if (cell.getValue() > 0 && !occupied.contains(cell.getKey())) n++;
            if (n == 0) continue;
            int[] x = new int[n], z = new int[n];
            byte[] c = new byte[n];
            int at = 0;
            for (var cell : cells.entrySet()) {
                int value = cell.getValue();
                if (value <= 0 || occupied.contains(cell.getKey())) continue;
                long key = cell.getKey();
                x[at] = dev.pridaria.flow.geometry.PuddleMask.x(key);
                z[at] = dev.pridaria.flow.geometry.PuddleMask.z(key);
                // a positive value never becomes 0 and anything above 255 saturates, so it fits
                // one unsigned byte.
                c[at++] = (byte) Math.max(1, Math.min(255, value));
            }
            planes.add(new DriedPackets.Plane(entry.getKey().frame().ordinal(),
                    entry.getKey().coordinate(), x, z, c));
            pixels += n;
        }
        // the report goes whenever there is anything in it, even when every
        // pixel lies on parts.
        if (!planes.isEmpty() || !parts.faces().isEmpty()) {
            OUTBOX.add(new DriedPackets.Report(id, stain.parent(), planes,
                parts.faces()));
            outboxPixels += pixels;
        }
        // the twin already arrived, so the stain is not held.
        if (SHOWN.containsKey(id)) {
            SHOWN.remove(id);
            return false;
        }
        WAITING.put(id, print(stain));
        return true;
    }

    private static Wet print(BloodDropParticle stain) {
        return stain;
    }

    /**
     * a print dried: report its pixels to the server with its kind and entity.
     * true when the print should wait for its dried twin.
     */
    static boolean driedPrint(Wet print, int id, int subject,
            int kind, int entity, java.util.Map<SurfaceRaster.Plane, PuddleMask> fields) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        meet(level);
        java.util.ArrayList<DriedPackets.Plane> planes = new java.util.ArrayList<>(fields.size());
        int pixels = 0;
        for (var entry : fields.entrySet()) {
            var cells = entry.getValue().cells();
            int n = 0;
            for (int value : cells.values())
                if (value > 0) n++;
            if (n == 0) continue;
            int[] x = new int[n], z = new int[n];
            byte[] c = new byte[n];
            int at = 0;
            for (var cell : cells.entrySet()) {
                int value = cell.getValue();
                if (value <= 0) continue;
                x[at] = dev.pridaria.flow.geometry.PuddleMask.x(cell.getKey());
                z[at] = dev.pridaria.flow.geometry.PuddleMask.z(cell.getKey());
                c[at++] = (byte) Math.max(1, Math.min(255, value));
            }
            planes.add(new DriedPackets.Plane(entry.getKey().frame().ordinal(),
                    entry.getKey().coordinate(), x, z, c));
            pixels += n;
        }
        // a print with no pixels reports nothing and does not wait.
        if (planes.isEmpty()) return false;
        OUTBOX.add(new DriedPackets.Report(id, subject, planes,
                java.util.List.of(), kind, entity));
        outboxPixels += pixels;
        if (SHOWN.containsKey(id)) {
            SHOWN.remove(id);
            return false;
        }
        WAITING.put(id, print);
        return true;
    }

    /** report one step of an entity to the server. */
    static void stepped(int entity, int subject, double sideways, double along,
            double up) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        meet(level);
        // a step carries no pixels, so the outbox pixel count is unchanged.
        OUTBOX.add(new DriedPackets.Report(DriedPackets.Report.step(sideways, along, up),
                subject, java.util.List.of(), java.util.List.of(),
                3, entity));
    }

    /** a stain lay down: it ends on the next tick if already cleared, else it is remembered by id. */
    static void lying(int id, Wet stain) {
        // id 0 is never tracked.
        if (id == 0) return;
        if (!CLEARED.isEmpty() && CLEARED.containsKey(id)) {
            ENDING.add(stain);
            return;
        }
        LYING.put(id, stain);
    }

    /** forget a stain that ended, if it is still the one held for its id. */
    static void gone(int id, Wet stain) {
        // compared by identity, so a newer stain under the same id keeps its entry.
        if (WAITING.get(id) == stain) WAITING.remove(id);
        if (LYING.get(id) == stain) LYING.remove(id);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // finally records the timing even when the tick throws.
        long timed = BloodTimings.start();
        try {
            tick();
        } finally {
            BloodTimings.stop(BloodTimings.Work.DRIED_TICK, timed);
        }
    }

    private static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        meet(level);
        if (!ENDING.isEmpty()) {
            // stains cleared before they lay down end now, unless they
            // already died.
            boolean ready = ready();
            for (Wet stain : ENDING) {
                // a particle that already died is skipped.
                if (stain instanceof net.minecraft.client.particle.Particle living
                        && !living.isAlive()) continue;
                if (ready) BloodSurfaceBatch.retire(stain);
                stain.remove();
            }
            ENDING.clear();
            if (ready) BlockBlood.flush();
        }
        // clears are aged every 64 ticks, so one is kept between 400 and about 463 ticks.
        if (!CLEARED.isEmpty() && (level.getGameTime() & 63L) == 0L)
            CLEARED.values().removeIf(t -> level.getGameTime() - t > CLEARED_TICKS);
        // reports are sent even while placing is not ready.
        if (!OUTBOX.isEmpty()) send();
        if (!ready()) return;
        // any change in the clear count, not only a rise, replaces everything.
        if (clears != BlockBlood.clears()) {
            clears = BlockBlood.clears();
            // the block layer was cleared: stop every wash and queue every
            // held tile to be placed again.
            for (DriedBlood.Tile tile : WASHING.keySet()) BlockBlood.unroute(tile);
            WASHING.clear();
            for (DriedBlood.Tile tile : LEFT_GOING.keySet())
                BloodSurfaceBatch.removeDriedLeft(tile);
            LEFT_GOING.clear();
            // chunks not loaded are skipped but stay in HOLDING.
            for (long key : HOLDING) {
                LevelChunk live = level.getChunkSource().getChunk(
                        net.minecraft.world.level.ChunkPos.getX(key),
                        net.minecraft.world.level.ChunkPos.getZ(key), false);
                DriedTiles tiles = live == null ? null : ((DriedChunk) live).bloodmarks$dried();
                if (tiles == null) continue;
                for (DriedBlood.Tile tile : tiles.tiles.keySet()) PENDING.add(new Pending(key, tile));
            }
        }
        // place queued tiles within a time budget per tick.
        if (!PENDING.isEmpty()) {
            long started = System.nanoTime();
            var pending = PENDING.iterator();
            // the budget is checked before each tile, so one slow placement can run past 1.5 ms.
            while (pending.hasNext() && System.nanoTime() - started < PLACE_NANOS_PER_TICK) {
                Pending next = pending.next();
                // removed before placing: a tile whose chunk is gone or whose pixels were cleared
                // is dropped, not retried.
                pending.remove();
                LevelChunk live = level.getChunkSource().getChunk(
                        net.minecraft.world.level.ChunkPos.getX(next.chunk()),
                        net.minecraft.world.level.ChunkPos.getZ(next.chunk()), false);
                DriedTiles tiles = live == null ? null : ((DriedChunk) live).bloodmarks$dried();
                byte[] pixels = tiles == null ? null : tiles.tiles.get(next.tile());
                if (pixels != null) {
                    place(level, next.tile(), pixels);
                }
            }
            BlockBlood.flush();
        }
        // tiles washing out fade a step every few ticks.
        if (!WASHING.isEmpty() && level.getGameTime() % WASH_STEP_TICKS == 0L) {
            long now = level.getGameTime();
            washStep(now);
            BlockBlood.flush();
        }
        // left-over coverage goes once its wash has run.
        if (!LEFT_GOING.isEmpty()) {
            var leaving = LEFT_GOING.object2LongEntrySet().iterator();
            while (leaving.hasNext()) {
                var entry = leaving.next();
                if (level.getGameTime() < entry.getLongValue()) continue;
                BloodSurfaceBatch.removeDriedLeft(entry.getKey());
                leaving.remove();
            }
        }
        // shown ids are aged every 64 ticks and forgotten after 1200.
        if (!SHOWN.isEmpty() && (level.getGameTime() & 63L) == 0L)
            SHOWN.values().removeIf(t -> level.getGameTime() - t > 1200L);
    }

    /** send every waiting report, batched by pixel count and report count. */
    private static void send() {
        java.util.ArrayList<DriedPackets.Report> batch = new java.util.ArrayList<>();
        int pixels = 0;
        for (DriedPackets.Report report : OUTBOX) {
            int n = report.pixels();
            // start a new message before this report would overfill the
            // current one.
            if (!batch.isEmpty() && (pixels + n > PIXELS_PER_MESSAGE
                    || batch.size() >= REPORTS_PER_MESSAGE)) {
                BloodNetwork.driedReports(new DriedPackets.Reports(batch));
                batch = new java.util.ArrayList<>();
                pixels = 0;
            }
            // a report too big for any message is dropped.
            if (n > PIXELS_PER_MESSAGE) continue;
            batch.add(report);
            pixels += n;
        }
        if (!batch.isEmpty()) BloodNetwork.driedReports(new DriedPackets.Reports(batch));
        // the outbox always empties, dropped reports included.
        OUTBOX.clear();
        outboxPixels = 0;
    }

    @SubscribeEvent
    public static void unloadChunk(ChunkEvent.Unload event) {
        // only chunks of the level the state belongs to are handled.
        if (!(event.getLevel() instanceof ClientLevel level) || level != world
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        java.util.function.Predicate<DriedBlood.Tile> here = tile -> {
            long front = DriedRinse.front(tile);
            // a tile belongs to the chunk of its front block; the shift gives chunk coordinates,
            // so block 17 is chunk 1 and block -1 is chunk -1.
            return BlockPos.getX(front) >> 4 == chunk.getPos().x
                    && BlockPos.getZ(front) >> 4 == chunk.getPos().z;
        };
        if (!WASHING.isEmpty())
            WASHING.keySet().removeIf(tile -> { if (!here.test(tile)) return false;
                BlockBlood.unroute(tile); return true; });
        if (!LEFT_GOING.isEmpty())
            LEFT_GOING.keySet().removeIf(tile -> { if (!here.test(tile)) return false;
                BloodSurfaceBatch.removeDriedLeft(tile); return true; });
        DriedTiles tiles = ((DriedChunk) chunk).bloodmarks$dried();
        if (tiles == null) return;
        for (DriedBlood.Tile tile : tiles.tiles.keySet()) {
            BlockBlood.unroute(tile);
            BloodSurfaceBatch.removeDriedLeft(tile);
        }
        for (long block : tiles.partBlocks()) PartBlood.forget(block);
        // queued tiles of this chunk stay in PENDING and are dropped when reached, since the chunk
        // no longer loads.
        HOLDING.remove(chunk.getPos().toLong());
    }

    @SubscribeEvent
    public static void unloadLevel(LevelEvent.Unload event) {
        if (event.getLevel() != world) return;
        PENDING.clear();
        HOLDING.clear();
        WAITING.clear();
        LYING.clear();
        CLEARED.clear();
        ENDING.clear();
        SHOWN.clear();
        OUTBOX.clear();
        WASHING.clear();
        LEFT_GOING.clear();
        // with no level held, the next meet clears again.
        world = null;
        PartBlood.clear();
    }
}
