package dev.pridaria.flow.client;

import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BlockWet;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Client wetness for block surfaces. Rain feeds a darkening level.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BlockWetness {

    /** The dimension's current step, published to the render threads. */
    private static volatile int step;

    /** The level stepped last; a change of level means a change of dimension. */
    private static volatile ClientLevel world;

    private BlockWetness() {
    }

    /** How wet it is here, as continuous darkening. */
    private static float wet;

    /** Whether blocks should wet at all, per the config. */
    private static boolean enabled() {
        return BloodMarksConfig.get(BloodMarksConfig.RAIN_WETS_BLOCKS);
    }

    /** Whether the client has seen enough rain to darken surfaces. */
    public static boolean wet() {
        return step != 0;
    }

    /** How far under the weather the client last moved. */
    public static int wetStep() {
        return step;
    }

    /**
     * Whether the rain reaches the air above this block or a column beside it.
     * <p>
     * It reads the thread's cached column grid, so asking is cheap.
     */
    public static boolean rainedNear(BlockPos pos) {
        ClientLevel level = world;
        if (level == null || step == 0) return false;
        Columns columns = COLUMNS.get();
        // The air straight above counts, and then the eight columns around at the block's own
        // height, not above it.
        if (columns.rainsAt(level, pos, pos.getX(), pos.getY() + 1, pos.getZ())) return true;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if ((dx != 0 || dz != 0) && columns.rainsAt(level, pos, pos.getX() + dx, pos.getY(), pos.getZ() + dz)) return true;
        }
        return false;
    }

    /**
     * This {@code face} of this block after the rain.
     * <p>
     * {@code 1.0} is dry.
     */
    public static float factor(BlockAndTintGetter level, BlockState state, BlockPos pos, Direction face) {
        if (step == 0) return 1.0F;
        // Only trust the live level, a chunk region being built, or a state matching the live level's;
        // anything else reads as dry.
        ClientLevel real = world;
        // Block states are compared by identity. A state from any other getter that differs from
        // the live level's at this position renders dry.
        if (real == null || !(level == real || level instanceof RenderChunkRegion) && real.getBlockState(pos) != state) return 1.0F;
        return factor(pos, face);
    }

    /**
     * This {@code face} of this block after the rain.
     * <p>
     * Bottom faces never wet.
     */
    public static float factor(BlockPos pos, Direction face) {
        // Read the step once, so a tick that changes it between the zero check and the darkening
        // cannot split one answer across two steps.
        int at = step;
        if (at == 0 || face == null || face == Direction.DOWN) return 1.0F;
        ClientLevel level = world;
        if (level == null) return 1.0F;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean ship = Ships.far(x, z);
        // On a ship, the ship's own rain answer decides first.
        if (ship && !shipRained(x >> 4, z >> 4)) return 1.0F;
        // The face points into open air, and that is what the rain reads:
        if (face == Direction.UP) {
            y += 1;
        } else {
            x += face.getStepX();
            z += face.getStepZ();
        }
        // On a ship, force skips the biome check, so the ship's own rain answer stands in for the
        // biome.
        return COLUMNS.get().rainsAt(level, pos, x, y, z, ship) ? BlockWet.factor(at, face == Direction.UP) : 1.0F;
    }

    /** One ship, and whether rain falls on it. */
    private record ShipRain(Ships.Rained ship, boolean rained) {
        @Override
        public boolean equals(Object other) {
            // Ships are compared null-tolerantly, so an entry with no ship equals another with no
            // ship and the same answer.
            return other instanceof ShipRain that
                    && ((ship == that.ship || ship != null && ship.equals(that.ship)) && rained == that.rained);
        }

        @Override
        public int hashCode() {
            // 1231 and 1237 match Boolean.hashCode for true and false.
            return (ship == null ? 0 : ship.hashCode()) * 31 + (rained ? 1231 : 1237);
        }
    }

    /** The ships within render distance, with their rain answers. */
    private static volatile ShipRain[] SHIPS = new ShipRain[0];

    /** Throttle for ship polls, every tenth tick. */
    private static int shipTick;

    /** Whether its ship breaks the rain here, false for a column no ship holds. */
    private static boolean shipRained(int chunkX, int chunkZ) {
        // Render threads read this array. The first ship holding the chunk wins, and a chunk no
        // ship holds reads false.
        for (ShipRain ship : SHIPS) if (ship.ship().holds(chunkX, chunkZ)) return ship.rained();
        return false;
    }

    /// Asks each ship in range whether it is rained on, and dirties the sections of those whose
    /// answer changed, or of all of them when `all`.
    private static void refreshShips(Minecraft mc, ClientLevel level, boolean all) {
        if (!Ships.PRESENT) return;
        LocalPlayer player = mc.player;
        // One chunk past the render distance, in blocks: 12 chunks gives (12 + 1) * 16 = 208.
        double reach = (mc.options.getEffectiveRenderDistance() + 1) * 16;
        ShipRain[] old = SHIPS;
        List<Ships.Rained> found = Ships.near(level, player.getX(), player.getY(), player.getZ(), reach);
        ShipRain[] now = new ShipRain[found.size()];
        for (int i = 0; i < now.length; i++) {
            Ships.Rained ship = found.get(i);
            // Rained on when it is wet, the ship sits upright enough, and it rains where it is:
            boolean rained = step != 0 && ship.up() > 0.7
                    && level.isRainingAt(BlockPos.containing(ship.x(), ship.y(), ship.z()));
            now[i] = new ShipRain(ship, rained);
            // Match each ship to its last answer by its chunk origin.
            boolean was = false;
            boolean known = false;
            // The loop does not break, so when two old entries share an origin, the last one's
            // answer is used.
            for (ShipRain before : old) if (before.ship().minChunkX() == ship.minChunkX()
                    && before.ship().minChunkZ() == ship.minChunkZ()) {
                was = before.rained();
                known = true;
            }
            // A changed answer means the ship's sections must rebuild:
            if (all || (known ? was != rained : rained)) {
                // getMaxSection is exclusive, hence the - 1. Both ends are clamped so no section
                // outside the level is dirtied.
                int from = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(ship.minY()));
                int to = Math.min(level.getMaxSection() - 1, SectionPos.blockToSectionCoord(ship.maxY()));
                for (int cx = ship.minChunkX(); cx <= ship.maxChunkX(); cx++) for (int cz = ship.minChunkZ(); cz <= ship.maxChunkZ(); cz++) {
                    for (int sy = from; sy <= to; sy++) mc.levelRenderer.setSectionDirty(cx, sy, cz);
                }
            }
        }
        // The new array is published only once filled, and never mutated afterwards, so readers
        // never see a half-built list.
        SHIPS = now;
    }

    /**
     * Rain readings for the columns of one chunk and the ring around it.
     * <p>
     * The grid is re-read whenever the chunk, the game time or the level changes.
     */
    private static final class Columns {

        /** A chunk's 16 columns plus one ring on each side. */
        static final int SIDE = 18;

        /** The chunk this grid was read for, Long.MIN_VALUE forces a read. */
        long column = Long.MIN_VALUE;
        long time = Long.MIN_VALUE;
        ClientLevel level;
        int ox;
        int oz;

        /** Per cell, the lowest y the rain reaches. */
        final int[] reached = new int[SIDE * SIDE];

        /** 0 no reading, 1 rains here, 2 does not. */
        final byte[] rain = new byte[SIDE * SIDE];

        /** One cursor for every read, a fresh mutable position per read would be the garbage. */
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        /** The lowest y the last read found the rain reaching. */
        private int last;

        /**
         * Whether the rain reaches {@code y} in column {@code x}, {@code z}.
         * <p>
         * The grid is keyed on the chunk of {@code block}.
         */
        boolean rainsAt(ClientLevel level, BlockPos block, int x, int y, int z) {
            return rainsAt(level, block, x, y, z, false);
        }

        /**
         * As {@link #rainsAt(ClientLevel, BlockPos, int, int, int)}, skipping the biome check when {@code force}.
         */
        boolean rainsAt(ClientLevel level, BlockPos block, int x, int y, int z, boolean force) {
            long key = ChunkPos.asLong(block.getX() >> 4, block.getZ() >> 4);
            long time = level.getGameTime();
            // Any change of chunk, tick or level drops all cached answers. reached is left stale
            // but is only read where rain is non-zero.
            if (key != column || time != this.time || level != this.level) {
                column = key;
                this.time = time;
                this.level = level;
                // The grid starts one block west and north of the chunk. For x = 37 the chunk
                // starts at 32, so ox = 31 and x 31..48 maps to cells 0..17. For x = -5 the chunk
                // starts at -16, so ox = -17.
                ox = (block.getX() & ~15) - 1;
                oz = (block.getZ() & ~15) - 1;
                Arrays.fill(rain, (byte) 0);
            }
            int i = x - ox;
            int k = z - oz;
            // Columns outside the ring are read every time, without caching.
            if (i < 0 || i >= SIDE || k < 0 || k >= SIDE) return read(level, x, z, force) && y >= last;
            int at = i * SIDE + k;
            if (rain[at] == 0) {
                rain[at] = (byte) (read(level, x, z, force) ? 1 : 2);
                // last is set by the read just above, so it must be copied before any other read
                // overwrites it.
                reached[at] = last;
            }
            // Cells hold 1 for rain and 2 for none, so 0 never reaches here.
            return rain[at] == 1 && y >= reached[at];
        }

        /** Reads one column, sets {@link #last} to what to keep, true when it rains on it. */
        private boolean read(ClientLevel level, int x, int z, boolean force) {
            // An unloaded chunk reads as no rain, with last set out of reach.
            LevelChunk chunk = level.getChunkSource().getChunk(x >> 4, z >> 4, false);
            if (chunk == null) {
                last = Integer.MAX_VALUE;
                return false;
            }
            int highest = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            // The biome is sampled one above the heightmap.
            cursor.set(x, highest + 1, z);
            // Only columns where the biome rains, rather than snows or stays dry, get wet.
            if (!force && level.getBiome(cursor).value().getPrecipitationAt(cursor) != Biome.Precipitation.RAIN) {
                last = Integer.MAX_VALUE;
                return false;
            }
            // The predicate moves the shared cursor, which is only safe because each thread has
            // its own Columns.
            last = BlockWet.lowestReached(highest, y -> letsBy(chunk.getBlockState(cursor.set(x, y, z))));
            return true;
        }
    }

    /**
     * Render threads and the client thread each get their own grid, since Columns mutates its
     * fields without locks.
     */
    private static final ThreadLocal<Columns> COLUMNS = ThreadLocal.withInitial(Columns::new);

    /** Cached {@link #modelLetsBy} answers per block state. */
    private static final ConcurrentHashMap<BlockState, Boolean> LETS_BY = new ConcurrentHashMap<>();

    /** Whether this block lets the rain through to what is under it. */
    static boolean letsBy(BlockState state) {
        // Air always passes and any fluid always blocks. Everything else is judged once per state
        // from its model.
        if (state.isAir()) return true;
        if (!state.getFluidState().isEmpty()) return false;
        // A concurrent map, because chunk building on several threads asks at once.
        return LETS_BY.computeIfAbsent(state, BlockWetness::modelLetsBy);
    }

    /**
     * Whether rain gets through the block's model.
     * <p>
     * Judged from the horizontal footprints of its up- and down-facing quads.
     */
    private static boolean modelLetsBy(BlockState state) {
        try {
            var model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            RandomSource random = RandomSource.create(42);
            ArrayList<float[]> footprints = new ArrayList<>();
            // Every culled side, then the unculled quads (null side).
            for (int s = 0; s <= 6; s++) {
                // The same seed before every side, so models with random variants give the same
                // answer for a state every time.
                random.setSeed(42);
                for (BakedQuad quad : model.getQuads(state, s == 6 ? null : Direction.values()[s], random, ModelData.EMPTY, null)) {
                    // Only up- and down-facing quads make a footprint. Side quads cannot cover the
                    // block from above.
                    if (quad.getDirection().getAxis() != Direction.Axis.Y) continue;
                    // Each vertex starts with its x, y, z position as floats.
                    int[] v = quad.getVertices();
                    // The vertex array holds four vertices, so a quarter of it is one vertex's
                    // ints.
                    int stride = v.length / 4;
                    // The starting bounds are inverted, so any vertex inside the unit block
                    // replaces them. Vertices spanning 0.25 to 0.75 give {0.25, 0.25, 0.75, 0.75}.
                    float x0 = 1;
                    float z0 = 1;
                    float x1 = 0;
                    float z1 = 0;
                    for (int c = 0; c < 4; c++) {
                        float x = Float.intBitsToFloat(v[c * stride]);
                        float z = Float.intBitsToFloat(v[c * stride + 2]);
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                        z0 = Math.min(z0, z);
                        z1 = Math.max(z1, z);
                    }
                    footprints.add(new float[]{x0, z0, x1, z1});
                }
            }
            return BlockWet.letsBy(BlockWet.covered(footprints));
        } catch (RuntimeException mixed) {
            // A model that cannot be read counts as keeping the rain off.
            return false;
        }
    }

    // --- wiring ----------------------------------------------------------------------------------------------------

    /// The chunk columns to dirty after the step turns, nearest rings first.
    private static final LongArrayList WAVE = new LongArrayList();

    /** Cursor into {@link #WAVE}, the wave is consumed in place and rebuilt whole on a turn. */
    private static int next;

    /// Chunk columns dirtied per game tick.
    static final int COLUMNS_PER_TICK = 8;

    /**
     * Refills the wave when the dimension's step turns.
     * <p>
     * Square rings around the player's chunk, nearest first, out to one past the render distance.
     */
    private static void wave(Minecraft mc) {
        // Example: render distance 12 gives radius 13, rings 0..13, and 27 * 27 = 729 columns.
        WAVE.clear();
        next = 0;
        int cx = mc.player.chunkPosition().x;
        int cz = mc.player.chunkPosition().z;
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        for (int r = 0; r <= radius; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // A column belongs to ring r when its larger offset is exactly r, so each column is
            // added once.
            if (Math.max(Math.abs(dx), Math.abs(dz)) == r) WAVE.add(ChunkPos.asLong(cx + dx, cz + dz));
        }
    }

    /**
     * Dirties up to {@link #COLUMNS_PER_TICK} loaded columns of the wave.
     * <p>
     * Each from six blocks under the lowest surface, its own or its neighbours' facing edges, up to its highest surface.
     */
    private static void advance(Minecraft mc, ClientLevel level) {
        int done = 0;
        // Unloaded columns are skipped without counting, so one tick may pass over many of them
        // and still dirty eight loaded ones.
        while (done < COLUMNS_PER_TICK && next < WAVE.size()) {
            long key = WAVE.getLong(next++);
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
            if (chunk == null) continue;
            done++;
            // The column's block entities follow the step too.
            WetBlockEntities.column(mc, chunk, step != 0);
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int h = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                lowest = Math.min(lowest, h);
                highest = Math.max(highest, h);
            }
            // For each neighbour, the edge touching this chunk: for side {1, 0} that is the
            // neighbour's x = 0 column.
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                LevelChunk beside = level.getChunkSource().getChunk(cx + side[0], cz + side[1], false);
                if (beside == null) continue;
                for (int i = 0; i < 16; i++) {
                    int x = side[0] == 0 ? i : side[0] > 0 ? 0 : 15;
                    int z = side[1] == 0 ? i : side[1] > 0 ? 0 : 15;
                    lowest = Math.min(lowest, beside.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                }
            }
            // Six blocks of margin under the lowest surface, clamped to the level. getMaxSection
            // is exclusive, hence the - 1.
            int from = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(lowest - 6));
            int to = Math.min(level.getMaxSection() - 1, SectionPos.blockToSectionCoord(highest));
            for (int sy = from; sy <= to; sy++) mc.levelRenderer.setSectionDirty(cx, sy, cz);
        }
        // Once drying has reached every column, the block entities settle.
        if (step == 0 && !WAVE.isEmpty() && next >= WAVE.size()) {
            WAVE.clear();
            next = 0;
            WetBlockEntities.settle(mc, level);
        }
    }

    /**
     * Follows the client's weather on the client tick.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        long timed = BloodTimings.start();
        step();
        BloodTimings.stop(BloodTimings.Work.WETNESS, timed);
    }

    private static void step() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A new level starts dry:
        if (level != world) {
            world = level;
            wet = 0.0F;
            step = 0;
            WAVE.clear();
            next = 0;
            // The old level's block entities and ships go with it.
            WetBlockEntities.forget();
            SHIPS = new ShipRain[0];
            if (level == null) return;
        }
        if (level == null || mc.player == null) return;
        // When disabled, wetness drops to zero at once. Otherwise BlockWet.next moves it from the
        // current rain level.
        wet = enabled() ? BlockWet.next(wet, level.getRainLevel(1.0F)) : 0.0F;
        int now = BlockWet.step(wet);
        boolean changed = now != step;
        if (changed) {
            step = now;
            wave(mc);
        }
        // Ships are asked on a turn, and every tenth tick while wet.
        if (changed || step != 0 && ++shipTick % 10 == 0) refreshShips(mc, level, changed);
        // After the resize, so a turn is served by the list it was sized to:
        advance(mc, level);
    }
}
