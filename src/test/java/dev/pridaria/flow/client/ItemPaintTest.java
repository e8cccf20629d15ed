/*
 * Drives the paint screen through the settings GUI and checks what reaches the shared
 * server-settings file and the world's texture rules. paintTheSword opens the iron sword's paint
 * screen from the texture page's item list and clicks one Allow brush dab onto it. The tests then
 * apply that paint either straight away or after the rules have changed underneath it. After each
 * test, clear drops the rules of both textures, ticks so the client takes in the clear, and closes
 * the screen.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.StartedHost.written;
import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BloodSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemPaintTest {
    /**
     * The shared settings file, whose text the tests search for written rules.
     */
    private static final Path SHARED = StartedHost.get().runDir.resolve("config/pridaria_flow/server-settings.toml");
    private static final String SKIN = "minecraft:entity/zombie/zombie", BLADE = "minecraft:item/iron_sword";
    /** Texels 4-5 x 6-7 of the 16x16 sword allowed, as a size-2 Allow brush paints them. */
    private static final String ALLOWED = BLADE + "|ALLOW|0.25,0.375,0.375,0.5";

    /** The sword's paint screen, opened from the items of the texture rules page, with a size-2 Allow brush clicked on its texture. */
    private static void paintTheSword() {
        // Registers an iron sword item so that the item list and the paint screen have something
        // to show.
        StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:iron_sword", new Item(1, null));
        // The item list is reached from the texture page, here with the zombie skin row picked.
        editor("textures", "zombie", SKIN);
        press("bloodmarks.settings.items");
        type(widget(EditBox.class, "bloodmarks.settings.search"), "iron_sword");
        clickText("minecraft:iron_sword");
        press("bloodmarks.settings.item_editor");
        open(ItemPaintScreen.class);
        // Each press changes its setting once: one to the Allow brush, the other to size 2, which
        // is what ALLOWED expects.
        press("bloodmarks.item_paint.brush");
        press("bloodmarks.item_paint.size");
        GuiGraphics.Drawn texture = drawn("minecraft:textures/item/iron_sword.png");
        // Screen pixels per texel for the 16-texel-wide texture; for example, a draw 64 pixels
        // wide gives 4.
        double texel = texture.width() / 16.0;
        // Clicks the middle of texel (4, 6); a size-2 brush there covers texels 4-5 by 6-7.
        click(texture.x() + 4.5 * texel, texture.y() + 6.5 * texel);
    }

    /**
     * True when any element of one render of the open screen has exactly this text.
     */
    private static boolean shows(String text) {
        return render(0, 0).stream().anyMatch(d -> text.equals(d.what()));
    }

    @AfterEach
    void clear() {
        // The edit is built on the current revision so that it is not refused, and the tick lets
        // the client see it before the next test.
        WorldBloodSettings.edit(new BloodSettings.TextureClearEdit(WorldBloodSettings.snapshot().revision(), List.of(SKIN, BLADE), false));
        StartedHost.get().client.tick(1);
        MC.setScreen(null);
    }

    @Test
    void paintingAMobOnItsModelAndAnItemOnItsTextureKeepsTheirRules() throws Exception {
        StartedHost.zombie();
        editor("mobs", "zombie", "minecraft:zombie");
        press("bloodmarks.settings.mob_editor");
        open(ItemPaintScreen.class);
        // The model view is found by its list background; dragging 8 pixels down from its middle
        // paints onto the model.
        GuiGraphics.Drawn view = drawn("minecraft:textures/gui/inworld_menu_list_background.png");
        double x = view.x() + view.width() / 2.0, y = view.y() + view.height() / 2.0;
        drag(x, y, x, y + 8);
        press("bloodmarks.settings.apply");
        // The answer to Apply comes on a tick, after which Saved is shown and the file holds a
        // BLOCK rule for the zombie skin.
        StartedHost.get().client.tick(1);
        assertTrue(shows("Saved"));
        written(SHARED, "\"" + SKIN + "|BLOCK|");
        press("gui.done");

        paintTheSword();
        // Done applies the sword's paint and returns to the settings page; the tick brings the
        // answer, so the rule is in both the file and the world's rules.
        press("gui.done");
        open(BloodSettingsScreen.class);
        StartedHost.get().client.tick(1);
        written(SHARED, "\"" + ALLOWED + "\"");
        assertTrue(WorldBloodSettings.textureRules().contains(ALLOWED));
    }

    @Test
    void paintBuiltOnRulesChangedMeanwhileIsRefusedAndKeptToApplyAgain() throws Exception {
        paintTheSword();
        // Another edit at the current revision moves the rules on after the sword was painted, so
        // the paint screen's pending apply is built on an older revision.
        WorldBloodSettings.edit(new BloodSettings.TextureBatchEdit(WorldBloodSettings.snapshot().revision(), List.of(SKIN + "|BLOCK|0.0,0.0,0.5,0.5")));
        StartedHost.get().client.tick(1);
        press("bloodmarks.settings.apply");
        StartedHost.get().client.tick(1);
        assertTrue(shows("The server did not apply that."));
        assertFalse(Files.readString(SHARED).contains(ALLOWED));
        // The refused paint stays on the screen, so a second Apply, this time built on the new
        // revision, is saved.
        press("bloodmarks.settings.apply");
        StartedHost.get().client.tick(1);
        assertTrue(shows("Saved"));
        written(SHARED, "\"" + ALLOWED + "\"");
    }
}
