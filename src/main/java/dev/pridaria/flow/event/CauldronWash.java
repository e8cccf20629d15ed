package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.network.BloodNetwork;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Washing in a water cauldron. Sneaking and using a water cauldron with an empty main hand starts a
 * wash; while the player keeps using it, stays close and the cauldron holds water, the wash runs for
 * {@link #DURATION} ticks, then washes the player, puts out fire and lowers the water by one level.
 * The server tells clients when a wash starts and stops so they can animate it.
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class CauldronWash {

    private CauldronWash() {
    }

    /** Ticks without a fresh use after which the wash counts as let go. */
    static final int HOLD = 7;

    /** How far from the cauldron's centre a player may be while washing. */
    static final double REACH = 2.2;

    /**
     * A wash in progress: which cauldron, when it started, and when it was last used
     * ({@code -1} when only told by the server).
     */
    public record State(BlockPos cauldron, long start, long seen) {
    }

    /** Server-side washes by player, weak-keyed so players who leave are dropped. */
    private static final Map<Player, State> SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    /** The same, held on the client. */
    private static final Map<Player, State> CLIENT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * 36 ticks is 1.8 seconds at 20 ticks per second.
     */
    public static final int DURATION = 36;    // ticks from start to finish

    public static final int SCOOP = 9;        // tick of the splash sound

    public static final int SPLASH = 24;

    /** Whether this is a water cauldron holding any water. */
    public static boolean water(BlockState state) {
        return state.is(Blocks.WATER_CAULDRON)
                && state.getValue(LayeredCauldronBlock.LEVEL) > 0;
    }

    /**
     * Starts the wash, or refreshes it when the same cauldron is used again, on a sneaking
     * empty-handed use of a water cauldron. The use is consumed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only the main-hand event counts, so the off-hand event for the same click is ignored.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !BloodMarksConfig.get(BloodMarksConfig.CAULDRON_WASHING)
                || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty()
                || !player.isAlive()
                || player.isSpectator()
                || player.isUsingItem()) {
            return;
        }
        Level level = player.level();
        BlockPos pos = event.getPos();
        if (!water(level.getBlockState(pos))) {
            return;
        }

        // Cancelled with CONSUME so the cauldron's own use does not run. The low priority lets
        // other handlers see the click first.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);

        long now = level.getGameTime();
        // Runs on both sides, and each side keeps its own map.
        Map<Player, State> states = level.isClientSide ? CLIENT : SERVER;
        State state = states.get(player);
        // Repeated use events while the button is held land here. A different cauldron restarts
        // the wash from now.
        if (state != null && state.cauldron().equals(pos)) {
            // Same cauldron: keep the start, refresh when it was last seen.
            states.put(player, new State(state.cauldron(), state.start(), now));
            return;
        }
        // The position outlives the event, so an immutable copy is stored.
        states.put(player, new State(pos.immutable(), now, now));
        // Only the server sends the start, and refreshes send nothing.
        if (player instanceof ServerPlayer server) {
            BloodNetwork.cauldronWash(server, now);
        }
    }

    /**
     * On the server, ends or finishes the wash; on the client, drops its own wash once it is no
     * longer held.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level() instanceof ServerLevel level) {
            State state = SERVER.get(player);
            if (state == null) {
                return;
            }
            long now = level.getGameTime();
            long ticks = now - state.start();
            // If the player lets go, moves away or the water is gone, this falls through to stop
            // without washing.
            if (held(player, level, state, now)) {
                Vec3 middle = Vec3.atCenterOf(state.cauldron());
                // Plays at exactly tick 9; this runs once per tick, so the sound plays once.
                if (ticks == SCOOP) {
                    level.playSound(null, middle.x, middle.y, middle.z,
                            SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, .25f, 1.4f);
                }
                // Finishes at ticks >= DURATION, and stop follows, so finish runs once per wash.
                if (ticks < DURATION) {
                    return;
                }
                finish(player, level, state.cauldron());
            }
            stop(player);
            return;
        }

        own(player);
    }

    /** Client side: drops a wash this client started once it is no longer held. */
    private static void own(Player player) {
        State state = CLIENT.get(player);
        // Only a wash this client started has seen >= 0. A server-told one has seen -1, which held
        // would always reject, so it waits for the server's end instead.
        if (state != null && state.seen() >= 0
                && !held(player, player.level(), state, player.level().getGameTime())) {
            CLIENT.remove(player);
        }
    }

    /** Whether the player is still washing in the state's cauldron. */
    private static boolean held(Player player, Level level, State state, long now) {
        // Use events must keep arriving: with HOLD 7, a wash last seen at 100 holds through 107
        // and drops at 108.
        return now - state.seen() <= HOLD
                && player.isShiftKeyDown()
                && player.getMainHandItem().isEmpty()
                && player.isAlive()
                && water(level.getBlockState(state.cauldron()))
                // REACH squared
                && player.position().distanceToSqr(Vec3.atCenterOf(state.cauldron())) <= REACH * REACH;
    }

    /** Ends the server-side wash and tells the client when there was one. */
    static void stop(Player player) {
        // The end is sent only when a wash was removed, so a second stop sends nothing.
        if (SERVER.remove(player) != null && player instanceof ServerPlayer server) {
            BloodNetwork.cauldronWash(server, -1);
        }
    }

    /** The wash completed: wash the player, put out fire and lower the cauldron by one level. */
    private static void finish(Player player, ServerLevel level, BlockPos cauldron) {
        BodyWashing.washAll(player);
        player.clearFire();

        // held already confirmed this tick that the block holds water, so one level can be taken.
        BlockState state = level.getBlockState(cauldron);
        LayeredCauldronBlock.lowerFillLevel(state, level, cauldron);
        level.gameEvent(player, GameEvent.FLUID_PICKUP, cauldron);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.PLAYER_SPLASH, player.getSoundSource(), .3f, 1.4f);
        player.awardStat(Stats.USE_CAULDRON);
    }

    /**
     * Client side: the server's word that this player's wash started at {@code start}, or ended when
     * it is negative.
     */
    public static void told(Player player, long start) {
        if (start < 0) {
            CLIENT.remove(player);
            return;
        }
        // A wash this client started itself is kept as it is.
        State state = CLIENT.get(player);
        // Keeps the client's own seen time; the server's -1 would stop own from ever dropping it.
        if (state != null && state.seen() >= 0) {
            return;
        }
        // The cauldron is not sent, so a placeholder position is stored.
        CLIENT.put(player, new State(BlockPos.ZERO, start, -1));
    }

    /** How far the wash has got, in ticks up to {@link #DURATION}, or {@code -1} when not washing. */
    public static float ticks(Player player, float partial) {
        State state = (player.level().isClientSide ? CLIENT : SERVER).get(player);
        if (state == null) {
            return -1;
        }
        // partial smooths progress between ticks: start 100, time 110 and partial 0.5 give 10.5. A
        // start ahead of this clock clamps to 0.
        float ticks = player.level().getGameTime() - state.start() + partial;
        return ticks < 0 ? 0 : Math.min(ticks, DURATION);
    }

    /** Tells a player who starts tracking a washing player about the wash in progress. */
    @SubscribeEvent
    public static void tracked(PlayerEvent.StartTracking event) {
        // Sends only while a server-side wash exists, and the viewer gets the washer's original
        // start time.
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof Player washer
                && started(washer) >= 0) {
            BloodNetwork.cauldronWashTo(viewer, washer.getId(), started(washer));
        }
    }

    /** When this player's server-side wash began, or {@code -1}. */
    public static long started(Player player) {
        State state = SERVER.get(player);
        return state == null ? -1 : state.start();
    }
}
