/*
 * Copies the blood config into static fields of the client geometry and particle classes after
 * every client tick, so a changed setting takes effect on the next tick. Durations set in seconds
 * are converted to game ticks at twenty per second. Only the detailed-look switch does more than
 * assign: changing it repaints all blood already on blocks, and that runs only on the tick where
 * the new value differs from the current one.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BlockWet;
import dev.pridaria.flow.geometry.BloodInWater;
import dev.pridaria.flow.geometry.BloodLook;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodRuns;
import dev.pridaria.flow.geometry.StreakLimiter;
import dev.pridaria.flow.particle.BlockBlood;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Mirrors the blood {@link ModConfigSpec config} into the client look gates that read it. */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodLookSync {

    private BloodLookSync() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The 20L factor makes each product a long; 30 seconds, for example, becomes 600 ticks.
        ModelBloodDrying.use(BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES),
                20L * BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_DRYING_SECONDS),
                20L * BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_OUT_SECONDS));
        ModelBloodRuns.on = BloodMarksConfig.get(BloodMarksConfig.BLOOD_RUNS_DOWN);
        boolean detailed = BloodMarksConfig.get(BloodMarksConfig.DETAILED_BLOOD);
        if (detailed != BloodLook.on) {
            BloodLook.on = detailed;
            // Repaint the blood already on blocks in the new look.
            BlockBlood.repaintAll();
        }
        ModelBloodRuns.longest = BloodMarksConfig.get(BloodMarksConfig.RUN_LENGTH);
        StreakLimiter.maxActive = BloodMarksConfig.get(BloodMarksConfig.CEILING_STREAMS_AT_ONCE);
        BlockWet.dryTicks = 20 * BloodMarksConfig.get(BloodMarksConfig.WET_BLOCKS_DRY_SECONDS);
        BloodInWater.keep = BloodInWater.keepFor(BloodMarksConfig.get(BloodMarksConfig.WATER_TINT_SECONDS));
    }
}
