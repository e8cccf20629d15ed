/*
 * Drives the mob and texture editors of the world settings page and checks their effects on the
 * packets sent to the server, on the world settings and on bleeding. sentToServer counts the
 * packets of one kind sent to the server so far, and each test compares the counts taken before
 * and after an action. marksOfAHit spawns a victim and a striker, lands one blow, and reports the
 * colour of the first mark. Every test undoes its settings in a finally block, building each edit
 * on the current revision and ticking after it, and then closes the screen.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.network.SettingsPackets;
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class SettingsEditorsTest {
    private static final Host HOST = StartedHost.get();

    /**
     * Counts every packet of this class sent to the server since the host started, holding the
     * sent list's lock while it streams; the tests only use differences between counts.
     */
    private static long sentToServer(Class<?> payload) {
        synchronized (HOST.sent) {
            return HOST.sent.stream().filter(s -> s.target() == PacketDistributor.Target.SERVER && payload.isInstance(s.payload())).count();
        }
    }

    /**
     * Treats the text as a regular expression matched against the whole of each drawn string, and
     * skips elements that carry no string.
     */
    private static boolean shows(String text) {
        return render(0, 0).stream().anyMatch(d -> d.what() != null && d.what().matches(text));
    }

    /** The mob struck once by another: the marks its body took. */
    private static int marksOfAHit(EntityType<Zombie> type) {
        // The victim stands at (700, 64, 700) and the striker 1.2 blocks away along z, so the blow
        // comes from beside the victim.
        Zombie victim = HOST.ticks.spawn(new Zombie(type, HOST.level, 20F));
        victim.setPos(700, 64, 700);
        Zombie striker = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        striker.setPos(700, 64, 698.8);
        HOST.ticks.hurt(victim, HOST.ticks.source("mob_attack", striker, striker, null), 4F);
        var marks = victim.getData(ModAttachments.BLOOD_STAINS.get()).marks();
        // Returns -1 when the hit left no mark, otherwise the first mark's colour, which is how a
        // custom colour is checked.
        return marks.isEmpty() ? -1 : marks.get(0).color();
    }

    @Test
    void theMobEditorTurnsAMobOffAndColoursAnotherAndRefusesABadColour() {
        String quiet = "hosttest:gui_boar", coloured = "hosttest:gui_newt";
        EntityType<Zombie> quietType = StartedHost.type(quiet, (type, level) -> new Zombie(type, level, 20F));
        EntityType<Zombie> colouredType = StartedHost.type(coloured, (type, level) -> new Zombie(type, level, 20F));
        long edits = sentToServer(SettingsPackets.Entity.class);
        try {
            editor("mobs", "gui_boar", quiet);
            // The mode button's label changes as it is pressed; pressing it at auto and then at on
            // leaves the mob OFF, as checked after Apply.
            press("bloodmarks.settings.mode.auto");
            press("bloodmarks.settings.mode.on");
            press("bloodmarks.settings.apply");
            HOST.client.tick(1);
            assertEquals(BloodSettings.Mode.OFF, WorldBloodSettings.mode(quiet));
            assertEquals(-1, marksOfAHit(quietType), "a mob turned off does not bleed");

            type(widget(EditBox.class, "bloodmarks.settings.search"), "gui_newt");
            clickText(coloured);
            EditBox hex = widget(EditBox.class, "bloodmarks.settings.hex");
            // The last character is not a hex digit, so the Apply below sends nothing and the
            // count rises by only one, the one from the first mob's Apply.
            type(hex, "#22AA3G");
            HOST.client.tick(1);
            press("bloodmarks.settings.apply");
            assertEquals(edits + 1, sentToServer(SettingsPackets.Entity.class), "an invalid colour is not sent");
            type(hex, "#22AA33");
            HOST.client.tick(1);
            press("bloodmarks.settings.apply");
            HOST.client.tick(1);
            assertEquals(edits + 2, sentToServer(SettingsPackets.Entity.class));
            // The valid colour reaches the server, so the next hit's first mark carries exactly
            // that colour.
            assertEquals(0x22AA33, marksOfAHit(colouredType));
            // Opening the mob's paint screen, drawing it once and cancelling must lead back to the
            // settings page.
            press("bloodmarks.settings.mob_editor");
            open(ItemPaintScreen.class);
            render(100, 100);
            press("gui.cancel");
            open(BloodSettingsScreen.class);
        } finally {
            for (String id : List.of(quiet, coloured)) {
                // Puts each test mob back to AUTO with no colour, on the current revision, with a
                // tick so the client follows.
                WorldBloodSettings.edit(new BloodSettings.EntityEdit(WorldBloodSettings.snapshot().revision(), id, BloodSettings.Mode.AUTO, null, true));
                HOST.client.tick(1);
            }
            MC.setScreen(null);
        }
    }

    @Test
    void theTextureEditorBlocksAPaintedRegion() {
        String key = "bloodmarks:gui/blood_gear_outline";
        long batches = sentToServer(SettingsPackets.TextureBatch.class);
        try {
            editor("textures", "blood_gear_outline", key);
            // Zoom opens the texture on its own region screen, where a drag paints a rectangle.
            press("bloodmarks.settings.zoom");
            open(TextureRegionScreen.class);
            GuiGraphics.Drawn image = drawn("bloodmarks:textures/gui/blood_gear_outline.png");
            // Drags from just inside the image's top-left corner to its middle, painting the
            // upper-left quarter.
            drag(image.x() + 1, image.y() + 1, image.x() + image.width() / 2.0, image.y() + image.height() / 2.0);
            press("gui.done");
            open(BloodSettingsScreen.class);
            HOST.client.tick(1);
            press("bloodmarks.settings.apply");
            HOST.client.tick(1);
            // Applying sends exactly one texture batch, and a BLOCK rule for this texture is now
            // present.
            assertEquals(batches + 1, sentToServer(SettingsPackets.TextureBatch.class));
            assertTrue(WorldBloodSettings.textureRules().stream().anyMatch(rule -> rule.startsWith(key + "|BLOCK|")),
                    WorldBloodSettings.textureRules().toString());
            // The item list and its paint screen must also open, draw and cancel back to the
            // settings page.
            press("bloodmarks.settings.items");
            type(widget(EditBox.class, "bloodmarks.settings.search"), "elytra");
            clickText("minecraft:elytra");
            press("bloodmarks.settings.item_editor");
            open(ItemPaintScreen.class);
            render(100, 100);
            press("gui.cancel");
            open(BloodSettingsScreen.class);
        } finally {
            WorldBloodSettings.edit(new BloodSettings.TextureClearEdit(WorldBloodSettings.snapshot().revision(), List.of(key), false));
            HOST.client.tick(1);
            MC.setScreen(null);
        }
    }

    /** The server's answer to Apply comes on a later client tick: the page shows Saved and can be painted and applied again. */
    @Test
    void applyingPaintedPixelsSavesAndThePageCanBePaintedAgain() {
        String key = "bloodmarks:gui/blood_gear_outline";
        try {
            editor("textures", "blood_gear_outline", key);
            // Two rounds, first on the left half of the image and then on the right, show that
            // after Saved the page can be painted and applied again.
            for (int half = 0; half < 2; half++) {
                GuiGraphics.Drawn image = drawn("bloodmarks:textures/gui/blood_gear_outline.png");
                // For example, with an image 64 wide, the first drag runs from x+1 to x+31 and the
                // second from x+33 to x+63, each reaching half the image's height.
                double left = image.x() + 1 + half * image.width() / 2.0;
                drag(left, image.y() + 1, left + image.width() / 2.0 - 2, image.y() + image.height() / 2.0);
                HOST.client.tick(1);
                assertTrue(shows("[1-9]\\d* pixels painted"), "painting changes pixels");
                press("bloodmarks.settings.apply");
                // Right after Apply, before any tick, the page shows Saving..., because the answer
                // only arrives on a tick.
                assertTrue(shows("Saving\\.\\.\\."));
                HOST.client.tick(1);
                assertTrue(shows("Saved") && shows("0 pixels painted"), "the answer came on the tick and the draft follows it");
                // Allow and Reset must be enabled again so that the next round can paint.
                assertTrue(widget(Button.class, "bloodmarks.settings.allow").active && widget(Button.class, "bloodmarks.settings.reset").active);
            }
        } finally {
            WorldBloodSettings.edit(new BloodSettings.TextureClearEdit(WorldBloodSettings.snapshot().revision(), List.of(key), false));
            HOST.client.tick(1);
            MC.setScreen(null);
        }
    }
}
