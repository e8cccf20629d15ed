/*
 * Copies four config values into static fields of BloodWashing and WornGrime before every server
 * tick, so edits take effect within one tick.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.WornGrime;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class ServerSettingsSync {
    private ServerSettingsSync() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        BloodWashing.rainSpeed = BloodMarksConfig.get(BloodMarksConfig.BODY_RAIN_WASH_SPEED);
        // Seconds become ticks at 20 per second, e.g. 3 seconds give 60 ticks.
        BloodWashing.waterTicks = 20 * BloodMarksConfig.get(BloodMarksConfig.BODY_WATER_WASH_SECONDS);
        WornGrime.washSpeed = BloodMarksConfig.get(BloodMarksConfig.GRIME_WASH_SPEED);
        WornGrime.drySpeed = BloodMarksConfig.get(BloodMarksConfig.WET_DRY_SPEED);
    }
}
