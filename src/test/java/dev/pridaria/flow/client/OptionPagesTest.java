/*
 * Walks the options pages from the home menu, changes one display option and one shared world
 * option, and checks that each lands in its own file and reads back through BloodMarksConfig. A
 * reset goes through a confirm screen: answering no keeps the change, answering yes restores the
 * defaults, and either way the options page comes back.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.StartedHost.written;
import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.Test;
import standin.Host;

class OptionPagesTest {
    /**
     * Opens the home menu, picks a section and then a page within it, and checks that an options
     * page is what opened.
     */
    private static void page(String section, String page) {
        MC.setScreen(new PridaRiaScreen(null));
        press("bloodmarks.options.section." + section);
        press("bloodmarks.options." + page);
        open(BloodOptionsScreen.class);
    }

    /** Asks for the page's reset and answers; the page comes back either way. */
    private static void reset(boolean answer) {
        press("bloodmarks.options.reset");
        open(BloodConfirmScreen.class);
        press(answer ? "gui.yes" : "gui.no");
        open(BloodOptionsScreen.class);
    }

    @Test
    void displayOptionsGoToTheClientFileSharedOnesToTheSharedSettingsAndResetAsksFirst() throws Exception {
        Host host = StartedHost.get();
        Path client = host.runDir.resolve("config/bloodmarks-client.toml");
        Path shared = host.runDir.resolve("config/pridaria_flow/server-settings.toml");
        page("mine", "display");
        // One press flips detailedBlood, which the client file then shows as false.
        press("bloodmarks.options.name.detailedBlood");
        AbstractWidget slider = widget(AbstractSliderButton.class, "bloodmarks.options.name.waterTintSeconds");
        // Clicks one pixel in from the slider's left edge, near its low end; the file then holds
        // waterTintSeconds = 2.
        click(slider.getX() + 1, slider.getY() + 10);
        written(client, "detailedBlood = false");
        written(client, "waterTintSeconds = 2");
        assertFalse(BloodMarksConfig.get(BloodMarksConfig.DETAILED_BLOOD));
        // Confirmed, the reset turns detailed blood back on and returns the tint to 20 seconds in
        // the client file.
        reset(true);
        assertTrue(BloodMarksConfig.get(BloodMarksConfig.DETAILED_BLOOD));
        written(client, "waterTintSeconds = 20");

        // The world blood page writes to the shared settings file, not to the client file.
        page("world", "blood");
        press("bloodmarks.options.name.playersCanBleed");
        written(shared, "playersCanBleed = false");
        reset(false);
        assertFalse(BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED), "a refused reset keeps the change");
        reset(true);
        assertTrue(BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED));
        written(shared, "playersCanBleed = true");
        // Leaves no screen open for later tests.
        escape();
        MC.setScreen(null);
    }
}
