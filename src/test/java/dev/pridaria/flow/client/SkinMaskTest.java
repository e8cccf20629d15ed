/*
 * Checks the first-join prompt for a player's skin stain mask. Any saved mask file for the player
 * is deleted first, so the posted LoggingIn event counts as a first join and a client tick opens
 * SkinMaskScreen. One texel is then painted and Done closes the screen. The painted mask must
 * appear in SkinMasks, in the saved text file and in the last Sync relayed to entities tracking
 * host.player. Neither a further tick nor a second join may reopen the prompt once a mask is
 * saved.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.SkinPackets;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class SkinMaskTest {
    @Test
    void theFirstJoinAsksOnceAndThePaintedMaskIsSavedSentAndRelayed() throws Exception {
        Host host = StartedHost.get();
        LocalPlayer me = host.clientPlayer;
        Path saved = host.runDir.resolve("config/pridaria_flow/skin_masks/" + me.getUUID() + ".txt");
        Files.deleteIfExists(saved);
        MC.setScreen(null);
        // The client's join, as the game posts it once the player is in the world.
        host.post(new ClientPlayerNetworkEvent.LoggingIn(me));
        me.tickCount = 41;
        host.client.tick(1);
        open(SkinMaskScreen.class);
        GuiGraphics.Drawn sheet = drawn("bloodmarks:dynamic/skin_mask_overlay");
        // The overlay is treated as 64 texels wide; a sheet 256 pixels wide, for example, gives 4
        // pixels per texel.
        double texel = sheet.width() / 64.0;
        // Clicking at 8.5 texels hits the middle of texel (8, 8), away from its edges, which is
        // bit 8 * 64 + 8 = 520 in row-major order.
        click(sheet.x() + 8.5 * texel, sheet.y() + 8.5 * texel);
        press("gui.done");
        assertNull(MC.screen);

        SkinStainMask mask = SkinMasks.of(me.getUUID());
        assertTrue(mask.bits().get(8 * 64 + 8));
        assertEquals(mask, SkinStainMask.parse(Files.readString(saved).trim()));
        SkinPackets.Sync relayed;
        synchronized (host.sent) {
            // getLast takes the newest matching Sync, so an earlier relay of an older mask cannot
            // satisfy the check.
            relayed = (SkinPackets.Sync) host.sent.stream().filter(s -> s.payload() instanceof SkinPackets.Sync
                    && s.target() == PacketDistributor.Target.TRACKING_ENTITY && s.to() == host.player).toList().getLast().payload();
        }
        assertEquals(mask, SkinStainMask.decode(relayed.width(), relayed.height(), relayed.bits()));

        host.client.tick(1);
        assertNull(MC.screen, "asked once");
        host.post(new ClientPlayerNetworkEvent.LoggingIn(me));
        host.client.tick(1);
        assertNull(MC.screen, "a saved mask is not asked for again");
    }
}
