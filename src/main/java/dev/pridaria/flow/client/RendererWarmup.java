package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prewarms live blood models around the player at the end of each client tick
 * while blood effects are enabled.
 */
@Mod.EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class RendererWarmup {

    private RendererWarmup() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Between sessions there is no world or player to warm around.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) return;

        Vec3 at = mc.f_91074_.m_20182_();
        // Only the prewarm call is timed.
        long timed = BloodTimings.start();
        LiveModels.prewarm(mc.f_91073_, at.f_82479_, at.f_82480_, at.f_82481_);
        BloodTimings.stop(BloodTimings.Work.PREWARM, timed);
    }
}
