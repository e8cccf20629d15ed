/*
 * Once per client tick, after the tick's own work, prewarms models around the local player's
 * current position and records how long that took. The whole step is skipped when no world or
 * player is loaded or the blood effects setting is off.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Prewarms live blood models around the player at the end of each client tick
 * while blood effects are enabled.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class RendererWarmup {

    private RendererWarmup() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Both are null outside a loaded world, such as on the title screen, so the position read
        // below needs this guard.
        if (mc.level == null || mc.player == null) return;
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) return;

        Vec3 at = mc.player.position();
        // The value from start must be handed back to stop, so the PREWARM time covers only the
        // prewarm call.
        long timed = BloodTimings.start();
        LiveModels.prewarm(mc.level, at.x, at.y, at.z);
        BloodTimings.stop(BloodTimings.Work.PREWARM, timed);
    }
}
