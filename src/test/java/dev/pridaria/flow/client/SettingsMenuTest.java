package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import dev.pridaria.flow.StartedHost;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;
import standin.Host;

class SettingsMenuTest {
    /** Each door of the two sections and the page it opens. */
    private static final Map<String, Map<String, Class<? extends Screen>>> DOORS = Map.of(
            "world", Map.of("blood", BloodOptionsScreen.class, "world", BloodOptionsScreen.class,
                    "drying", BloodOptionsScreen.class, "grime", BloodOptionsScreen.class,
                    "mobs", BloodSettingsScreen.class, "textures", BloodSettingsScreen.class, "pour", PourItemsScreen.class),
            "mine", Map.of("display", BloodOptionsScreen.class, "skin", SkinMaskScreen.class));

    @Test
    void homeMenuOpensFromTheModListAndThePauseGearAndEveryPageGoesBack() {
        Host host = StartedHost.get();
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        MC.setScreen(modList);
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        MC.setScreen(factory.createScreen(host.container, modList));
        open(PridaRiaScreen.class);
        DOORS.forEach((section, pages) -> {
            press("bloodmarks.options.section." + section);
            PridaRiaScreen shelf = open(PridaRiaScreen.class);
            pages.forEach((page, kind) -> {
                press("bloodmarks.options." + page);
                open(kind);
                assertTrue(render(200, 100).stream().noneMatch(drawn -> drawn.kind().equals("text") && drawn.what().contains("bloodmarks.")),
                        page + " shows only translated text");
                escape();
                assertSame(shelf, MC.screen, page + " goes back");
            });
            press("gui.done");
            open(PridaRiaScreen.class);
        });
        press("gui.done");
        assertSame(modList, MC.screen);

        PauseScreen pause = new PauseScreen(true);
        MC.setScreen(pause);
        click(pause.children().stream().filter(GearButton.class::isInstance).map(Button.class::cast).findFirst().orElseThrow());
        open(PridaRiaScreen.class);
        render(0, 0);
        escape();
        assertSame(pause, MC.screen);
        escape();
        assertNull(MC.screen);
    }
}
