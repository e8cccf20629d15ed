package dev.pridaria.flow.particle;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodInWater;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side blood dissolved in water: steps the {@link BloodInWater}
 * simulation, publishes the tint each water block shows, redraws the sections
 * whose tint changed, and keeps the state on disk per world and dimension.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class WaterTint {
    /**
     * Only static members; never instantiated.
     */
    private WaterTint() {}

    private static final BloodInWater WATER = new BloodInWater();

    /**
     * Replaced whole after each step and on every level switch, never edited through this field.
     * It is volatile so a thread calling tint() sees the latest map.
     */
    private static volatile Long2IntOpenHashMap tints = new Long2IntOpenHashMap();
    /**
     * The level whose state WATER and DIRTY hold. A different level triggers switchTo first.
     */
    private static ClientLevel world;
    /**
     * The file that state is kept in, or null when it is not kept.
     */
    private static Path kept;

    /**
     * At 20 ticks a second, this is two simulation steps a second.
     */
    static final int STEP_TICKS = 10;
    /** The game time of the last simulation step, so a frozen game time steps only once. */
    private static long stepped = Long.MIN_VALUE;
    /** How many redraws one step may ask for. The rest wait their turn. */
    static final int SECTIONS_PER_STEP = 24;

    /**
     * Section keys still waiting for a redraw. Kept across ticks, so a backlog drains over several
     * ticks.
     */
    private static final LongOpenHashSet DIRTY = new LongOpenHashSet();

    private static boolean enabled() {
        return (boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)
            && (boolean) BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER)
            && (boolean) BloodMarksConfig.get(BloodMarksConfig.BLOOD_TINTS_WATER);
    }

    /**
     * Adds blood to the water at a position, on the client thread of the
     * current level only.
     */
    public static void add(Level level, BlockPos pos, float amount, int rgb) {
        Minecraft mc = Minecraft.getInstance();
        // WATER and DIRTY are unsynchronized, so they are only touched on the client thread. The
        // form !(amount > 0f) also turns away NaN.
        if (!(level instanceof ClientLevel world) || world != mc.level
            || !mc.isSameThread() || !(amount > 0f) || !enabled()) return;
        // Save the previous level's state before this blood lands, so it is never mixed into
        // another level.
        if (WaterTint.world != world) switchTo(world);

        // Only water takes up blood.
        if (!world.getFluidState(pos).is(FluidTags.WATER)) return;

        // Drops the alpha byte; only the 24 colour bits are stored.
        WATER.add(pos.asLong(), amount, rgb & 0xFFFFFF);
    }

    public static void add(Level level, double x, double y, double z, float amount, int rgb) {
        // Coordinates are floored, so -0.5 goes to block -1, not 0.
        add(level, BlockPos.containing(x, y, z), amount, rgb);
    }

    /**
     * The colour of the water at a block: the block's own tint first, the
     * tint of the block above second, and the base colour if neither has any.
     */
    public static int tint(int base, int x, int y, int z) {
        // Read the volatile field once, so both lookups see the same map.
        Long2IntOpenHashMap known = tints;
        if (known.isEmpty()) return base;
        // 0 is what the map returns for a missing key, so it means "no tint".
        int tint = known.get(BloodInWater.key(x, y, z));
        if (tint == 0) tint = known.get(BloodInWater.key(x, y + 1, z));
        return tint == 0 ? base : BloodInWater.mixed(base, tint);
    }

    private static void step() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Also catches dimension changes and leaving a world, even if add was never called.
        if (level != world) switchTo(level);
        if (level == null) return;

        // The simulation advances every STEP_TICKS ticks; each block's capacity
        // is 9 for a source, its fluid amount (1 to 8) otherwise, 0 off water.
        if (level.getGameTime() % STEP_TICKS == 0 && level.getGameTime() != stepped && !WATER.isEmpty()) {
            stepped = level.getGameTime();
            // Receives the keys of blocks whose tint changed during this step.
            LongOpenHashSet changed = new LongOpenHashSet();
            // One position is reused for every lookup instead of being allocated per block.
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

            WATER.step((BloodInWater.Water) posKey -> {
                FluidState fluid = level.getFluidState(at.set(BlockPos.getX(posKey),
                        BlockPos.getY(posKey), BlockPos.getZ(posKey)));
                if (!fluid.is(FluidTags.WATER)) return 0;
                // Flowing water is clamped to 1..8 so it never reports 0, which means "not water".
                return fluid.isSource() ? 9 : Math.max(1, Math.min(8, fluid.getAmount()));
            }, changed);

            // Published before the sections are marked, so the redraws read the new tints.
            tints = WATER.tints();
            for (long posKey : changed) {
                // Block to section divides by 16 with floor, for example x = 17 to 1 and x = -1 to
                // -1. The set merges blocks in the same section.
                DIRTY.add(SectionPos.asLong(SectionPos.blockToSectionCoord(BlockPos.getX(posKey)),
                        SectionPos.blockToSectionCoord(BlockPos.getY(posKey)),
                        SectionPos.blockToSectionCoord(BlockPos.getZ(posKey))));
            }
        }

        // Redraw only the sections whose colour changed, a limited number per tick.
        if (DIRTY.isEmpty()) return;
        int left = SECTIONS_PER_STEP;
        LongIterator it = DIRTY.iterator();
        // hasNext is checked before left is counted down, so exactly min(24, size) entries are
        // removed. Redraws run every tick, not only on step ticks.
        while (it.hasNext() && left-- > 0) {
            long sec = it.nextLong();
            it.remove();
            mc.levelRenderer.setSectionDirty(SectionPos.x(sec), SectionPos.y(sec), SectionPos.z(sec));
        }
    }

    // ---- Keeping the blood in the water ------------------------------------

    private static void switchTo(ClientLevel to) {
        // Save the old level's state before clearing it.
        if (world != null && kept != null) keep(kept);
        WATER.clear();
        DIRTY.clear();

        world = to;
        // A null level (logging out) leaves nothing loaded and nothing to save later.
        kept = to == null ? null : place(to);
        if (kept != null) takeUp(kept);

        // Publish the loaded state to the map the renderer reads.
        tints = WATER.tints();
    }

    /**
     * Where the blood in the water is kept, or null. Singleplayer keeps it in
     * the world folder; a remote server gets a folder under the game directory
     * named by a UUID derived from its address.
     */
    private static Path place(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        // For example "minecraft:the_nether" becomes "minecraft_the_nether.bin".
        String dimension = level.dimension().location().toString()
                .replace(':', '_').replace('/', '_') + ".bin";
        try {
            IntegratedServer singleplayer = mc.getSingleplayerServer();
            // Singleplayer is checked first, so the integrated server's world folder wins.
            if (singleplayer != null) return singleplayer.getWorldPath(LevelResource.ROOT)
                    .resolve("pridaria_flow_water").resolve(dimension);

            ServerData server = mc.getCurrentServer();
            if (server == null) return null;
            // A name-based UUID of the address text: the same text always maps to the same folder,
            // but a different spelling of the same server gets another folder.
            String endpoint = UUID.nameUUIDFromBytes(
                    server.ip.getBytes(StandardCharsets.UTF_8)).toString();
            return mc.gameDirectory.toPath().resolve("pridaria_flow")
                    .resolve("water").resolve(endpoint).resolve(dimension);
        } catch (RuntimeException ignored) {
            // Any failure here just means the state is not kept.
            return null;
        }
    }

    private static void keep(Path file) {
        try {
            // With nothing left, the file is deleted so old blood is not loaded again.
            if (WATER.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(file.getParent());
            // Writing to a temp file and then moving it means an interrupted write leaves the
            // previous file whole.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temp)))) {
                WATER.write(out);
            }
            // If the file system cannot move atomically this throws; the failure is logged and the
            // old file stays.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            PridaRiaFlow.LOGGER.warn("Blood Bits: Flow could not keep the blood in the water at {}: {}", file, e.toString());
        }
    }

    private static void takeUp(Path file) {
        if (!Files.isRegularFile(file)) return;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            // A read reporting failure is treated like a broken file, and the level starts clean.
            if (!WATER.read(in)) WATER.clear();
        } catch (IOException | RuntimeException e) {
            WATER.clear();
            PridaRiaFlow.LOGGER.warn("Blood Bits: Flow could not take up the blood in the water at {}: {}", file, e.toString());
        }
    }

    @SubscribeEvent
    public static void leaving(ClientPlayerNetworkEvent.LoggingOut event) {
        // Saves the current state and empties everything.
        switchTo(null);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        step();
    }
}
