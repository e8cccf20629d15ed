/*
 * Client-side ground blood. Drops, footprints and dried tiles put per-plane coverage masks into
 * one shared SurfaceUnion. Tick and frame events flush that union, hand changed tiles to a
 * background visual stage (or, with detached ground off, let the render pass lay them), and poll a
 * weather queue that washes tiles in water and rain. Laying turns a tile's mask into world-space
 * pixel quads, placed on the model faces around the block beneath or flat on the plane. render()
 * then draws them as an atlas mesh, as queued flat images or as per-pixel quads. With block models
 * on, pixels that match a block model are routed to BlockBlood, and LEFT, LEAVING and REPLACED
 * keep a departing tile's routes until a successor is routed or a timeout passes. All state is
 * static and bound to one ClientLevel, and a contribution from another level clears everything
 * first.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.CeilingDrips;
import dev.pridaria.flow.geometry.DecalCoordinates;
import dev.pridaria.flow.geometry.DecalSide;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.GeometryWarmup;
import dev.pridaria.flow.geometry.GroundEmissionDiagnostics;
import dev.pridaria.flow.geometry.ModelDecals;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.geometry.PixelDrips;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.ShipPlacing;
import dev.pridaria.flow.geometry.SolePrint;
import dev.pridaria.flow.geometry.SurfaceFlatTile;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfacePixel;
import dev.pridaria.flow.geometry.SurfaceQuadBatch;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.geometry.SurfaceRunoff;
import dev.pridaria.flow.geometry.SurfaceUnion;
import dev.pridaria.flow.geometry.SurfaceVisualStage;
import dev.pridaria.flow.geometry.WashTiming;
import dev.pridaria.flow.geometry.WaterCoverage;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.util.DueQueue;
import dev.pridaria.flow.util.SurfaceWeather;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Animated blood surface renderer with one retained-mode animation and draw submission path. */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodSurfaceBatch {
    /**
     * The merged coverage of every owner (drop particle, footprint owner or dried tile), keyed by
     * owner, with one combined mask per tile available through meshes(). Every put, remove and
     * wash below goes through this single instance.
     */
    private static final SurfaceUnion<Object> UNION = new SurfaceUnion<>();
    /**
     * Packed light per block position, keyed by BlockPos.asLong(). render() clears it whenever the
     * game time differs from lightTick, so a value is sampled at most once per position per tick.
     */
    private static final Long2IntOpenHashMap LIGHTS = new Long2IntOpenHashMap();
    /**
     * Scratch position shared by light(), onBlended(), onSeeThrough() and the render loop. Each of
     * them sets all three coordinates before reading it, so no caller depends on a value left by
     * another.
     */
    private static final BlockPos.MutableBlockPos LIGHT_POS = new BlockPos.MutableBlockPos();
    /**
     * Tiles waiting for a water and rain check, each with the tick at which it falls due.
     * afterTick polls only due tiles and every handled tile schedules itself again, so the queue
     * keeps revisiting tiles until they are gone from the union.
     */
    private static final DueQueue<SurfaceUnion.Tile> WEATHER = new DueQueue<>();
    /**
     * Cap on due tiles handled by one afterTick. Tiles beyond it stay due and are taken on later
     * ticks.
     */
    static final int WEATHER_PER_TICK = 96;
    /**
     * Tiles changed since the last afterTick, gathered from every flush. afterTick queues each one
     * for weather at the current tick unless it is already queued or no longer has a mesh, then
     * empties the set.
     */
    private static final Set<SurfaceUnion.Tile> WEATHER_NEW = new HashSet<>();
    /**
     * The level all retained state belongs to. put, putPrint and putDriedLeft clear everything
     * when a different level arrives, and most queries return nothing while this is null or
     * another level.
     */
    private static ClientLevel world;
    /**
     * Game time at which LIGHTS was last cleared. Long.MIN_VALUE never matches a real tick, so the
     * first render clears the cache.
     */
    private static long lightTick = Long.MIN_VALUE;
    /**
     * Samples the timings of each render() call. A non-null report from sample() makes render()
     * log a slow-emission warning.
     */
    private static final GroundEmissionDiagnostics EMISSION_DIAGNOSTICS = new GroundEmissionDiagnostics();
    /** {@code -Dbloodmarks.detachedGround=false} lays ground blood on the render thread instead of a stage. */
    static final boolean DETACHED = !"false".equalsIgnoreCase(
            System.getProperty("bloodmarks.detachedGround"));
    /** Ground stage pump budget per tick. */
    static final long HAND_NANOS_PER_TICK = 2_000_000L;
    /**
     * Stage pumping budget per frame, shared by handOff(true) and render(). frameHanded records
     * what handOff already spent, and render pumps only the remainder: after a 300 000 ns
     * hand-off, render gets 200 000 ns.
     */
    static final long HAND_NANOS_PER_FRAME = 500_000L;

    static {
        // The union blends visually by itself only when ground blood is laid on the render thread,
        // that is when DETACHED is false.
        UNION.visualBlend(!DETACHED);
    }
    /** {@code -Dbloodmarks.groundMesh=false} turns off the combined ground mesh. */
    static final boolean MESHED = DETACHED
            && !"false".equalsIgnoreCase(System.getProperty("bloodmarks.groundMesh"));
    /**
     * Set whenever laid tiles, flat images, recoloured tiles, retired owners or the model mode
     * change. rebuildMesh clears it only when the atlas build returns 0, and while it stays set
     * render walks every shown tile rather than PIXEL_TILES.
     */
    private static boolean meshDirty = true;
    /**
     * Tick of the last complete mesh build. render rebuilds a clean mesh anyway once 20 ticks have
     * passed since then.
     */
    private static long meshBuiltTick = Long.MIN_VALUE;
    /** Earliest tick to retry a mesh build that could not finish. */
    private static long meshRetryTick = Long.MIN_VALUE;
    /**
     * Tiles the last mesh build left to the per-pixel path: tiles on ships and tiles without a
     * flat image. While the mesh is clean, render walks only these.
     */
    private static final ArrayList<SurfaceUnion.Tile> PIXEL_TILES = new ArrayList<>();
    /**
     * Created on first use by stage(). clear() empties it but keeps the instance.
     */
    private static SurfaceVisualStage<Read, Ready> stage;
    /**
     * Set on the first failure the stage reports, so the warning is logged once per run.
     */
    private static boolean stageFailed;
    /**
     * Counter behind warmUpSpace(). Each call advances it, cycling through three runoff spaces.
     */
    private static int warmUpSpaces;
    /** Reused buffer for ship-transformed pixel corners. */
    private static double[] SHIP_CORNERS = new double[12];
    /** Colours laid by muddy footprints, which dry as mud. */
    private static final IntOpenHashSet MUD = new IntOpenHashSet();
    /** Shown rgb per colour and shade. */
    private static final Long2IntOpenHashMap SHOWN = new Long2IntOpenHashMap();
    private static final int NOT_SHOWN = Integer.MIN_VALUE;

    static {
        // Without this default, a missing key would read as 0, which is black, a real colour. The
        // sentinel lets shown() tell a cache miss from a cached black.
        SHOWN.defaultReturnValue(NOT_SHOWN);
    }
    /** Nanoseconds of stage pumping already spent in this frame. */
    private static long frameHanded;

    /**
     * Creates the ground stage on first call. The stage is given read() to query the world and
     * build() to lay a tile, and a listener keeps LAID and FLATS in step with what it shows.
     */
    private static SurfaceVisualStage<Read, Ready> stage() {
        SurfaceVisualStage<Read, Ready> known = stage;
        if (known != null) {
            return known;
        }
        // Two worker threads on machines reporting at least eight processors, otherwise one.
        int threads = Runtime.getRuntime().availableProcessors() >= 8 ? 2 : 1;
        return stage = new SurfaceVisualStage<>("Blood Bits ground", threads, 4096,
                BloodSurfaceBatch::read, BloodSurfaceBatch::build,
                new SurfaceVisualStage.Listener<>() {
                    // Called when the stage shows a tile's new result. The laid pixels and baked
                    // flat replace the cached ones, and the mesh has to be rebuilt because its
                    // contents changed.
                    @Override
                    public void shown(SurfaceUnion.Tile tile, PuddleMask mask, Ready ready) {
                        meshDirty = true;
                        LAID.put(tile, ready.laid());
                        if (ready.flat() != null) {
                            FLATS.put(tile, ready.flat());
                        } else {
                            // A result with no flat removes any older image, so render() bakes
                            // again instead of drawing a stale one.
                            FLATS.remove(tile);
                        }
                        // A tile shown at a place others are leaving takes over from them.
                        taken(tile);
                    }

                    // A tile left the display. Its caches are dropped, but a routed tile is not
                    // unrouted here: it is marked as leaving, so its block-model blood stays until
                    // a successor takes over or LEAVING_TICKS pass.
                    @Override
                    public void gone(SurfaceUnion.Tile tile) {
                        meshDirty = true;
                        LAID.remove(tile);
                        FLATS.remove(tile);
                        // leaving() needs the current game time, so a routed tile gone while no
                        // level is held keeps its route until sweep() or clear() removes it.
                        if (ROUTED.containsKey(tile) && world != null) {
                            leaving(tile, world.getGameTime());
                        }
                    }

                    // Stage waits are recorded as ground-wait time on the calling thread.
                    @Override
                    public void waited(long nanos) {
                        BloodTimings.note(BloodTimings.Work.GROUND_WAIT, nanos);
                    }

                    // Preparation time is recorded as background ground-job work, not as frame
                    // time.
                    @Override
                    public void prepared(long nanos) {
                        BloodTimings.background(BloodTimings.Work.GROUND_JOB, nanos);
                    }

                    // Logs only the first failure. After that, stageFailed stays true until the
                    // class is reloaded.
                    @Override
                    public void failed(Throwable problem) {
                        if (stageFailed) {
                            return;
                        }
                        stageFailed = true;
                        PridaRiaFlow.LOGGER.warn("Ground blood failed in the background; "
                                + "it is prepared on the game thread instead", problem);
                    }
                });
    }

    // What the world read for one tile found.
    private record Read(Around around, boolean blended, boolean seeThrough) { }

    /**
     * Runs the world queries for one tile and times them as AROUND work. When model faces exist,
     * the blended and see-through flags are set false, because lay() then takes the face path and
     * never reads them.
     */
    private static Read read(SurfaceUnion.Tile tile) {
        long reading = BloodTimings.start();
        try {
            Around around = around(world, tile);
            return around != null
                    ? new Read(around, false, false)
                    : new Read(null, onBlended(world, tile), onSeeThrough(world, tile));
        } finally {
            BloodTimings.stop(BloodTimings.Work.AROUND, reading);
        }
    }

    /**
     * Lays a tile for the stage. A fresh call queries through the new Read. Otherwise the previous
     * faces are reused, but only when the covered keys match exactly: keys {k1, k2} with new
     * coverages lay again cheaply, while any added or lost key returns null.
     */
    private static Ready build(SurfaceUnion.Tile tile, PuddleMask mask,
                               Ready before, Read read, boolean fresh) {
        Laid previous = before == null ? null : before.laid();
        Laid laid;
        if (fresh) {
            // Passing the previous Laid lets lay() keep its pixels when the Around instance and
            // the key set are both unchanged.
            laid = lay(null, tile, mask, previous, read);
        } else {
            if (previous == null
                    || !previous.mask().cells().keySet().equals(mask.cells().keySet())) {
                return null;
            }
            // Reuses the previous Around instance itself, so lay() takes its reuse branch and only
            // the coverages and draws change.
            laid = lay(null, tile, mask, previous,
                    new Read(previous.around(), false, false));
        }
        // Boolean.parseBoolean is true only for "true" in any case. With the property unset the
        // default applies and flats are baked, but any other value such as "yes" turns baking off.
        return new Ready(laid, Boolean.parseBoolean(
                System.getProperty("bloodmarks.textureGround", "true")) ? flat(tile, laid) : null);
    }

    private record Ready(Laid laid, Flat flat) { }

    /**
     * Returns a runoff space of one of three shapes in turn: the raw box list, an immutable copy
     * of it, and a copy that is empty below y 60. The fourth call gives the first shape again.
     */
    public static SurfaceRunoff.Space warmUpSpace() {
        return switch (warmUpSpaces++ % 3) {
            case 0 -> new BloodSurfaceAccess.RunoffSpace(pos -> warmUpBoxes(pos));
            case 1 -> new BloodSurfaceAccess.RunoffSpace(pos -> List.copyOf(warmUpBoxes(pos)));
            default -> new BloodSurfaceAccess.RunoffSpace(
                    pos -> pos.getY() < 60 ? List.of() : List.copyOf(warmUpBoxes(pos)));
        };
    }

    /**
     * Turns each six-value box from GeometryWarmup into an AABB, read as min x, y, z followed by
     * max x, y, z.
     */
    private static List<AABB> warmUpBoxes(BlockPos pos) {
        ArrayList<AABB> boxes = new ArrayList<>();
        for (double[] box : GeometryWarmup.boxes(pos.getX(), pos.getY(), pos.getZ())) {
            boxes.add(new AABB(box[0], box[1], box[2], box[3], box[4], box[5]));
        }
        return boxes;
    }

    /**
     * With DETACHED on, creates the stage ahead of first use. Otherwise it does nothing.
     */
    public static void prepareStage() {
        if (DETACHED) {
            stage();
        }
    }

    /**
     * Runs the laying and flat-baking code on a synthetic tile for the given number of rounds,
     * without touching the union or any retained cache. The runoff space is reset to null first.
     */
    public static void warmUp(int rounds) {
        BloodSurfaceAccess.runoffSpace(null);
        // Exercises the laying and flat-baking paths on a synthetic tile.
        SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(SurfaceFrame.UP, 64);
        SurfaceUnion.Tile tile = new SurfaceUnion.Tile(plane, 3, 9, 0x980000);
        ArrayList<ModelDecals.Face> faces = new ArrayList<>();
        // Three faces are given: a full face on the plane, a half-width face half a block below
        // it, and a tilted face that is opaque only for s between 0.4 and 0.6.
        faces.add(ModelDecals.Face.of(new double[] {
                9, 64, 3, 9, 64, 4, 10, 64, 4, 10, 64, 3
        }, 0, 1, 0, Opacity.whole(16, 16)));
        faces.add(ModelDecals.Face.of(new double[] {
                9.5, 63.5, 3, 9.5, 63.5, 4, 10, 63.5, 4, 10, 63.5, 3
        }, 0, 1, 0, Opacity.whole(8, 16)));
        faces.add(ModelDecals.Face.of(new double[] {
                9.1, 64, 3.1, 9.1, 65, 3.1, 9.9, 65, 3.9, 9.9, 64, 3.9
        }, -0.7, 0, 0.7, Opacity.of((s, t) -> s > 0.4 && s < 0.6, 16, 16)));
        // Any face that Face.of did not build is dropped before the anchor and layer lists are
        // sized, keeping all three lists in step.
        faces.removeIf(Objects::isNull);
        ArrayList<Anchor> anchors = new ArrayList<>();
        ArrayList<Boolean> layers = new ArrayList<>();
        // Every face gets no anchor and a false blended flag, so no pixel is carried and none goes
        // to the blended pass.
        for (int i = 0; i < faces.size(); i++) {
            anchors.add(null);
            layers.add(Boolean.FALSE);
        }
        SurfaceFrame f = plane.frame();
        for (int round = 0; round < rounds; round++) {
            // A new Around each round means lay() cannot reuse pixels across rounds by identity.
            Around around = new Around(faces, anchors, layers,
                    new ModelDecals.Facing(faces, f.normalAxis, f.uAxis, f.vAxis, f.normalSign,
                            tile.a(), tile.a() + 1, tile.b(), tile.b() + 1));
            HashMap<Long, Integer> cells = new HashMap<>();
            HashMap<Long, Integer> faded = new HashMap<>();
            // Pixels 48 to 63 by 144 to 159 are exactly the 16 by 16 pixels of the tile at a = 3,
            // b = 9, because 48 / 16 = 3 and 144 / 16 = 9.
            for (int u = 48; u < 64; u++) {
                for (int v = 144; v < 160; v++) {
                    // Leaves a moving pattern of holes. For u = 48, v = 144 in round 0, 336 + 432
                    // = 768 and 768 % 5 = 3, so the pixel is kept with coverage 34 + 17 * (192 %
                    // 6) = 34 and faded coverage 17 + 17 * (192 % 3) = 17.
                    if ((u * 7 + v * 3 + round) % 5 != 0) {
                        cells.put(PuddleMask.key(u, v), 34 + 17 * ((u + v + round) % 6));
                        faded.put(PuddleMask.key(u, v), 17 + 17 * ((u + v) % 3));
                    }
                }
            }
            PuddleMask mask = PuddleMask.of(cells);
            Read read = new Read(around, false, false);
            Laid laid = lay(null, tile, mask, null, read);
            flat(tile, laid);
            // faded has the same keys as cells and the same Around, so this lay takes the
            // pixel-reuse branch with new coverages.
            flat(tile, lay(null, tile, PuddleMask.of(faded), laid, read));
            // With no model faces this lay takes the flat path. It alternates blended, and in
            // every third round the see-through branch returns an empty Laid.
            flat(tile, lay(null, tile, mask, null, new Read(null, round % 2 == 0, round % 3 == 0)));
        }
    }

    /**
     * Builds the atlas mesh from every shown tile that has a laid footprint. With models on, each
     * tile is first reduced to its ground remainder from rest(). Ship tiles and tiles without a
     * flat image go to PIXEL_TILES for the per-pixel loop.
     */
    private static void rebuildMesh(ClientLevel level, Map<SurfaceUnion.Tile, PuddleMask> tiles,
                                    Vec3 eye, boolean models) {
        PIXEL_TILES.clear();
        ArrayList<SurfaceTileAtlas.MeshTile> flat = new ArrayList<>();
        for (Map.Entry<SurfaceUnion.Tile, PuddleMask> entry : tiles.entrySet()) {
            SurfaceUnion.Tile tile = entry.getKey();
            Laid laid = LAID.get(tile);
            // && binds tighter than ||. With models on, laid is replaced by its ground remainder,
            // and a tile fully placed on block models (rest returns null) is left out of both the
            // mesh and PIXEL_TILES.
            if (laid == null || models && (laid = rest(level, tile, laid)) == null) {
                continue;
            }
            // Ships move and rotate, so they keep the per-pixel path.
            if (onShip(tile)) {
                PIXEL_TILES.add(tile);
                continue;
            }
            Flat image = FLATS.get(tile);
            // Flats are matched to their Laid by identity, so any new Laid, including the reduced
            // one from rest(), gets a fresh image.
            if (image == null || image.source() != laid) {
                image = flat(tile, laid);
                FLATS.put(tile, image);
            }
            // A null image means flat() found a carried, blended or one-sided draw, or the raster
            // gave no image.
            if (image.image() == null) {
                PIXEL_TILES.add(tile);
            } else {
                flat.add(new SurfaceTileAtlas.MeshTile(tile, image.image(),
                        image.corners(), shown(tile), light(level, tile)));
            }
        }
        // The camera position is floored to whole blocks before it is passed to the build.
        int built = SurfaceTileAtlas.build(flat, Math.floor(eye.x),
                Math.floor(eye.y), Math.floor(eye.z));
        // Only a 0 result counts as built. A 2 delays the next attempt by 10 ticks, and any other
        // non-zero result stays dirty, to be retried by the next frame whose tick has reached
        // meshRetryTick.
        meshDirty = built != 0;
        if (!meshDirty) {
            meshBuiltTick = level.getGameTime();
        } else if (built == 2) {
            meshRetryTick = level.getGameTime() + 10L;
        }
    }

    /** The packed light a footprint shows, sampled the way the per-pixel path samples it. */
    private static int light(ClientLevel level, SurfaceUnion.Tile tile) {
        // Samples at the tile centre, 0.002 of a block off the plane on the side the normal points
        // to. It uses the same position and LIGHTS cache as the render loop, so mesh tiles and
        // per-pixel tiles at one spot get the same light.
        SurfaceFrame f = tile.plane().frame();
        double lightN = tile.plane().height() + 0.002 * f.normalSign;
        LIGHT_POS.set(DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b() + 0.5, 0)),
                DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b() + 0.5, 1)),
                DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b() + 0.5, 2)));
        long key = LIGHT_POS.asLong();
        // containsKey comes before put because the map's default return of 0 is itself a valid
        // packed light, so get() alone cannot tell a miss.
        if (!LIGHTS.containsKey(key)) {
            LIGHTS.put(key, LevelRenderer.getLightColor(level, LIGHT_POS));
        }
        return LIGHTS.get(key);
    }

    /**
     * All members are static, so no instance is ever made.
     */
    private BloodSurfaceBatch() {
    }

    /**
     * The tile's box moved by the ship placing, used for the frustum test of ship-carried tiles.
     */
    private static AABB shipBox(ShipPlacing ship, double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ) {
        double[] box = ship.bounds(minX, minY, minZ, maxX, maxY, maxZ, null);
        return new AABB(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /**
     * Asks Ships.far about the tile centre's x and z on the plane. rebuildMesh keeps these tiles
     * out of the static atlas mesh.
     */
    private static boolean onShip(SurfaceUnion.Tile tile) {
        SurfaceFrame f = tile.plane().frame();
        double n = tile.plane().height();
        return Ships.far(
                SurfaceRaster.componentFromAxes(f, n, tile.a() + 0.5, tile.b() + 0.5, 0),
                SurfaceRaster.componentFromAxes(f, n, tile.a() + 0.5, tile.b() + 0.5, 2));
    }

    static void put(ClientLevel level, BloodDropParticle owner,
                    Map<SurfaceRaster.Plane, PuddleMask> mask, int color, float alpha) {
        // A drop without a shade argument contributes at shade 0, which shown() draws as the raw
        // colour.
        put(level, owner, mask, color, alpha, 0);
    }

    /** Contributes an owner's coverage to the union. */
    static void put(ClientLevel level, BloodDropParticle owner,
                    Map<SurfaceRaster.Plane, PuddleMask> mask, int color, float alpha, int shade) {
        // The first contribution from a different level clears all state from the old one before
        // being accepted.
        if (world != level) {
            if (world != null) {
                clear();
            }
            world = level;
        }
        // Alpha from 0 to 1 is stored as 0 to 255. For example, 0.5 gives Math.round(127.5) = 128.
        UNION.put(owner, mask, color, Math.round(alpha * 255.0f), shade);
    }

    /** Contributes a footprint; mud colours are remembered so they dry as mud. */
    static void putPrint(ClientLevel level, Object owner,
                         Map<SurfaceRaster.Plane, PuddleMask> mask, int color, float alpha,
                         int shade, boolean mud) {
        // Same level switch as put().
        if (world != level) {
            if (world != null) {
                clear();
            }
            world = level;
        }
        // Only the first mud footprint of a colour clears SHOWN. Later footprints of that colour
        // find it already in MUD.
        if (mud && MUD.add(color)) {
            SHOWN.clear();
        }
        UNION.put(owner, mask, color, Math.round(alpha * 255.0f), shade);
    }

    /** Hands trodden wet pixels back to the drops holding them; returns the amount taken. */
    static double tread(ClientLevel level, SurfaceRaster.Plane plane, LongCollection keys) {
        // Returns 0 for another level or an empty key set, without asking the union.
        if (world != level || keys.isEmpty()) {
            return 0;
        }
        double taken = 0;
        // Only wet drop particles are asked for their pixels. Each drop's trodden() answer is
        // added to the total.
        for (Map.Entry<Object, Set<SurfacePixel>> entry : UNION.holding(plane, keys,
                owner -> owner instanceof BloodDropParticle drop && drop.wet()).entrySet()) {
            taken += ((BloodDropParticle) entry.getKey()).trodden(entry.getValue());
        }
        return taken;
    }

    static SurfaceUnion.Under<Object> under(ClientLevel level, SurfaceRaster.Plane plane,
                                             int x0, int z0, int x1, int z1) {
        // Null for any level other than the one held, including when none is held.
        if (world != level) {
            return null;
        }
        // The same wet-drop filter as tread() decides which owners count as under the area.
        return UNION.under(plane, x0, z0, x1, z1,
                owner -> owner instanceof BloodDropParticle drop && drop.wet());
    }

    /**
     * Releases every pixel owned by one drop or footprint and re-places the block-carried blood
     * of the tiles it touched.
     */
    static void retire(Object owner) {
        // With no level held there is nothing retained to release.
        if (world == null) {
            return;
        }
        // The owner's tiles are read before it is removed, because afterwards the union can no
        // longer report them.
        Set<SurfaceUnion.Tile> tiles = UNION.tilesOf(owner);
        if (tiles.isEmpty()) {
            return;
        }
        UNION.remove(owner);
        // The flush applies the removal at once, so meshes() below already lacks this owner's
        // coverage.
        UNION.flush();
        WEATHER_NEW.addAll(UNION.changedTiles());
        meshDirty = true;
        if (DETACHED) {
            // The stage hears about the change now instead of at the next tick or frame hand-off.
            stage().changed(UNION.meshes(), UNION.changedTiles(), UNION.reshapedTiles());
        }
        // Routed tiles the owner touched are re-placed. A tile with no mesh left loses its route
        // and any leaving mark, and otherwise each matched pixel is placed again with its current
        // coverage.
        for (SurfaceUnion.Tile tile : tiles) {
            Routed routed = ROUTED.get(tile);
            if (routed == null) {
                continue;
            }
            PuddleMask mesh = UNION.meshes().get(tile);
            if (mesh == null) {
                ROUTED.remove(tile);
                // The tile is gone entirely, so its block-model blood is dropped rather than left
                // for a successor.
                BlockBlood.unroute(tile);
                if (LEFT.remove(tile) != null) {
                    List<SurfaceUnion.Tile> gone = LEAVING.get(Place.of(tile));
                    if (gone != null && gone.remove(tile) && gone.isEmpty()) {
                        LEAVING.remove(Place.of(tile));
                    }
                }
                continue;
            }
            List<Pixel> pixels = routed.laid().pixels();
            BlockBlood.Match[] matches = routed.matches();
            Map<Long, Integer> cells = mesh.cells();
            ArrayList<BlockBlood.Placed> placed = new ArrayList<>();
            // matches is indexed like the routed laid pixels, so index i pairs a pixel with its
            // match. A pixel whose coverage fell to 0 is not placed again.
            for (int i = 0; i < matches.length; i++) {
                if (matches[i] != null) {
                    int coverage = cells.getOrDefault(pixels.get(i).key(), 0);
                    if (coverage > 0) {
                        placed.add(new BlockBlood.Placed(matches[i], coverage, routed.color(),
                                i, routed.dry()));
                    }
                }
            }
            // Re-place the remaining block-carried pixels with their current coverage.
            BlockBlood.route(tile, placed);
        }
    }

    /** Visible rgb for one footprint: blood drying, or mud darkening at its own rate. */
    static int shown(SurfaceUnion.Tile tile) {
        // Caches the colour a tile shows for its union shade. The same colour and shade always
        // give the same result until SHOWN is cleared.
        int shade = UNION.shade(tile);
        int color = tile.color();
        // The shade is masked to 32 bits so a negative shade cannot sign-extend over the colour.
        // Unmasked, a shade of -1 would set every high bit and erase the colour.
        long key = (long) color << 32 | (shade & 0xffffffffL);
        int known = SHOWN.get(key);
        if (known != NOT_SHOWN) {
            return known;
        }
        known = colour(color, shade);
        // Past 4096 entries the whole cache is dropped, not trimmed.
        if (SHOWN.size() >= 4096) {
            SHOWN.clear();
        }
        SHOWN.put(key, known);
        return known;
    }

    /**
     * Mud colours darken through SolePrint at shade / 8. Blood keeps its colour at shade 0 or
     * below and otherwise dries through DriedBlood, so shade 4 gives 0.5.
     */
    private static int colour(int color, int shade) {
        if (MUD.contains(color)) {
            return SolePrint.mudDrying(color, shade / 8.0);
        }
        return shade <= 0 ? color : DriedBlood.drying(color, shade / 8.0f);
    }

    /** The block-carried blood at one ground pixel, or {@code -1} when none is placed there. */
    static int bloodAt(SurfaceRaster.Plane plane, long key, int color) {
        // A tile spans 16 pixels per axis. floorDiv keeps negative keys in the right tile: pixel x
        // -1 belongs to tile -1, not 0.
        Routed routed = ROUTED.get(new SurfaceUnion.Tile(plane,
                Math.floorDiv(PuddleMask.x(key), 16),
                Math.floorDiv(PuddleMask.z(key), 16), color));
        if (routed == null) {
            return -1;
        }
        List<Pixel> pixels = routed.laid().pixels();
        BlockBlood.Match[] matches = routed.matches();
        // Linear scan of the route's pixels for the one with this key. Returns -1 when the pixel
        // was never matched.
        for (int i = 0; i < matches.length; i++) {
            if (matches[i] != null && pixels.get(i).key() == key) {
                return BlockBlood.bloodAt(matches[i]);
            }
        }
        return -1;
    }

    /** Fraction dried, from the tile's own retained state. */
    static float dryness(SurfaceUnion.Tile tile) {
        // Shade measured in eighths, clamped to 0..1. Shade 4 gives 0.5, 12 gives 1, and any
        // negative shade gives 0.
        return Math.min(1, Math.max(0, UNION.shade(tile)) / 8.0f);
    }

    static CeilingDrips.Point drip(Map<SurfaceRaster.Plane, PuddleMask> source, int color,
                                   CeilingDrips.Point previous, double random) {
        // Chooses among the union's current meshes, so the drip follows blood that other owners
        // merged in too.
        return PixelDrips.select(source, UNION.meshes(), color, previous, random);
    }

    /** The drip point at one contributor pixel. */
    static CeilingDrips.Point dripAt(SurfacePixel pixel, int color) {
        return PixelDrips.at(pixel, UNION.meshes(), color);
    }

    /** Retained blood of one colour near a mask, within {@code margin} pixels, across its planes. */
    static long bloodNear(Map<SurfaceRaster.Plane, PuddleMask> mask, int color, int margin) {
        // For each plane, the bounding box of the mask's keys is widened by margin. Every tile of
        // this colour overlapping the box is summed, clipped to the box. Keys x 14..17 with margin
        // 2 give 12..19, which covers tiles 0 and 1.
        long sum = 0;
        for (Map.Entry<SurfaceRaster.Plane, PuddleMask> entry : mask.entrySet()) {
            Map<Long, Integer> own = entry.getValue().cells();
            // An empty plane has no box, so it adds nothing.
            if (own.isEmpty()) {
                continue;
            }
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (long key : own.keySet()) {
                int x = PuddleMask.x(key);
                int z = PuddleMask.z(key);
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            x0 -= margin;
            z0 -= margin;
            x1 += margin;
            z1 += margin;
            for (int a = Math.floorDiv(x0, 16); a <= Math.floorDiv(x1, 16); a++) {
                for (int b = Math.floorDiv(z0, 16); b <= Math.floorDiv(z1, 16); b++) {
                    sum += UNION.blood(new SurfaceUnion.Tile(entry.getKey(), a, b, color), x0, z0, x1, z1);
                }
            }
        }
        return sum;
    }

    static void opacity(Object owner, float alpha) {
        // Alpha from 0 to 1 is stored as 0 to 255, as in put().
        UNION.opacity(owner, Math.round(alpha * 255.0f));
    }

    /** Drops one owner's contribution. */
    static void remove(Object owner) {
        UNION.remove(owner);
    }

    static boolean washedOut(Object owner) {
        return UNION.washedOut(owner);
    }

    static boolean washing(Object owner) {
        return UNION.washing(owner);
    }

    static void washAll(Object owner) {
        if (world != null) {
            // Needs the held level's game time. With no level held, nothing is washed.
            UNION.washAll(owner, world.getGameTime());
        }
    }

    static Map<SurfaceRaster.Plane, PuddleMask> unwashed(Object owner,
                                                          Map<SurfaceRaster.Plane, PuddleMask> mask) {
        return UNION.unwashed(owner, mask);
    }

    static void consumeCeiling(Set<SurfacePixel> pixels, int color) {
        // Only drop particles are told how much was taken. Other contributors keep their coverage
        // as it is.
        UNION.contributors(pixels, color).forEach((contributor, taken) -> {
            if (contributor instanceof BloodDropParticle drop) {
                drop.consumeCeiling(taken);
            }
        });
    }

    /** Drops every retained contribution, cache and block-model route. */
    public static void clear() {
        // Resets every cache, route, queue and leaving mark and lets go of the level. The stage is
        // emptied but kept, and modelsKnown is reset so the next opaque render settles the model
        // mode again without a second clear.
        MUD.clear();
        SHOWN.clear();
        FrameLaying.clear();
        SurfaceTileAtlas.clear();
        FLATS.clear();
        UNION.clear();
        LIGHTS.clear();
        LAID.clear();
        AROUND.clear();
        lightTick = Long.MIN_VALUE;
        world = null;
        WEATHER.clear();
        WEATHER_NEW.clear();
        LEAVING.clear();
        LEFT.clear();
        REPLACED.clear();
        if (stage != null) {
            stage.clear();
        }
        meshDirty = true;
        PIXEL_TILES.clear();
        ROUTED.clear();
        BlockBlood.clear();
        modelsOn = false;
        modelsKnown = false;
    }

    /** Lays waiting footprints within the frame budget and hands them off. */
    @SubscribeEvent
    public static void beforeFrame(RenderFrameEvent.Pre event) {
        // Reset first, so each frame starts with its full pumping budget even when nothing waits
        // to be laid.
        frameHanded = 0;
        if (!FrameLaying.waiting()) {
            return;
        }
        // A true result from FrameLaying.lay leads to a hand-off that also pumps the stage within
        // the frame budget.
        if (FrameLaying.lay(HAND_NANOS_PER_FRAME)) {
            handOff(true);
        }
    }

    /** Lays waiting footprints before the tick. */
    @SubscribeEvent
    public static void beforeTick(ClientTickEvent.Pre event) {
        // Hand-off without pumping. The pump for the tick happens in afterTick.
        if (FrameLaying.layTick()) {
            handOff(false);
        }
    }

    /**
     * Merges pending changes and passes them to the ground stage; in a frame it also pumps the
     * stage within the frame budget.
     */
    private static void handOff(boolean frame) {
        // Merges pending contributions, queues changed tiles for weather and, when DETACHED, tells
        // the stage. Recoloured tiles dirty the mesh because the atlas bakes each tile's shown
        // colour.
        long merging = BloodTimings.always();
        UNION.flush();
        WEATHER_NEW.addAll(UNION.changedTiles());
        if (!UNION.recolouredTiles().isEmpty()) {
            meshDirty = true;
        }
        BloodTimings.stop(BloodTimings.Work.MERGE, merging);
        if (DETACHED) {
            long handing = BloodTimings.start();
            SurfaceVisualStage<Read, Ready> visual = stage();
            visual.changed(UNION.meshes(), UNION.changedTiles(), UNION.reshapedTiles());
            if (frame) {
                long started = System.nanoTime();
                // Elapsed pumping time goes into frameHanded, so render() later pumps only what
                // the frame budget has left.
                visual.pump(UNION.meshes(), HAND_NANOS_PER_FRAME, 4);
                frameHanded += System.nanoTime() - started;
            }
            BloodTimings.stop(BloodTimings.Work.GROUND_SUBMIT, handing);
        }
    }

    // Merges the tick's changes, pumps the ground stage, then washes due tiles in water and rain.
    @SubscribeEvent
    public static void afterTick(ClientTickEvent.Post event) {
        // Even with no level, the tick's timing record is closed so the timing counters stay in
        // step.
        if (world == null) {
            BloodTimings.end("tick");
            BloodTimings.tickEnded();
            return;
        }
        long now = world.getGameTime();
        long merging = BloodTimings.always();
        // Time-driven union changes are applied before the flush, so they join this tick's changed
        // tiles.
        UNION.tick(now);
        UNION.flush();
        WEATHER_NEW.addAll(UNION.changedTiles());
        if (!UNION.recolouredTiles().isEmpty()) {
            meshDirty = true;
        }
        BloodTimings.stop(BloodTimings.Work.MERGE, merging);
        if (DETACHED) {
            long handing = BloodTimings.start();
            SurfaceVisualStage<Read, Ready> visual = stage();
            // Shows what the stage has finished before submitting this tick's changes, then pumps
            // for up to the tick budget. leave() then expires old routes.
            visual.show();
            visual.changed(UNION.meshes(), UNION.changedTiles(), UNION.reshapedTiles());
            visual.pump(UNION.meshes(), HAND_NANOS_PER_TICK, 16);
            leave(now);
            BloodTimings.stop(BloodTimings.Work.GROUND_SUBMIT, handing);
        }
        BloodTimings.end("tick");
        BloodTimings.tickEnded();
        // New tiles are due at once. Tiles already queued keep their own due tick, and tiles whose
        // mesh is gone are not queued.
        for (SurfaceUnion.Tile tile : WEATHER_NEW) {
            if (!WEATHER.contains(tile) && UNION.meshes().containsKey(tile)) {
                WEATHER.schedule(tile, now);
            }
        }
        WEATHER_NEW.clear();
        long weathering = BloodTimings.start();
        int clouds = 0;
        // Handles at most WEATHER_PER_TICK due tiles. A null poll means nothing more is due this
        // tick.
        for (int i = 0; i < WEATHER_PER_TICK; i++) {
            SurfaceUnion.Tile tile = WEATHER.poll(now);
            if (tile == null) {
                break;
            }
            PuddleMask mask = UNION.meshes().get(tile);
            // The tile no longer exists. It is not scheduled again, so it drops out of the queue.
            if (mask == null) {
                continue;
            }
            // Tiles carried by moving blocks are washed where their pixels are now.
            int moving = washMoving(tile, mask, now, clouds < 4);
            if (moving >= 0) {
                clouds += moving;
                continue;
            }
            SurfaceFrame f = tile.plane().frame();
            // The contact point sits 0.01 of a block off the plane on the normal side, in the
            // space the blood faces.
            double n = tile.plane().height() + f.normalSign * 0.01;
            Vec3 contact = new Vec3(
                    SurfaceRaster.componentFromAxes(f, n, tile.a() + 0.5, tile.b() + 0.5, 0),
                    SurfaceRaster.componentFromAxes(f, n, tile.a() + 0.5, tile.b() + 0.5, 1),
                    SurfaceRaster.componentFromAxes(f, n, tile.a() + 0.5, tile.b() + 0.5, 2));
            BlockPos pos = BlockPos.containing(contact);
            BlockPos wet = BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER)
                    ? SurfaceWeather.water(world, pos, f) : null;
            boolean water = wet != null;
            boolean rain = BloodMarksConfig.get(BloodMarksConfig.WASH_AWAY_IN_RAIN)
                    && SurfaceWeather.rainedOn(world, pos);
            // Water top is the water block's y plus its fluid height. Without water no pixel
            // counts as submerged.
            double waterHeight = water
                    ? wet.getY() + world.getFluidState(wet).getHeight(world, wet)
                    : Double.NEGATIVE_INFINITY;
            Set<Long> wetPixels = water
                    ? WaterCoverage.submerged(tile.plane(), mask, waterHeight) : Set.of();
            // Rescheduled before washing, with a recheck interval that depends on whether any
            // pixel is underwater.
            WEATHER.schedule(tile, now + WashTiming.recheck(!wetPixels.isEmpty()));
            // Submerged pixels dissolve over the configured water time. A true result tints the
            // water at the wet block with the amount just washed.
            boolean dissolved = UNION.washSeen(tile, now,
                    WashTiming.waterTicks(BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS)),
                    wetPixels);
            if (dissolved) {
                WaterTint.add(world, wet, UNION.lastWashed(), tile.color());
            }
            // Rain washes every covered pixel of the tile over the fade duration, but only where
            // the contact block is rained on.
            boolean rinsed = rain && UNION.washSeen(tile, now,
                    WashTiming.rainTicks(BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_DURATION_TICKS)),
                    mask.cells().keySet());
            // At most four clouds a tick, each from the highest submerged pixel of its tile.
            if ((dissolved || rinsed) && !wetPixels.isEmpty() && clouds < 4) {
                // The highest submerged pixel by world y at its centre. Pixel keys count
                // sixteenths of a block, so pixel x 37 is at (37 + 0.5) / 16 = 2.34375.
                long cell = wetPixels.stream().max(Comparator.comparingDouble(key ->
                        SurfaceRaster.componentFromAxes(f, n,
                                (PuddleMask.x(key) + 0.5) / 16, (PuddleMask.z(key) + 0.5) / 16, 1))).orElseThrow();
                double a = (PuddleMask.x(cell) + 0.5) / 16;
                double b = (PuddleMask.z(cell) + 0.5) / 16;
                BloodWaterParticle.spawn(world, new Vec3(
                        SurfaceRaster.componentFromAxes(f, n, a, b, 0),
                        // Kept just below the water surface.
                        Math.min(waterHeight - .01, SurfaceRaster.componentFromAxes(f, n, a, b, 1)),
                        SurfaceRaster.componentFromAxes(f, n, a, b, 2)), tile.color());
                clouds++;
            }
        }
        BloodTimings.stop(BloodTimings.Work.WEATHER, weathering);
    }

    /** Cheap render skip for sessions whose union has no quads. */
    static boolean hasSurfaces(ClientLevel level) {
        // False for any level other than the one held, and for a held level whose union has no
        // meshes.
        return world == level && !UNION.meshes().isEmpty();
    }

    /** Whether anything, ground blood or part blood, draws in this level. */
    static boolean drawsAny(ClientLevel level) {
        // Part blood counts too, so a level with only part blood is still drawn.
        return hasSurfaces(level) || PartBlood.any(level);
    }

    // Block-carried pixels per part face, and the ground keys they hold.
    record OnParts(List<DriedPackets.PartFace> faces, Map<SurfaceRaster.Plane, Set<Long>> keys) { }

    /** An owner's positively covered pixels carried on moving parts, grouped by part face. */
    static OnParts onParts(BloodDropParticle owner, Map<SurfaceRaster.Plane, PuddleMask> mask) {
        // Splits an owner's covered pixels, taken from its own mask, into carried ones with a
        // texel, grouped by part block and face with coverage clamped to 1..255, and still ones. A
        // key that appears both carried and still is left out of the held keys. A coverage of 300
        // is sent as 255.
        record Face(long block, int face) { }
        // Linked maps keep faces and texels in the order first found, so each PartFace's arrays
        // follow discovery order. A repeated texel keeps its last coverage.
        LinkedHashMap<Face, Int2IntLinkedOpenHashMap> byFace = new LinkedHashMap<>();
        HashMap<SurfaceRaster.Plane, Set<Long>> held = new HashMap<>();
        // A key that also has a still pixel is not reported as held.
        HashMap<SurfaceRaster.Plane, Set<Long>> still = new HashMap<>();
        for (SurfaceUnion.Tile tile : UNION.tilesOf(owner)) {
            PuddleMask own = mask.get(tile.plane());
            Laid laid = LAID.get(tile);
            if (own == null || laid == null) {
                continue;
            }
            for (Pixel pixel : laid.pixels()) {
                int value = own.coverage(pixel.key());
                if (value <= 0) {
                    continue;
                }
                if (pixel.held() != null && pixel.texel() >= 0
                        && pixel.held().anchor().mover().block() != Long.MIN_VALUE) {
                    held.computeIfAbsent(tile.plane(), ignored -> new HashSet<>()).add(pixel.key());
                    Anchor anchor = pixel.held().anchor();
                    byFace.computeIfAbsent(new Face(
                            anchor.mover().block(), anchor.face()), ignored ->
                            new Int2IntLinkedOpenHashMap()).put(pixel.texel(), Math.max(1, Math.min(255, value)));
                } else {
                    still.computeIfAbsent(tile.plane(), ignored -> new HashSet<>()).add(pixel.key());
                }
            }
        }
        ArrayList<DriedPackets.PartFace> faces = new ArrayList<>(byFace.size());
        byFace.forEach((face, texels) -> {
            int[] texel = texels.keySet().toIntArray();
            byte[] coverage = new byte[texel.length];
            for (int i = 0; i < texel.length; i++) {
                // Values 128..255 become negative bytes. The unsigned coverage is recovered with &
                // 0xff.
                coverage[i] = (byte) texels.get(texel[i]);
            }
            faces.add(new DriedPackets.PartFace(face.block(), face.face(), texel, coverage));
        });
        // Removing still keys leaves only pixels held by parts alone on that plane.
        held.forEach((plane, keys) -> {
            Set<Long> both = still.get(plane);
            if (both != null) {
                keys.removeAll(both);
            }
        });
        return new OnParts(faces, held);
    }

    /** One laid pixel of a tile, in world space. */
    private record Pixel(double[] corners, long key, Held held, boolean blended, int side, int texel) { }

    /** One carry anchor: a face of a moving part and the block origin it was laid at. */
    private record Anchor(ModelParts.Mover mover, int face, double x, double y, double z) { }

    /** One carried pixel: its anchor and its place measured against the anchor's face. */
    private record Held(Anchor anchor, double[] measured) { }

    /** One cached provider answer for a tile: faces, anchors and blended flags in lockstep. */
    private record Around(List<ModelDecals.Face> faces, List<Anchor> anchors,
                          List<Boolean> blended, ModelDecals.Facing facing) { }

    /** One quad to draw, with its coverage. */
    private record Draw(double[] corners, Held held, boolean blended, int side, int coverage) { }

    /** A tile's prepared footprint. */
    private record Laid(PuddleMask mask, List<Pixel> pixels, Around around, List<Draw> draws, int serial) {
        /**
         * Numbers each Laid, and rest() compares these numbers to tell whether a routing still
         * belongs to the current footprint. The counter is atomic, so the numbers stay unique when
         * Laids are built on more than one thread.
         */
        private static final AtomicInteger SERIAL = new AtomicInteger();
        /**
         * Every Laid made through this constructor derives its draw list and takes a new serial,
         * even when it reuses another Laid's pixel list.
         */
        Laid(PuddleMask mask, List<Pixel> pixels, Around around) {
            this(mask, pixels, around, draws(mask, pixels), SERIAL.incrementAndGet());
        }

        /**
         * Builds the draw list from pixels with positive coverage. When all of them are uncarried
         * and share the first pixel's blended flag and side, SurfaceQuadBatch.compact may merge
         * quads. An empty pixel list starts as not simple and yields an empty list.
         */
        private static List<Draw> draws(PuddleMask mask, List<Pixel> pixels) {
            ArrayList<Draw> original = new ArrayList<>(pixels.size());
            ArrayList<SurfaceQuadBatch.Quad> quads = new ArrayList<>(pixels.size());
            boolean simple = !pixels.isEmpty();
            Pixel first = simple ? pixels.get(0) : null;
            for (Pixel pixel : pixels) {
                int coverage = mask.cells().getOrDefault(pixel.key(), 0);
                if (coverage <= 0) {
                    continue;
                }
                original.add(new Draw(pixel.corners(), pixel.held(), pixel.blended(), pixel.side(), coverage));
                simple &= pixel.held() == null
                        && pixel.blended() == first.blended()
                        && pixel.side() == first.side();
                quads.add(new SurfaceQuadBatch.Quad(pixel.corners(), coverage));
            }
            if (!simple) {
                return original;
            }
            List<SurfaceQuadBatch.Quad> compact = SurfaceQuadBatch.compact(quads);
            // compact returns the same list when it found nothing to merge, and the original
            // draws, which keep their carry data, are used then.
            if (compact == quads) {
                return original;
            }
            ArrayList<Draw> result = new ArrayList<>(compact.size());
            for (SurfaceQuadBatch.Quad quad : compact) {
                // Merged quads carry no anchor, which is safe only because the simple check above
                // ruled out carried pixels.
                result.add(new Draw(quad.corners(), null, first.blended(), first.side(), quad.coverage()));
            }
            return result;
        }
    }

    /** A prepared flat-shaded image for one tile, rebuilt only when its footprint changes. */
    private record Flat(Laid source, SurfaceFlatTile.Image image, double[] corners) { }

    /** A tile flat-shaded, or {@code (source, null)} when any pixel needs per-quad drawing. */
    private static Flat flat(SurfaceUnion.Tile tile, Laid laid) {
        // Any carried, blended or one-sided draw gives a Flat with no image, so the tile stays on
        // the per-quad path. Otherwise every draw becomes a patch of the raster, and corners are
        // taken only when an image was made.
        ArrayList<SurfaceFlatTile.Patch> patches = new ArrayList<>(laid.draws().size());
        for (Draw draw : laid.draws()) {
            if (draw.held() != null || draw.blended() || draw.side() != 0) {
                return new Flat(laid, null, null);
            }
            patches.add(new SurfaceFlatTile.Patch(draw.corners(), draw.coverage()));
        }
        SurfaceFlatTile.Image image = SurfaceFlatTile.raster(tile, patches);
        return new Flat(laid, image, image == null ? null : SurfaceFlatTile.corners(tile));
    }

    /** Forgets every cached shape and route so the ground is laid again. */
    public static void redraw() {
        // Forgets cached shapes, faces, block flags and routes, unrouting each tile first so
        // BlockBlood drops its placed blood. With DETACHED the stage relays out and LAID and FLATS
        // are replaced as it shows new results. Otherwise they are cleared so render() lays every
        // tile again.
        BloodSurfaceAccess.forgetShapes();
        AROUND.clear();
        BLENDED.clear();
        for (SurfaceUnion.Tile tile : ROUTED.keySet()) {
            BlockBlood.unroute(tile);
        }
        ROUTED.clear();
        SEE_THROUGH.clear();
        if (DETACHED) {
            if (stage != null) {
                stage.relayout();
            }
            return;
        }
        FLATS.clear();
        LAID.clear();
    }

    /**
     * Lays a tile's pixels: onto the model faces around it when there are any, else flat on the
     * plane. Reuses the previous pixels when the faces and the covered keys are unchanged.
     */
    private static Laid lay(ClientLevel level, SurfaceUnion.Tile tile, PuddleMask mask, Laid before, Read read) {
        // With a Read the world is not queried and level may be null, as in build() and warmUp().
        // With read null, faces and block flags are queried from level directly.
        SurfaceFrame f = tile.plane().frame();
        double n = tile.plane().height();
        Around around = read != null ? read.around() : around(level, tile);
        // Around values are cached in AROUND, so the same instance means the same faces. With
        // equal key sets, the pixel list is shared and only coverage changes.
        if (before != null && before.around() == around
                && before.mask().cells().keySet().equals(mask.cells().keySet())) {
            return new Laid(mask, before.pixels(), around);
        }
        ArrayList<Pixel> result = new ArrayList<>();
        if (around != null) {
            // For each covered texel on the faces, the callback gets the face index, pixel key,
            // world corners, coverage and texel. Pixels on a moving face get an anchor when
            // FaceAnchor can measure them against that face.
            around.facing().texels(n, tile.a(), tile.a() + 1, tile.b(), tile.b() + 1,
                    key -> mask.cells().getOrDefault(key, 0), (index, key, corners, coverage, texel) -> {
                        Anchor anchor = around.anchors().get(index);
                        Held held = null;
                        if (anchor != null) {
                            double[] measured = FaceAnchor.measure(around.faces().get(index).corners(), corners);
                            if (measured != null) {
                                held = new Held(anchor, measured);
                            }
                        }
                        ModelDecals.Face face = around.faces().get(index);
                        // The side says which way the pixel may be seen, judged from the face's
                        // opacity and normal. render() uses it to skip pixels seen from the wrong
                        // side.
                        int side = DecalSide.of(face.opacity(), corners, face.nx(), face.ny(), face.nz());
                        result.add(new Pixel(corners, key, held, around.blended().get(index), side, texel));
                    });
            return new Laid(mask, result, around);
        }
        // With no model faces, a see-through block under the tile gets an empty Laid. The mask is
        // kept but nothing is drawn.
        if (read != null ? read.seeThrough() : onSeeThrough(level, tile)) {
            return new Laid(mask, List.of(), null);
        }
        boolean blended = read != null ? read.blended() : onBlended(level, tile);
        // Flat path: each covered pixel becomes a quad on the plane, with corners in the order
        // (u0, v0), (u1, v0), (u1, v1), (u0, v1). Pixel 37 spans u 2.3125 to 2.375.
        for (PuddleMask.Rect rect : mask.rectangles()) {
            for (int a = rect.minX(); a < rect.maxX(); a++) {
                for (int b = rect.minZ(); b < rect.maxZ(); b++) {
                    double u0 = a / 16.0;
                    double u1 = (a + 1) / 16.0;
                    double v0 = b / 16.0;
                    double v1 = (b + 1) / 16.0;
                    double[] corners = new double[12];
                    double[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                    for (int i = 0; i < 4; i++) {
                        for (int axis = 0; axis < 3; axis++) {
                            corners[i * 3 + axis] = SurfaceRaster.componentFromAxes(f, n, uv[i][0], uv[i][1], axis);
                        }
                    }
                    // Texel -1 marks a pixel that is on no model face. onParts() never reports
                    // these as held.
                    result.add(new Pixel(corners, PuddleMask.key(a, b), null, blended, 0, -1));
                }
            }
        }
        return new Laid(mask, result, null);
    }

    /**
     * The current footprint of each tile. With DETACHED it is written by the stage listener, and
     * otherwise render() lays into it and trims it.
     */
    private static final Map<SurfaceUnion.Tile, Laid> LAID = new HashMap<>();
    /**
     * Flat images keyed by tile. Each is valid only while its source is the tile's current Laid.
     */
    private static final Map<SurfaceUnion.Tile, Flat> FLATS = new HashMap<>();

    /**
     * Laying budget per render frame. Lazily laid footprints would otherwise all pay the ground
     * query in the one frame where they appear; spread over frames they arrive a frame or two
     * late instead of as one hitch.
     */
    static final long LAY_NANOS_PER_FRAME = 2_500_000; // 2.5 ms of a frame
    /**
     * Cached face sets keyed by block and frame. The whole cache is dropped once it grows past
     * 1024 entries.
     */
    private static final Map<Where, Known> AROUND = new HashMap<>();
    /** Ticks between wash checks of a tile carried by moving blocks. */
    static final int MOVING_RECHECK_TICKS = 2;
    /**
     * Concurrent maps, because read() reaches isBlended and onSeeThrough and is handed to the
     * stage as its reader.
     */
    private static final Map<BlockState, Boolean> BLENDED = new ConcurrentHashMap<>();

    private static final Map<BlockState, Boolean> SEE_THROUGH = new ConcurrentHashMap<>();

    /** Whether the current frame skipped translucent ground pixels, left for the blended pass. */
    private static boolean blendedLeft;

    /** {@code -Dbloodmarks.blockModels=false} disables routing blood onto block models. */
    static final boolean MODELS = !"false".equalsIgnoreCase(
            System.getProperty("bloodmarks.blockModels"));

    /** Whether last frame rendered blood onto block models; mode changes reroute once. */
    private static boolean modelsOn;
    /**
     * False until the first opaque render records the model mode. After that, a change of mode
     * clears every route once.
     */
    private static boolean modelsKnown;

    /**
     * The block-model routing of one tile: the laid pixels, what stays on the ground, each
     * pixel's match, and the colour and dryness placed.
     */
    private record Routed(Laid laid, Laid rest, BlockBlood.Match[] matches,
                          int color, float dry) { }

    /**
     * Block-model routing per tile, filled by rest() and emptied by sweep, leave, retire, redraw
     * and mode changes.
     */
    private static final Map<SurfaceUnion.Tile, Routed> ROUTED = new HashMap<>();

    /** Frames since the last sweep of stale routes. */
    private static int routedSweep;

    /**
     * Tiles that left the display while routed, grouped by place regardless of colour, so a new
     * tile at the same place can take over their routes.
     */
    private static final Map<Place, List<SurfaceUnion.Tile>> LEAVING = new HashMap<>();

    /**
     * The tick at which each leaving tile left. leave() drops its route LEAVING_TICKS later if no
     * successor took over.
     */
    private static final Map<SurfaceUnion.Tile, Long> LEFT = new HashMap<>();

    /**
     * Forty ticks of grace for a leaving tile's block-model blood.
     */
    static final int LEAVING_TICKS = 40;

    /**
     * Successor tile to the old tiles it took over. The old routes are dropped once the successor
     * is routed, or after leave() finds the successor no longer laid.
     */
    private static final Map<SurfaceUnion.Tile, List<SurfaceUnion.Tile>> REPLACED = new HashMap<>();

    /**
     * Result of placing dried pixels: those matched to block models, the mask left for the ground,
     * and the rgb of the first dried pixel.
     */
    record DriedPlaced(List<BlockBlood.Placed> placed, Map<SurfaceRaster.Plane, PuddleMask> left, int rgb) {
        /**
         * Shared empty result for a tile with no dried pixels.
         */
        static final DriedPlaced NONE = new DriedPlaced(List.of(), Map.of(), 0);
    }

    /** Places dried pixels onto block models; the ones that find no block are returned as left. */
    static DriedPlaced placeDried(ClientLevel level, DriedBlood.Tile dried, byte[] pixels) {
        // The tile colour is 0 because each dried pixel carries its own rgb. Coverage and rgb are
        // read per pixel key, and a repeated key keeps its last values.
        SurfaceUnion.Tile tile = new SurfaceUnion.Tile(dried.plane(), dried.a(), dried.b(), 0);
        Long2IntOpenHashMap cells = new Long2IntOpenHashMap();
        Long2IntOpenHashMap colours = new Long2IntOpenHashMap();
        int count = DriedBlood.count(pixels);
        for (int i = 0; i < count; i++) {
            long key = dried.key(DriedBlood.texel(pixels, i));
            cells.put(key, DriedBlood.coverage(pixels, i));
            colours.put(key, DriedBlood.rgb(pixels, i));
        }
        if (cells.isEmpty()) {
            return DriedPlaced.NONE;
        }
        // Laid straight from the world with no previous footprint, so faces and block flags are
        // queried now.
        Laid laid = lay(level, tile, PuddleMask.of(cells), null, null);
        ArrayList<BlockBlood.Placed> placed = new ArrayList<>(laid.pixels().size());
        Long2IntOpenHashMap left = new Long2IntOpenHashMap();
        for (int i = 0; i < laid.pixels().size(); i++) {
            Pixel pixel = laid.pixels().get(i);
            // Carried pixels are neither placed nor returned as left.
            if (pixel.held() == null) {
                // Blended pixels are never matched and stay in the ground remainder.
                BlockBlood.Match match = pixel.blended() ? null : BlockBlood.match(level, pixel.corners(), pixel.side());
                if (match != null) {
                    placed.add(new BlockBlood.Placed(match, cells.get(pixel.key()), colours.get(pixel.key()), i));
                } else {
                    left.put(pixel.key(), cells.get(pixel.key()));
                }
            }
        }
        return new DriedPlaced(placed, left.isEmpty() ? Map.of() : Map.of(dried.plane(), PuddleMask.of(left)),
                DriedBlood.rgb(pixels, 0));
    }

    /**
     * Stores the dried pixels that found no block as a union owner at full alpha and shade 0. An
     * empty remainder removes the owner instead.
     */
    static void putDriedLeft(ClientLevel level, DriedBlood.Tile owner,
                             Map<SurfaceRaster.Plane, PuddleMask> left, int rgb) {
        if (world != level) {
            if (world != null) {
                clear();
            }
            world = level;
        }
        if (left.isEmpty()) {
            UNION.remove(owner);
        } else {
            // Masking to 24 bits drops any high byte of the rgb.
            UNION.put(owner, left, rgb & 0xffffff, 255, 0);
        }
    }

    static void removeDriedLeft(DriedBlood.Tile owner) {
        UNION.remove(owner);
    }

    static void washDriedLeft(DriedBlood.Tile owner, int span) {
        if (world == null) {
            return;
        }
        // Washes every covered pixel of the owner's tiles over span ticks, from the current game
        // time.
        for (SurfaceUnion.Tile tile : UNION.tilesOf(owner)) {
            PuddleMask mask = UNION.meshes().get(tile);
            if (mask != null) {
                UNION.washSeen(tile, world.getGameTime(), span, mask.cells().keySet());
            }
        }
    }

    static boolean modelsReady() {
        // False when block models are disabled by property or BlockBlood is not ready.
        return MODELS && BlockBlood.ready();
    }

    /** The model faces around the block under a tile, or {@code null} to lay it flat. */
    private static Around around(ClientLevel level, SurfaceUnion.Tile tile) {
        // Without a model source every tile is laid flat.
        ModelSource models = BloodSurfaceAccess.MODEL;
        if (models == null) {
            return null;
        }
        SurfaceFrame f = tile.plane().frame();
        // Moves half a pixel (1/32 block) into the surface, so the point lands in the block the
        // surface belongs to. An up plane at 64 gives 63.96875, which is block y 63.
        double inward = tile.plane().height() - f.normalSign * 0.5 / 16;
        BlockPos pos = BlockPos.containing(
                SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 0),
                SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 1),
                SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 2));
        return facesAround(level, pos, models, f, tile.a(), tile.b());
    }

    /** A neighbouring block whose model reaches into the block in question. */
    private record Reaching(BlockPos from, ModelParts parts) { }

    /** A cached {@link Around} with the model parts it was built from. */
    private record Known(ModelParts own, List<Reaching> reaching, Around around) { }

    /**
     * Cache key for AROUND: a block position and the frame it is seen from, since one block gives
     * a different Facing for each plane.
     */
    private record Where(long pos, SurfaceFrame frame) { }

    /**
     * Collects the model parts of the block at pos and of every neighbour, within one block or
     * among the far owners, whose parts reach into it. Returns null when a non-air block has no
     * parts and either nothing reaches in or no neighbour draws it. The result is cached and
     * reused while the block's own parts and the reaching list are unchanged.
     */
    private static Around facesAround(ClientLevel level, BlockPos pos, ModelSource models,
                                      SurfaceFrame f, int a, int b) {
        BlockState state = level.getBlockState(pos);
        ModelParts own = state.isAir() ? null : models.parts(level, pos, state);
        ArrayList<Reaching> reaching = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    BlockState neighbour = level.getBlockState(cursor.setWithOffset(pos, dx, dy, dz));
                    if (neighbour.isAir()) {
                        continue;
                    }
                    ModelParts parts = models.parts(level, cursor, neighbour);
                    // The neighbour is asked about the direction back to pos. The block at dx = +1
                    // is asked into(-1, 0, 0).
                    if (parts != null && parts.into(-dx, -dy, -dz) != null) {
                        reaching.add(new Reaching(cursor.immutable(), parts));
                    }
                }
            }
        }
        // Far owners are tested the same way, with the offset from the owner to pos.
        for (BlockPos owner : BloodSurfaceAccess.farOwners(level, pos, models)) {
            ModelParts parts = models.parts(level, owner, level.getBlockState(owner));
            if (parts != null && parts.into(pos.getX() - owner.getX(), pos.getY() - owner.getY(),
                    pos.getZ() - owner.getZ()) != null) {
                reaching.add(new Reaching(owner, parts));
            }
        }
        if (!state.isAir() && own == null
                && (reaching.isEmpty() || !BloodSurfaceAccess.drawnByNeighbour(level, pos, state, models))) {
            return null;
        }
        Where where = new Where(pos.asLong(), f);
        Known known = AROUND.get(where);
        // own is compared by identity, and same() compares the reaching list, so new model parts
        // anywhere force a rebuild.
        if (known != null && known.own() == own && same(known.reaching(), reaching)) {
            return known.around();
        }
        ArrayList<ModelDecals.Face> faces = new ArrayList<>();
        ArrayList<Anchor> anchors = new ArrayList<>();
        ArrayList<Boolean> blended = new ArrayList<>();
        if (own != null) {
            // Only the block's own faces get its state offset. Reaching faces are placed at their
            // owner's origin without one.
            add(faces, anchors, blended, own, pos, state.getOffset(level, pos), isBlended(state));
        }
        for (Reaching other : reaching) {
            add(faces, anchors, blended, other.parts(), other.from(), Vec3.ZERO,
                    isBlended(level.getBlockState(other.from())));
        }
        Around around = new Around(faces, anchors, blended,
                new ModelDecals.Facing(faces, f.normalAxis, f.uAxis, f.vAxis, f.normalSign, a, a + 1, b, b + 1));
        if (AROUND.size() > 1024) {
            AROUND.clear();
        }
        // A copy is stored so later changes to the local list cannot alter the cache entry.
        AROUND.put(where, new Known(own, List.copyOf(reaching), around));
        return around;
    }

    /** Whether two reaching lists hold the same parts from the same places, in order. */
    private static boolean same(List<Reaching> a, List<Reaching> b) {
        // Parts are compared by identity and positions by value, in order. The same neighbours
        // listed in another order count as different.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).parts() != b.get(i).parts() || !a.get(i).from().equals(b.get(i).from())) {
                return false;
            }
        }
        return true;
    }

    /** Adds a model's faces moved to world space, with their blended flags and carry anchors. */
    private static void add(List<ModelDecals.Face> into, List<Anchor> anchors, List<Boolean> layers,
                            ModelParts parts, BlockPos pos, Vec3 offset, boolean blended) {
        // Moves a copy of each face's corners to world space, leaving the model's own face data
        // unchanged. A face with no moved index gets no anchor. Otherwise the anchor keeps the
        // mover, the face and the shifted origin for measuring.
        double x = pos.getX() + offset.x;
        double y = pos.getY() + offset.y;
        double z = pos.getZ() + offset.z;
        List<ModelDecals.Face> faces = parts.faces();
        for (int index = 0; index < faces.size(); index++) {
            ModelDecals.Face face = faces.get(index);
            double[] c = face.corners().clone();
            for (int i = 0; i < 4; i++) {
                c[i * 3] += x;
                c[i * 3 + 1] += y;
                c[i * 3 + 2] += z;
            }
            into.add(new ModelDecals.Face(c, face.nx(), face.ny(), face.nz(), face.opacity()));
            layers.add(blended);
            int moved = parts.moved(index);
            anchors.add(moved < 0 ? null : new Anchor(parts.mover(), moved, x, y, z));
        }
    }

    /**
     * Washes a tile with carried pixels where they are now. Returns the clouds spawned, or
     * {@code -1} when no pixel is carried and the tile is washed in place.
     */
    private static int washMoving(SurfaceUnion.Tile tile, PuddleMask mask, long now, boolean cloud) {
        // Without a laid footprint nothing is known about carried pixels, so the tile is washed in
        // place.
        Laid laid = LAID.get(tile);
        if (laid == null) {
            return -1;
        }
        boolean moving = false;
        Set<Long> wet = null;
        boolean rained = false;
        Vec3 under = null;
        boolean dissolve = BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER);
        boolean rain = BloodMarksConfig.get(BloodMarksConfig.WASH_AWAY_IN_RAIN);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Any carried pixel makes the tile moving, even one with no coverage. Such a tile is
        // handled here and rechecked every MOVING_RECHECK_TICKS.
        for (Pixel pixel : laid.pixels()) {
            if (pixel.held() == null) {
                continue;
            }
            moving = true;
            if (mask.coverage(pixel.key()) <= 0) {
                continue;
            }
            double[] c = carried(pixel.held(), now);
            if (c == null) {
                continue;
            }
            // The average of the four corners gives the pixel's current centre.
            double x = (c[0] + c[3] + c[6] + c[9]) * 0.25;
            double y = (c[1] + c[4] + c[7] + c[10]) * 0.25;
            double z = (c[2] + c[5] + c[8] + c[11]) * 0.25;
            pos.set(x, y, z);
            FluidState fluid = world.getFluidState(pos);
            // A centre counts as underwater when its block holds water and y is at or below the
            // fluid top.
            if (dissolve && fluid.is(FluidTags.WATER) && y <= pos.getY() + fluid.getHeight(world, pos)) {
                if (wet == null) {
                    wet = new HashSet<>();
                }
                wet.add(pixel.key());
                if (under == null) {
                    // The first wet centre, at least 0.01 below the water surface, is where the
                    // tint and cloud go.
                    under = new Vec3(x, Math.min(y, pos.getY() + fluid.getHeight(world, pos) - 0.01), z);
                }
                continue;
            }
            // Rain is checked only for pixels not underwater, and only until one is found rained
            // on.
            if (rain && !rained && SurfaceWeather.rainedOn(world, pos.immutable())) {
                rained = true;
            }
        }
        if (!moving) {
            return -1;
        }
        WEATHER.schedule(tile, now + MOVING_RECHECK_TICKS);
        boolean dissolved = wet != null && UNION.washSeen(tile, now,
                WashTiming.waterTicks(BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS)),
                wet);
        if (dissolved && under != null) {
            WaterTint.add(world, under.x, under.y, under.z, UNION.lastWashed(), tile.color());
        }
        if (rained) {
            UNION.washSeen(tile, now,
                    WashTiming.rainTicks(BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_DURATION_TICKS)),
                    mask.cells().keySet());
        }
        // At most one cloud per moving tile, and only when the caller still allows one this tick.
        if (dissolved && cloud && under != null) {
            BloodWaterParticle.spawn(world, under, tile.color());
            return 1;
        }
        return 0;
    }

    /** A carried pixel's world place, or {@code null} when its mover is gone or has no frame for the face. */
    private static double[] carried(Held held, long tick) {
        // A gone mover gives null. Otherwise the mover is marked seen at this tick, and the
        // measured place is mapped onto the face's current frame from the anchor's origin.
        Anchor anchor = held.anchor();
        if (anchor.mover().gone()) {
            return null;
        }
        anchor.mover().seen(tick);
        double[] frame = anchor.mover().frame(anchor.face());
        return frame == null
                ? null : FaceAnchor.placeOn(frame, held.measured(), anchor.x(), anchor.y(), anchor.z());
    }

    /**
     * Whether the block half a pixel inside the surface draws in the translucent layer. Air never
     * counts.
     */
    private static boolean onBlended(ClientLevel level, SurfaceUnion.Tile tile) {
        SurfaceFrame f = tile.plane().frame();
        double inward = tile.plane().height() - f.normalSign * 0.5 / 16;
        LIGHT_POS.set(Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b()
                + 0.5, 0)),
                Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b()
                        + 0.5, 1)),
                Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b()
                        + 0.5, 2)));
        BlockState state = level.getBlockState(LIGHT_POS);
        return isBlended(state);
    }

    /**
     * The render-type lookup runs once per block state and is cached in BLENDED.
     */
    private static boolean isBlended(BlockState state) {
        return !state.isAir() && BLENDED.computeIfAbsent(state, BloodSurfaceBatch::blended);
    }

    /** Whether the block under the tile draws in a cut-out or translucent layer. */
    private static boolean onSeeThrough(ClientLevel level, SurfaceUnion.Tile tile) {
        // Checks the same block as onBlended, half a pixel inward. Answers are cached per block
        // state.
        SurfaceFrame f = tile.plane().frame();
        double inward = tile.plane().height() - f.normalSign * 0.5 / 16;
        LIGHT_POS.set(Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 0)),
                Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 1)),
                Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 2)));
        BlockState state = level.getBlockState(LIGHT_POS);
        return !state.isAir() && SEE_THROUGH.computeIfAbsent(state, BloodSurfaceBatch::seeThrough);
    }

    /** Whether a block's model draws in a cut-out or translucent layer. */
    private static boolean seeThrough(BlockState state) {
        // A fixed seed makes the render-type query give the same answer for a state on every call.
        // Any runtime failure counts as not see-through.
        try {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            ChunkRenderTypeSet types = model.getRenderTypes(
                    state, RandomSource.create(42L), ModelData.EMPTY);
            // Cut-out, mipped cut-out, translucent and tripwire layers all count as see-through.
            return types.contains(RenderType.cutout()) || types.contains(RenderType.cutoutMipped())
                    || types.contains(RenderType.translucent()) || types.contains(RenderType.tripwire());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether a block's model draws in the translucent layer. */
    private static boolean blended(BlockState state) {
        // Same fixed-seed query as seeThrough(), but only the translucent layer counts. Failures
        // count as not blended.
        try {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            return model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)
                    .contains(RenderType.translucent());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The ground-drawn remainder of a laid tile: pixels placed onto block models are drawn by
     * {@link BlockBlood} instead, so both are never drawn together. Returns {@code rest} (cached)
     * or {@code null} when everything is placed.
     */
    private static Laid rest(ClientLevel level, SurfaceUnion.Tile tile, Laid laid) {
        // The current shown colour and dryness are part of the routing, so a drying tile is placed
        // again as it changes.
        Routed routed = ROUTED.get(tile);
        int color = shown(tile);
        float dry = dryness(tile);
        // The XORs are OR-ed together, so the result is 0 only when serial, colour and dryness
        // bits all match. Serial 7 vs 7 and equal colours, but dryness 0.5 vs 0.625, give non-zero
        // and the tile is routed again.
        if (routed != null
                // Same serial, colour and dryness: the last routing still holds.
                && (routed.laid().serial() ^ laid.serial()
                | routed.color() ^ color
                | Float.floatToRawIntBits(routed.dry()) ^ Float.floatToRawIntBits(dry)) == 0) {
            return routed.rest();
        }
        List<Pixel> pixels = laid.pixels();
        BlockBlood.Match[] matches;
        // The same pixel list instance means the same pixels in the same order, so each index's
        // earlier match still applies.
        if (routed != null && routed.laid().pixels() == pixels) {
            matches = routed.matches(); // footprint unchanged: reuse each pixel's plan
        } else {
            matches = new BlockBlood.Match[pixels.size()];
            for (int i = 0; i < matches.length; i++) {
                Pixel pixel = pixels.get(i);
                // Carried and blended pixels are never matched, so they stay on the ground.
                if (pixel.held() == null && !pixel.blended()) {
                    matches[i] = BlockBlood.match(level, pixel.corners(), pixel.side());
                }
            }
        }
        Map<Long, Integer> cells = laid.mask().cells();
        ArrayList<BlockBlood.Placed> placed = new ArrayList<>();
        BitSet left = new BitSet(pixels.size());
        for (int i = 0; i < matches.length; i++) {
            // Matched pixels with no coverage are neither placed nor kept on the ground.
            int coverage = cells.getOrDefault(pixels.get(i).key(), 0);
            if (matches[i] == null) {
                left.set(i); // carried pixels - and never-placed ones - stay with the ground
            } else if (coverage > 0) {
                placed.add(new BlockBlood.Placed(matches[i], coverage, color, i, dry));
            }
        }
        // Pixels the router did not take stay on the ground.
        for (int index : BlockBlood.route(tile, placed)) {
            left.set(index);
        }
        // This tile is now routed, so the routes of the tiles it replaced can go.
        replaced(tile);
        Laid rest;
        // No ground pixels left means the tile is drawn only on block models, and callers skip it.
        if (left.isEmpty()) {
            rest = null;
        } else if (left.cardinality() == pixels.size()) {
            // Nothing placed: keep the laid tile itself.
            rest = laid;
        } else {
            ArrayList<Pixel> kept = new ArrayList<>(left.cardinality());
            for (int i = left.nextSetBit(0); i >= 0; i = left.nextSetBit(i + 1)) {
                kept.add(pixels.get(i));
            }
            // Keeps the laid mask and faces but only the pixels left on the ground. The new Laid
            // gets a new serial and its own draws.
            rest = new Laid(laid.mask(), kept, laid.around());
        }
        // Stored even when rest is null, so a later call with the same serial, colour and dryness
        // returns null again without routing.
        ROUTED.put(tile, new Routed(laid, rest, matches, color, dry));
        return rest;
    }

    /**
     * A tile's place without its colour, so tiles of different colours at the same spot find one
     * another.
     */
    private record Place(SurfaceRaster.Plane plane, int a, int b) {
        static Place of(SurfaceUnion.Tile tile) {
            return new Place(tile.plane(), tile.a(), tile.b());
        }
    }

    /**
     * Marks a routed tile that left the display; its routes stay until a successor takes its
     * place or {@link #LEAVING_TICKS} pass.
     */
    private static void leaving(SurfaceUnion.Tile tile, long now) {
        // A repeated mark moves the leave tick to now but does not add the tile to LEAVING twice.
        if (LEFT.put(tile, now) == null) {
            LEAVING.computeIfAbsent(Place.of(tile), ignored -> new ArrayList<>(2)).add(tile);
        }
    }

    /** A tile was shown where others are leaving: they now wait for it to be routed. */
    private static void taken(SurfaceUnion.Tile tile) {
        // Fast exit while no routed tile is leaving.
        if (LEFT.isEmpty()) {
            return;
        }
        // Every tile leaving this place stops expiring. Tiles other than this one wait in REPLACED
        // until it is routed, and a returning tile just clears its own mark.
        List<SurfaceUnion.Tile> gone = LEAVING.remove(Place.of(tile));
        if (gone == null) {
            return;
        }
        for (SurfaceUnion.Tile old : gone) {
            LEFT.remove(old);
            if (!old.equals(tile)) {
                REPLACED.computeIfAbsent(tile, ignored -> new ArrayList<>(2)).add(old);
            }
        }
    }

    /** The successor is routed: drop the routes of the tiles it replaced. */
    private static void replaced(SurfaceUnion.Tile tile) {
        // Fast exit while no tile waits for a successor.
        if (REPLACED.isEmpty()) {
            return;
        }
        List<SurfaceUnion.Tile> olds = REPLACED.remove(tile);
        if (olds != null) {
            for (SurfaceUnion.Tile old : olds) {
                // An old tile laid again is still in use, so its route is kept.
                if (!LAID.containsKey(old) && ROUTED.remove(old) != null) {
                    BlockBlood.unroute(old);
                }
            }
        }
    }

    /**
     * Scans every successor's list, so the cost grows with the number of waiting tiles.
     */
    private static boolean waitsForSuccessor(SurfaceUnion.Tile tile) {
        for (List<SurfaceUnion.Tile> olds : REPLACED.values()) {
            if (olds.contains(tile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every 16th tick (now & 15 == 0), settles successors that are routed or no longer laid by
     * dropping their old tiles' routes. Each tick it also expires leaving tiles after
     * LEAVING_TICKS, or when the clock went backwards.
     */
    private static void leave(long now) {
        if (!REPLACED.isEmpty() && (now & 15) == 0) {
            for (var it = REPLACED.entrySet().iterator(); it.hasNext();) {
                var entry = it.next();
                if (ROUTED.containsKey(entry.getKey()) || !LAID.containsKey(entry.getKey())) {
                    for (SurfaceUnion.Tile old : entry.getValue()) {
                        if (!LAID.containsKey(old) && ROUTED.remove(old) != null) {
                            BlockBlood.unroute(old);
                        }
                    }
                    it.remove();
                }
            }
        }
        if (LEFT.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<SurfaceUnion.Tile, Long>> it = LEFT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SurfaceUnion.Tile, Long> entry = it.next();
            // A tile left at tick 100 keeps its route through tick 139 and loses it at 140. If
            // time jumps back to 50, it loses it at once.
            if (now - entry.getValue() < LEAVING_TICKS && now >= entry.getValue()) {
                continue;
            }
            SurfaceUnion.Tile tile = entry.getKey();
            it.remove();
            Place place = Place.of(tile);
            List<SurfaceUnion.Tile> gone = LEAVING.get(place);
            if (gone != null && gone.remove(tile) && gone.isEmpty()) {
                LEAVING.remove(place);
            }
            if (ROUTED.remove(tile) != null) {
                BlockBlood.unroute(tile);
            }
        }
    }

    /** Drops routes of tiles no longer shown or laid, unless they are leaving or replaced. */
    private static void sweep(Map<SurfaceUnion.Tile, PuddleMask> tiles) {
        // Called every 20 opaque frames from render(). Routes are kept for tiles leaving or
        // waiting on a successor, so the takeover bookkeeping decides those.
        Iterator<Map.Entry<SurfaceUnion.Tile, Routed>> it = ROUTED.entrySet().iterator();
        while (it.hasNext()) {
            SurfaceUnion.Tile tile = it.next().getKey();
            if ((!tiles.containsKey(tile) || !LAID.containsKey(tile)) && !LEFT.containsKey(tile)
                    && !waitsForSuccessor(tile)) {
                BlockBlood.unroute(tile);
                it.remove();
            }
        }
    }

    /** Drops every block-model route when no surface is left to draw. */
    static void withoutSurfaces() {
        // Nothing to drop unless model routing is on and some route exists.
        if (!modelsOn || ROUTED.isEmpty()) {
            return;
        }
        ROUTED.clear();
        LEAVING.clear();
        LEFT.clear();
        REPLACED.clear();
        BlockBlood.unrouteAll();
        BlockBlood.flush();
    }

    /** Whether the last opaque pass skipped translucent ground pixels for the blended pass. */
    static boolean blendedLeft() {
        return blendedLeft;
    }

    /** Emits the opaque pass of the ground blood. */
    static void render(ClientLevel level, VertexConsumer buffer, Camera camera, Frustum frustum) {
        // The opaque pass.
        render(level, buffer, camera, frustum, false);
    }

    /**
     * Emits one pass of the ground pixels: the opaque pass also draws part blood, routes blood
     * onto block models and drives the atlas mesh; the blended pass draws only pixels on
     * translucent blocks.
     */
    static void render(ClientLevel level, VertexConsumer buffer, Camera camera, Frustum frustum,
                       boolean blendedPass) {
        // The try covers the whole pass, so the atlas uploads end and the timings and diagnostics
        // are recorded even on early returns.
        long renderStarted = System.nanoTime();
        long laying = 0;
        long laidPixels = 0;
        long emittedVertices = 0;
        try {
        SurfaceTileAtlas.begin();
        if (!blendedPass) {
            blendedLeft = false;
        }
        if (!blendedPass) {
            PartBlood.render(level, buffer, camera, frustum);
        }
        // Blood on block models is drawn by BlockBlood; a mode change drops every route once.
        boolean models = !blendedPass && MODELS && BlockBlood.ready();
        // The first opaque pass only records the mode. A later change clears every route and
        // BlockBlood state once and dirties the mesh.
        if (!blendedPass && (models != modelsOn || !modelsKnown)) {
            if (modelsKnown) {
                ROUTED.clear();
                BlockBlood.clear();
            }
            modelsOn = models;
            modelsKnown = true;
            meshDirty = true;
        }
        // Without surfaces or the blood sprites there is nothing to draw. With models on, existing
        // routes are dropped when no surfaces remain.
        if (!hasSurfaces(level) || BloodStreamSprites.sprites == null) {
            if (models) {
                withoutSurfaces();
            }
            return;
        }
        if (DETACHED && !blendedPass) {
            long handing = BloodTimings.start();
            SurfaceVisualStage<Read, Ready> visual = stage();
            visual.show();
            // Pump only while tiles wait, within what the frame has left.
            if (visual.waitingTiles() > 0) {
                // Pumps only while tiles wait, with whatever budget the frame has left, never less
                // than 0. The last argument is 4 only if nothing was pumped yet this frame.
                visual.pump(UNION.meshes(),
                        Math.max(0, HAND_NANOS_PER_FRAME - frameHanded),
                        frameHanded > 0 ? 0 : 4);
            }
            BloodTimings.stop(BloodTimings.Work.GROUND_SUBMIT, handing);
        }
        // Light values are sampled again each game tick, since light can change between ticks.
        if (lightTick != level.getGameTime()) {
            LIGHTS.clear();
            lightTick = level.getGameTime();
        }
        TextureAtlasSprite fill = BloodStreamSprites.fill();
        // Every vertex samples the centre of the fill sprite, so each quad shows one flat texel
        // colour tinted by the vertex colour.
        float tu = (fill.getU0() + fill.getU1()) * 0.5f;
        float tv = (fill.getV0() + fill.getV1()) * 0.5f;
        Vec3 eye = camera.getPosition();
        // The detached stage shows its own tiles; otherwise the union's.
        Map<SurfaceUnion.Tile, PuddleMask> tiles = DETACHED ? stage().shown() : UNION.renderMeshes();
        // Flat tiles go through the texture atlas instead of per-pixel quads.
        boolean textured = !blendedPass
                && Boolean.parseBoolean(System.getProperty("bloodmarks.textureGround", "true"));
        boolean meshed = MESHED && SurfaceTileAtlas.meshSupported()
                && Boolean.parseBoolean(System.getProperty("bloodmarks.textureGround", "true"));
        if (meshed && !blendedPass) {
            // Rebuilds when dirty, when the atlas reports the mesh stale, or 20 ticks after the
            // last build, but not before a delayed retry is due.
            if ((meshDirty || SurfaceTileAtlas.meshStale() || level.getGameTime() - meshBuiltTick >= 20)
                    && level.getGameTime() >= meshRetryTick) {
                rebuildMesh(level, tiles, eye, models);
            }
            // Only a clean mesh is armed for drawing. While dirty, every tile goes through the
            // loop below.
            if (!meshDirty) {
                SurfaceTileAtlas.armMesh();
            }
        }
        // The blended pass uses the same choice, so with a clean mesh it walks only PIXEL_TILES.
        Collection<SurfaceUnion.Tile> walked = meshed && !meshDirty
                ? PIXEL_TILES : tiles.keySet();
        // On the render-thread path, LAID is trimmed to the shown tiles once it exceeds twice
        // their number plus 64. With 100 shown tiles it is trimmed above 264 entries.
        if (!DETACHED && LAID.size() > tiles.size() * 2 + 64) {
            LAID.keySet().retainAll(tiles.keySet());
            FLATS.keySet().retainAll(tiles.keySet());
        }
        // Faint-pixel skipping applies only with a shader pack active and the renderer's alpha
        // floor set.
        boolean faint = ShaderPacks.active() && BloodDropRenderer.ALPHA_FLOOR;
        for (SurfaceUnion.Tile tile : walked) {
            PuddleMask mask = tiles.get(tile);
            if (mask == null) {
                continue;
            }
            // A tile fully placed onto block models draws nothing on the ground.
            if (models && DETACHED && LAID.get(tile) != null && rest(level, tile, LAID.get(tile)) == null) {
                continue;
            }
            SurfaceFrame f = tile.plane().frame();
            double n = tile.plane().height();
            // Room around the plane for pixels laid on model faces.
            double reach = 0.3155;
            double minX = SurfaceRaster.componentFromAxes(f, n - reach, tile.a(), tile.b(), 0),
                    minY = SurfaceRaster.componentFromAxes(f, n - reach, tile.a(), tile.b(), 1),
                    minZ = SurfaceRaster.componentFromAxes(f, n - reach, tile.a(), tile.b(), 2),
                    maxX = SurfaceRaster.componentFromAxes(f, n + reach, tile.a() + 1, tile.b() + 1, 0),
                    maxY = SurfaceRaster.componentFromAxes(f, n + reach, tile.a() + 1, tile.b() + 1, 1),
                    maxZ = SurfaceRaster.componentFromAxes(f, n + reach, tile.a() + 1, tile.b() + 1, 2);
            // Ship placing is looked up at the box centre. A tile not on a ship is drawn at its
            // own coordinates.
            ShipPlacing ship = Ships.placing(level,
                    (minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
            // A null frustum disables culling. Ship tiles are culled by their moved box.
            if (frustum != null && !frustum.isVisible(ship == null
                    ? new AABB(minX, minY, minZ, maxX, maxY, maxZ)
                    : shipBox(ship, minX, minY, minZ, maxX, maxY, maxZ))) {
                continue;
            }
            // Same sampling point as light(), 0.002 off the plane, so mesh and per-pixel tiles
            // agree.
            double lightN = n + 0.002 * f.normalSign;
            LIGHT_POS.set(DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b()
                    + 0.5, 0)),
                    DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b()
                            + 0.5, 1)),
                    DecalCoordinates.lightCell(SurfaceRaster.componentFromAxes(f, lightN, tile.a() + 0.5, tile.b()
                            + 0.5, 2)));
            long key = LIGHT_POS.asLong();
            if (!LIGHTS.containsKey(key)) {
                LIGHTS.put(key, LevelRenderer.getLightColor(level, LIGHT_POS));
            }
            int light = LIGHTS.get(key);
            int color = shown(tile);
            float red = (color >> 16 & 255) / 255.0f;
            float green = (color >> 8 & 255) / 255.0f;
            float blue = (color & 255) / 255.0f;
            Laid laid = LAID.get(tile);
            // A missing Laid or a new mask instance calls for laying. The render-thread path lays
            // while the frame's laying time is under budget, so one lay may run past it. Without
            // that, the stale Laid is drawn until the tile is laid again.
            if (laid == null || laid.mask() != mask) {
                if (!DETACHED && laying < LAY_NANOS_PER_FRAME) {
                    long started = System.nanoTime();
                    try {
                        // Passing the old Laid lets lay() reuse its pixels when only coverage
                        // changed.
                        LAID.put(tile, laid = lay(level, tile, mask, laid, null));
                        laidPixels += laid.pixels().size();
                    } finally {
                        laying += System.nanoTime() - started;
                        BloodTimings.stop(BloodTimings.Work.LAY, started);
                    }
                } else if (laid == null) {
                    continue; // not laid yet
                }
            }
            // With models on, only pixels not placed on block models are drawn here.
            if (models && (laid = rest(level, tile, laid)) == null) {
                continue; // every pixel is carried by the model - nothing left on the ground
            }
            if (textured) {
                Flat flat = FLATS.get(tile);
                // Baked again only when the image came from a different Laid, including the
                // reduced one rest() returns.
                if (flat == null || flat.source() != laid) {
                    long baking = BloodTimings.start();
                    flat = flat(tile, laid);
                    BloodTimings.stop(BloodTimings.Work.FLAT, baking);
                    FLATS.put(tile, flat);
                }
                // Ship tiles queue transformed corners. When the atlas does not take the image,
                // the tile falls through to per-pixel quads.
                if (flat.image() != null && SurfaceTileAtlas.queue(flat.image(),
                        ship == null ? flat.corners() : ship.toWorld(flat.corners(), null),
                        color, light)) {
                    continue; // queued for the texture atlas
                }
            }
            for (Draw pixel : laid.draws()) {
                int coverage = pixel.coverage();
                if (coverage <= 0) {
                    continue;
                }
                // Each pixel is drawn only in the pass matching its blended flag. The opaque pass
                // notes any it skipped, so the blended pass knows to run.
                if (pixel.blended() != blendedPass) {
                    if (!blendedPass) {
                        blendedLeft = true;
                    }
                    continue;
                }
                // Carried pixels are drawn where their moving face is now. A gone mover hides
                // them.
                double[] c = pixel.held() == null
                        ? pixel.corners() : carried(pixel.held(), level.getGameTime());
                if (c == null) {
                    continue;
                }
                if (ship != null) {
                    c = SHIP_CORNERS = ship.toWorld(c, SHIP_CORNERS);
                }
                // The sign of facing tells which side of the quad the eye is on. The pixel's side
                // decides whether that side may be seen.
                double facing = DecalSide.facing(c, eye.x, eye.y, eye.z);
                if (!DecalSide.visible(pixel.side(), facing)) {
                    continue;
                }
                float alpha = BloodPigment.surfaceAlpha(coverage);
                // Under shader packs very faint pixels are skipped.
                if (faint && (int) (alpha * 255) <= 25) {
                    continue;
                }
                for (int i = 0; i < 4; i++) {
                    // Seen from behind, the corners are sent in reverse order (3, 2, 1, 0), so the
                    // winding matches the side facing the camera.
                    int corner = facing >= 0 ? i : 3 - i;
                    buffer.addVertex(
                            DecalCoordinates.cameraRelative(c[corner * 3], eye.x),
                            DecalCoordinates.cameraRelative(c[corner * 3 + 1], eye.y),
                            DecalCoordinates.cameraRelative(c[corner * 3 + 2], eye.z))
                            .setColor(red, green, blue, alpha)
                            .setUv(tu, tv)
                            .setLight(light);
                    emittedVertices++;
                }
            }
        }
        // Sweeps stale routes every 20 opaque frames, then flushes BlockBlood's pending routes
        // each frame that models are on.
        if (models) {
            long placing = BloodTimings.start();
            if (++routedSweep >= 20) {
                routedSweep = 0;
                sweep(tiles);
            }
            BlockBlood.flush();
            BloodTimings.stop(BloodTimings.Work.BLOCK_BLOOD, placing);
        }
        } finally {
            // Closes atlas uploads even when the pass returned early or threw.
            SurfaceTileAtlas.endUploads();
            long finished = System.nanoTime();
            BloodTimings.stop(BloodTimings.Work.SURFACE, renderStarted);
            // Samples the whole pass, including early returns, with its laying time, laid pixels
            // and vertex count. A non-null report is logged as slow emission.
            GroundEmissionDiagnostics.Report report = EMISSION_DIAGNOSTICS.sample(
                    finished, finished - renderStarted, laying, laidPixels, emittedVertices);
            if (report != null) {
                PridaRiaFlow.LOGGER.warn(
                        "Slow ground blood emission: cpu={} ms, lay={} ms, laidPixels={}, emittedVertices={}, blendedPass={}",
                        report.cpuNanos() / 1_000_000.0,
                        report.layNanos() / 1_000_000.0,
                        report.laidPixels(),
                        report.vertices(),
                        blendedPass);
            }
        }
    }
}
