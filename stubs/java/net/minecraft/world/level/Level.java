// Stand-in: a plain replacement for the game class net.minecraft.world.level.Level, written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/**
 * A plain world: chunks made on first write keep the blocks, entities live in a list, and the
 * weather and game time are plain fields.
 */
public class Level implements LevelAccessor {
    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));

    private final DimensionType dimensionType;
    private final Holder<Biome> biome;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ChunkSource chunkSource;
    private long gameTime;
    private float rainLevel;
    /** NeoForge: while set, block writes are recorded so the place events can be posted after an item use. */
    public boolean captureBlockSnapshots;
    public final ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, Biome biome, boolean isClientSide,
            long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.biome = Holder.direct(biome);
        this.isClientSide = isClientSide;
        this.random = RandomSource.create(seed);
        this.chunkSource = new ChunkSource(this);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Ignores partialTick and returns the set level; the game blends the previous and current rain
     * level.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos)
                && getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() <= pos.getY()
                && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /**
     * One biome for every position, unlike the game's varied biomes.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    /**
     * Fixed here; the game reads the build limits from the dimension type.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    public int getMaxSection() {
        return ((getMaxBuildHeight() - 1) >> 4) + 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** The chunks made so far, as the chunk map holds them; the host sends them to a client. */
    public java.util.Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    /**
     * Any coordinates give a chunk at once, made empty on first request, where the game loads or
     * generates it.
     */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                if (!hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    /**
     * Outside the build height this gives plain air, where the game gives void air; a missing
     * chunk also reads as air and is not made.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null
                : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Writes the state straight into the chunk, with no neighbour updates or client sync, unlike
     * the game's setBlock.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        if (captureBlockSnapshots && !isClientSide) {
            capturedBlockSnapshots.add(new BlockSnapshot(this, pos.immutable(), getBlockState(pos)));
        }
        return getChunkAt(pos).setBlockState(pos, state, false) != null;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        int y = chunk == null ? getMinBuildHeight() : chunk.getHeight(type, pos.getX() & 15, pos.getZ() & 15);
        return new BlockPos(pos.getX(), y, pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeightmapPos(Heightmap.Types.WORLD_SURFACE, pos).getY();
    }

    /** The resolver's colour for the biome at the position (one biome per level here, so no blending). */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /**
     * Fixed overworld shades; the game's client level gives other values in dimensions with
     * constant ambient light.
     */
    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) {
                out.add(player);
            }
        }
        return out;
    }

    public Player getNearestPlayer(Entity entity, double range) {
        Player best = null;
        double bestDistance = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player player : players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            double distance = player.distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
            if (distance < bestDistance || best == null && range < 0) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A negative range is squared like any other here; the game treats it as no limit.
     */
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player player : players()) {
            if (!player.isSpectator() && player.isAlive() && player.distanceToSqr(x, y, z) < range * range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty; the game's client level spawns the particle.
     */
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** A sound the level played for its players, kept in order in {@link #sounds}; nothing is heard. */
    public record Played(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }

    public final List<Played> sounds = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * Records the sound even for except, whom the game's server leaves out of the broadcast.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        sounds.add(new Played(sound, source, x, y, z, volume, pitch));
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        sounds.add(new Played(sound, source, entity.getX(), entity.getY(), entity.getZ(), volume, pitch));
    }

    /**
     * Empty; the game's client level plays the sound.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    /**
     * Empty; the game sends the event to listeners such as sculk sensors.
     */
    public void gameEvent(Entity entity, GameEvent event, BlockPos pos) {
    }
}
