/*
 * Opens the pour items page from the world section, searches for elytra, and clicks its slot
 * twice. The first click adds an elytra entry to pourItems, in both the shared file and the
 * config; the second click removes it and leaves only the bucket and potion entries.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.StartedHost.written;
import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;

class PourItemsTest {
    private static void clickItem(String id) {
        // Finds where the item is drawn and clicks 8 pixels in from that corner, the middle of a
        // 16-pixel item.
        GuiGraphics.Drawn slot = render(0, 0).stream().filter(d -> d.kind().equals("item") && d.what().equals(id)).findFirst().orElseThrow();
        click(slot.x() + 8, slot.y() + 8);
    }

    @Test
    void clickingAnItemTogglesItInThePourList() throws Exception {
        Path shared = StartedHost.get().runDir.resolve("config/pridaria_flow/server-settings.toml");
        MC.setScreen(new PridaRiaScreen(null));
        press("bloodmarks.options.section.world");
        press("bloodmarks.options.pour");
        open(PourItemsScreen.class);
        type(widget(EditBox.class, "bloodmarks.pour.search"), "elytra");
        clickItem("minecraft:elytra");
        written(shared, "\"minecraft:elytra");
        assertTrue(BloodMarksConfig.get(BloodMarksConfig.POUR_ITEMS).stream().anyMatch(e -> e.startsWith("minecraft:elytra")));
        clickItem("minecraft:elytra");
        // After the second click the written list holds only these two entries, so the elytra
        // entry is gone from the file as well as from the config.
        written(shared, "pourItems = [\"minecraft:water_bucket=minecraft:bucket\", \"minecraft:potion=minecraft:glass_bottle\"]");
        assertTrue(BloodMarksConfig.get(BloodMarksConfig.POUR_ITEMS).stream().noneMatch(e -> e.startsWith("minecraft:elytra")));
        MC.setScreen(null);
    }
}
