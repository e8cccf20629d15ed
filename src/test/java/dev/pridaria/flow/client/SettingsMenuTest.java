/*
 * Drives the mod's settings menus end to end, once from a mod-list parent and once from the pause
 * screen. The home menu is built through the container's IConfigScreenFactory extension. The test
 * then walks every section and page in DOORS. For each page it checks the screen class that opens,
 * that no drawn text still contains a "bloodmarks." key, and that escape returns to the very shelf
 * instance it left. The stained predicate renders the open screen once and matches each widget
 * against a splatter blit inset one pixel. It is used both to require the stain on the mod's
 * buttons and to forbid it on the pause screen's.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import dev.pridaria.flow.StartedHost;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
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
        // The anonymous Screen stands in the mod-list spot so the final assertSame can prove Done
        // returns to this exact instance rather than to any screen.
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        MC.setScreen(modList);
        // orElseThrow fails the test at once if the container has no config screen factory
        // registered.
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        MC.setScreen(factory.createScreen(host.container, modList));
        open(PridaRiaScreen.class);
        // Children that are not an AbstractWidget fail the predicate, so allMatch also demands
        // that every child of the home menu is a widget.
        assertTrue(MC.screen.children().stream().allMatch(stained()), "the home menu's buttons are stained");
        // Map.of gives no iteration order, so sections and pages may be visited in any order; each
        // page must therefore return to its own shelf on its own.
        DOORS.forEach((section, pages) -> {
            press("bloodmarks.options.section." + section);
            // The shelf is kept so that going back can be checked by identity; a freshly built
            // PridaRiaScreen would fail the assertSame.
            PridaRiaScreen shelf = open(PridaRiaScreen.class);
            pages.forEach((page, kind) -> {
                press("bloodmarks.options." + page);
                open(kind);
                assertTrue(render(200, 100).stream().noneMatch(drawn -> drawn.kind().equals("text") && drawn.what().contains("bloodmarks.")),
                        page + " shows only translated text");
                escape();
                assertSame(shelf, MC.screen, page + " goes back");
            });
            // Done on a section shelf must land on the home menu, which open asserts before the
            // next section is pressed.
            press("gui.done");
            open(PridaRiaScreen.class);
        });
        press("gui.done");
        assertSame(modList, MC.screen);

        PauseScreen pause = new PauseScreen(true);
        MC.setScreen(pause);
        // The same predicate, negated: none of the vanilla pause screen's children may carry the
        // stain.
        assertTrue(MC.screen.children().stream().noneMatch(stained()), "the pause screen's buttons are not");
        // The first GearButton among the pause screen's children is clicked; orElseThrow fails if
        // the pause screen has no gear.
        click(pause.children().stream().filter(GearButton.class::isInstance).map(Button.class::cast).findFirst().orElseThrow());
        open(PridaRiaScreen.class);
        render(0, 0);
        escape();
        assertSame(pause, MC.screen);
        escape();
        assertNull(MC.screen);
    }

    /** Whether the open screen, drawn, has BloodWidgets.splatter's stain picture over a widget, one pixel inside its border. */
    private static Predicate<GuiEventListener> stained() {
        // The frame is captured once, so every widget is compared with the same draw list. For
        // example, a 200×20 button at (10, 40) matches only a blit at (11, 41) sized 198×18.
        List<GuiGraphics.Drawn> drawn = render(0, 0);
        return child -> child instanceof AbstractWidget w && drawn.stream().anyMatch(d -> d.kind().equals("blit")
                && d.what().startsWith("bloodmarks:dynamic/gui_blood_") && d.x() == w.getX() + 1 && d.y() == w.getY() + 1
                && d.width() == w.getWidth() - 2 && d.height() == w.getHeight() - 2);
    }
}
