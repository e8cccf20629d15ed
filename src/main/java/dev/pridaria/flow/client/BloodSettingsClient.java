package dev.pridaria.flow.client;

import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.config.TextureRules;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.particle.BloodSurfaceBatch;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Client settings reactions. */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodSettingsClient {
    private BloodSettingsClient() {}

    /** Reapply changed settings and refresh an open settings screen. */
    public static void changed() {
        changed(false);
    }

    /** Refresh after a settings snapshot. */
    public static void changed(boolean reply) {
        changed(reply, true);
    }

    /**
     * With refreshMasks false, only an open settings screen is refreshed and every cache is kept.
     */
    public static void changed(boolean reply, boolean refreshMasks) {
        if (refreshMasks) {
            // Rules may have changed
            TextureRules.clearCache();
            ScratchAlphaCache.refreshMasks();
            // Cached opacity was built from the old masks
            CapturedOpacity.clear();
            TextureOpacity.clear();
            // Cached surfaces and the blood batch are rebuilt against the new masks
            ModelSurfaces.clear(true);
            BloodSurfaceBatch.redraw();
        }
        // Only one of these screens can be open. reply is passed through unchanged.
        if (Minecraft.getInstance().screen instanceof BloodSettingsScreen screen) screen.onSnapshot(reply);
        else if (Minecraft.getInstance().screen instanceof TextureRegionScreen screen) screen.onSnapshot(reply);
        else if (Minecraft.getInstance().screen instanceof ItemPaintScreen screen) screen.onSnapshot(reply);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // forget the world's settings and the hidden parts from this server
        WorldBloodSettings.disconnected();
        changed();
        HiddenParts.clear();
    }
}
