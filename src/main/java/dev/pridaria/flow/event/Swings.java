/*
 * Samples each server-side player's yaw after every tick into a five-slot ring. It turns the turn
 * between the oldest sample and the current yaw into a swing strength from -1 to 1.
 */
package dev.pridaria.flow.event;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class Swings {
    static final int TICKS = 5;
    static final float FULL = 40.0F;
    static final float LEAST = 6.0F;

    private Swings() {
    }

    private static final class Turns {
        final float[] yaw = new float[TICKS];
        int ticks;
    }

    /**
     * Players are weak keys, so a removed player's ring is not held by this map.
     */
    private static final Map<Player, Turns> TURNS = new WeakHashMap<>();

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        Turns turns = TURNS.computeIfAbsent(player, ignored -> new Turns());
        // ticks keeps counting; modulo TICKS picks the ring slot, overwriting the oldest.
        turns.yaw[turns.ticks++ % TICKS] = player.getYRot();
    }

    // Yaw change over the last few ticks, scaled to -1..1
    static double of(LivingEntity striker) {
        if (!(striker instanceof Player player)) {
            return 0.0;
        }
        Turns turns = TURNS.get(player);
        if (turns == null || turns.ticks == 0) {
            return 0.0;
        }
        // Before five samples slot 0 holds the first one; after that ticks % TICKS is the next
        // slot to be written, which holds the oldest sample.
        float oldest = turns.yaw[turns.ticks < TICKS ? 0 : turns.ticks % TICKS];
        // wrapDegrees keeps the difference within -180..180, so turning across the 180 boundary
        // reads as a small turn.
        return sweep(Mth.wrapDegrees(player.getYRot() - oldest));
    }

    static double sweep(float degrees) {
        // Example: a 4 degree turn gives 0, 20 degrees give 0.5, and 60 degrees are clamped to 1.
        if (Math.abs(degrees) < LEAST) {
            return 0.0;
        }
        return Math.max(-1.0F, Math.min(1.0F, degrees / FULL));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TURNS.clear();
    }
}
