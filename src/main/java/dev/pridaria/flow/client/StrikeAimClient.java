package dev.pridaria.flow.client;

import dev.pridaria.flow.compat.epic.EpicCrosshair;
import dev.pridaria.flow.event.HitPlaces;
import dev.pridaria.flow.network.BloodNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Watches local attack input and sends the place on the living target under the local crosshair
 * to the server. A press always sends; while the attack key is held, and for a while after, the
 * aim is followed every tick.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class StrikeAimClient {

    /** Ticks the aim keeps following after the attack key was last seen down. */
    private static final int FOLLOW_TICKS = 30;

    /** Whether Epic Fight answers for this crosshair, probed once rather than per event. */
    private static Boolean epic;

    /** Ticks of follow-along left; then the last target and place sent, and ticks since. */
    private static int following;
    /**
     * Starts with no target sent, so the first follow-along send is never suppressed.
     */
    private static int lastTarget = -1;
    private static int lastPlace;
    private static int sinceSent;

    private StrikeAimClient() {}

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();

        // Only the press edge counts here. A held button is followed by the tick handler, and
        // releases are ignored.
        if (event.getAction() != GLFW.GLFW_PRESS || !mc.options.keyAttack.matchesMouse(event.getButton())) {
            return;
        }

        pressed(mc);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();

        if (event.getAction() != GLFW.GLFW_PRESS || !mc.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
            return;
        }

        pressed(mc);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        followed(Minecraft.getInstance());
    }

    /** The latch keeps the aim current while the button stays down, and briefly after it rises. */
    private static void followed(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            // Leaving a world drops any follow-along so it cannot carry into the next one.
            following = 0;

            return;
        }

        if (mc.options.keyAttack.isDown()) {
            // Refreshed every tick while held, so the 30 ticks only count down after release.
            following = FOLLOW_TICKS;
        }

        if (following <= 0) {
            return;
        }

        following--;
        // Counts only follow-along ticks. Together with the two-tick rule this throttles repeat
        // sends for one target.
        sinceSent++;

        aim(mc, false);
    }

    /** A fresh press always sends. */
    private static void pressed(Minecraft mc) {
        following = FOLLOW_TICKS;

        aim(mc, true);
    }

    private static void aim(Minecraft mc, boolean press) {
        if (mc.screen != null || mc.player == null || mc.level == null || mc.getConnection() == null) {
            return;
        }

        HitResult hit = null;

        // Probed lazily on the first aim, not at class load.
        if (epic == null) {
            epic = ModList.get().isLoaded("epicfight");
        }

        if (epic) {
            try {
                hit = EpicCrosshair.result();
            } catch (LinkageError | RuntimeException changed) {
                // An incompatible Epic Fight is probed once, then vanilla's crosshair is used.
                epic = false;
            }
        }

        // When Epic Fight gives no result, vanilla's crosshair is used.
        if (hit == null) {
            hit = mc.hitResult;
        }

        if (!(hit instanceof EntityHitResult on) || !(on.getEntity() instanceof LivingEntity target)) {
            return;
        }

        if (target == mc.player) {
            // Never reports a place on the local player's own body.
            return;
        }

        int place = HitPlaces.local(target, on.getLocation());

        // Place 0 stands for no place, and nothing is sent for it.
        if (place == 0) {
            return;
        }

        // Follow-along sends for the same target only a changed place, and not within two ticks
        // of the last send; a new target always goes out.
        if (!press && target.getId() == lastTarget && (place == lastPlace || sinceSent < 2)) {
            return;
        }

        // A press also resets the record, so follow-along afterwards compares against what the
        // press sent.
        lastTarget = target.getId();
        lastPlace = place;
        sinceSent = 0;

        BloodNetwork.aim(target.getId(), place);
    }
}
