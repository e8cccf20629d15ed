package dev.pridaria.flow.client;

import dev.pridaria.flow.config.SharedSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** The client's half of the skin-mask picker: the join and leave hooks, the first prompt, and
 * the pause-menu gear button that opens the Blood Bits menu. */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class SkinMaskClient {
    private SkinMaskClient() {}

    @SubscribeEvent
    public static void joined(ClientPlayerNetworkEvent.LoggingIn event) {
        SkinMasks.joined(event.getPlayer().getUUID());
        // An integrated server is this machine, so Blood Bits's shared settings may apply.
        SharedSettings.joinedElsewhere(!Minecraft.getInstance().hasSingleplayerServer());
    }

    @SubscribeEvent
    public static void left(ClientPlayerNetworkEvent.LoggingOut event) {
        SkinMasks.left();
        SharedSettings.joinedElsewhere(false);
    }

    // After a join, once the player has had a moment to look at the world, ask once.
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        prompt();
    }

    private static void prompt() {
        var minecraft = Minecraft.getInstance();
        // The prompt waits for no open screen, no loading overlay and over 40 player ticks, about
        // two seconds at 20 ticks a second.
        if (SkinMasks.prompting() && minecraft.player != null && minecraft.screen == null
                && minecraft.getOverlay() == null && minecraft.player.tickCount > 40) {
            SkinMasks.prompted();
            minecraft.setScreen(new SkinMaskScreen(null, true));
        }
    }

    @SubscribeEvent
    public static void pause(ScreenEvent.Init.Post event) {
        // Pause screens with no buttons get no gear.
        if (!(event.getScreen() instanceof PauseScreen pause)
                || event.getListenersList().stream().noneMatch(widget -> widget instanceof Button)) {
            return;
        }
        // A small gear button in the top-left corner, apart from the menu's own buttons.
        event.addListener(new GearButton(4, 4, button -> Minecraft.getInstance().setScreen(new PridaRiaScreen(pause))));
    }

}
