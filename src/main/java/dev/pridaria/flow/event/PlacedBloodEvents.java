/*
 * Carries blood from a held block item onto the blocks it places for a limited time, and tells
 * clients about it. A caller opens a Placement through begin around a use-on action. While it is
 * this thread's active placement, the lowest-priority place handler records each placed or
 * replaced position and state into it. finish then keeps stains for recorded blocks still present,
 * sends them to players tracking the chunk and rewrites the held stack's blood. Per-level entries
 * are pruned each level tick, replayed when a chunk is sent to a player, and dropped when the
 * level unloads.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.network.PlacedBloodPayload;
import dev.pridaria.flow.util.StainStacking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pridaria_flow")
public final class PlacedBloodEvents {
    /**
     * One kept placement: the recorded block state, the item's stains, the game tick it expires,
     * and the full duration that clients get alongside the remaining time.
     */
    private record Entry(BlockState state,
                         BloodStains stains,
                         long expires,
                         int duration) {
    }

    /**
     * Levels are weak keys, so a discarded level is not held here. Inner maps keep insertion
     * order, which the 512 cap uses to find the oldest entry.
     */
    private static final Map<ServerLevel, Map<BlockPos, Entry>> LIVE = new WeakHashMap<>();
    /**
     * The place event carries no link to the item use, so placed finds the open Placement through
     * this thread-local.
     */
    private static final ThreadLocal<Placement> ACTIVE = new ThreadLocal<>();

    public static final class Placement implements AutoCloseable {
        /**
         * Field initializers run before the constructor body sets ACTIVE, so this captures any
         * outer placement for close to restore when calls nest.
         */
        private final Placement previous = ACTIVE.get();
        private final ServerLevel level;
        private final BloodStains stains;
        private final ItemStack held;
        private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        private Placement(UseOnContext context) {
            // Null on the client, which makes finish return at once.
            level = context.getLevel() instanceof ServerLevel server ? server : null;
            held = context.getItemInHand();
            // Non-block items get EMPTY, so placed records nothing and finish keeps nothing for
            // them.
            stains = held.getItem() instanceof BlockItem ? StainStacking.blood(held) : BloodStains.EMPTY;
            ACTIVE.set(this);
        }

        public void finish(InteractionResult result) {
            // Nothing is kept on the client, for a clean item, for an action that did not consume,
            // or when the config turns it off.
            if (level == null || stains.isEmpty() || !result.consumesAction()
                    || !BloodMarksConfig.get(BloodMarksConfig.PLACED_BLOCKS_KEEP_BLOOD)) {
                return;
            }
            Map<BlockPos, Entry> entries = LIVE.computeIfAbsent(level, key -> new LinkedHashMap<>());
            blocks.forEach((pos, state) -> {
                // Skips air and positions whose block has since changed, so only placements that
                // actually stand keep blood.
                if (!state.isAir() && level.getBlockState(pos).is(state.getBlock())) {
                    int about = BloodMarksConfig.get(BloodMarksConfig.PLACED_BLOCK_BLOOD_SECONDS) * 20;
                    // Example: 30 configured seconds give 600 ticks; the random factor of 0.82 to
                    // 1.18 spreads that over 492 to 708, then it is clamped to 1..2400.
                    int ticks = Math.max(1, Math.min(2400, Math.round(about * (0.82F + 0.36F * level.random.nextFloat()))));
                    // Drop the oldest entry once the per-level limit is reached
                    if (entries.size() >= 512 && !entries.containsKey(pos)) {
                        // The first key in insertion order is the oldest; skipped when pos is
                        // already present, since put then only replaces it.
                        entries.remove(entries.keySet().iterator().next());
                    }
                    entries.put(pos, new Entry(state, stains, level.getGameTime() + ticks, ticks));
                    // A fresh entry sends ticks as both time left and full duration.
                    PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), new PlacedBloodPayload(pos, Block.getId(state), stains, ticks, ticks));
                }
            });
            // Blood is taken from the stack only if at least one recorded non-air block survived,
            // by the same test as above.
            if (!held.isEmpty() && blocks.entrySet().stream().anyMatch(e -> !e.getValue().isAir()
                    && level.getBlockState(e.getKey()).is(e.getValue().getBlock()))) {
                StainStacking.set(held, StackBlood.clean(StainStacking.blood(held), 1));
            }
        }

        @Override
        public void close() {
            // With no outer placement the thread-local is cleared so no stale placement stays on
            // the thread.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    private PlacedBloodEvents() {
    }

    public static Placement begin(UseOnContext context) {
        return new Placement(context);
    }

    /**
     * Lowest priority runs after other handlers; finish still rechecks the world before keeping
     * anything.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        Placement placement = ACTIVE.get();
        // Ignores events from a level other than the one the placement was opened on.
        if (placement == null || placement.level != event.getLevel() || placement.stains.isEmpty()) {
            return;
        }
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // Multi-block placements record every snapshot; positions are made immutable before
            // being used as keys.
            multi.getReplacedBlockSnapshots().forEach(s -> placement.blocks.put(s.getPos().immutable(), s.getCurrentState()));
        } else {
            placement.blocks.put(event.getPos().immutable(), event.getPlacedBlock());
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Map<BlockPos, Entry> entries = LIVE.get(level);
        if (entries == null) {
            return;
        }
        // Expired entries always go; a changed block is only checked where the chunk is loaded, so
        // entries in unloaded chunks wait for expiry.
        entries.entrySet().removeIf(e -> e.getValue().expires <= level.getGameTime()
                || level.hasChunkAt(e.getKey()) && !level.getBlockState(e.getKey()).is(e.getValue().state.getBlock()));
    }

    @SubscribeEvent
    public static void watch(ChunkWatchEvent.Sent event) {
        Map<BlockPos, Entry> entries = LIVE.get(event.getLevel());
        if (entries == null) {
            return;
        }
        entries.forEach((pos, entry) -> {
            if (new ChunkPos(pos).equals(event.getPos())) {
                // Time left can be at most 2400 ticks, so the int cast holds; entries past expiry
                // but not yet pruned are skipped by left > 0.
                int left = (int) (entry.expires - event.getLevel().getGameTime());
                if (left > 0) {
                    // Late viewers get the remaining ticks and the original duration, so their
                    // stain sits at the same point as for earlier viewers.
                    PacketDistributor.sendToPlayer(event.getPlayer(), new PlacedBloodPayload(pos, Block.getId(entry.state), entry.stains, left, entry.duration));
                }
            }
        });
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Drops all entries of the unloading level at once.
            LIVE.remove(level);
        }
    }
}
