package dev.pridaria.flow.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The player's hands on the open screen: the mouse and keys as the game hands them to it, and the screen as drawn. */
final class Gui {
    static final Minecraft MC = Minecraft.getInstance();

    private Gui() {
    }

    /** The open screen, checked to be of this kind. */
    static <T extends Screen> T open(Class<T> kind) {
        return assertInstanceOf(kind, MC.screen);
    }

    /** The open screen's widget whose label starts with this key's text. */
    static <T extends AbstractWidget> T widget(Class<T> kind, String key) {
        String text = Component.translatable(key).getString();
        return MC.screen.children().stream().filter(kind::isInstance).map(kind::cast)
                .filter(w -> w.getMessage().getString().startsWith(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + text + " on " + MC.screen));
    }

    /** The world settings' editor page (mobs or textures) from the home menu, with this row of its search picked. */
    static void editor(String page, String query, String row) {
        MC.setScreen(new PridaRiaScreen(null));
        press("bloodmarks.options.section.world");
        press("bloodmarks.options." + page);
        open(BloodSettingsScreen.class);
        type(widget(EditBox.class, "bloodmarks.settings.search"), query);
        clickText(row);
    }

    /** Clicks the middle of the widget labelled with this key on the open screen. */
    static void press(String key) {
        click(widget(AbstractWidget.class, key));
    }

    static void click(AbstractWidget widget) {
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    static void click(double x, double y) {
        Screen screen = MC.screen;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** A left-button drag from one point to another through the points between, then the release. */
    static void drag(double fromX, double fromY, double toX, double toY) {
        Screen screen = MC.screen;
        screen.mouseClicked(fromX, fromY, 0);
        double lastX = fromX, lastY = fromY;
        for (int i = 1; i <= 8; i++) {
            double x = fromX + (toX - fromX) * i / 8, y = fromY + (toY - fromY) * i / 8;
            screen.mouseDragged(x, y, 0, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        screen.mouseReleased(toX, toY, 0);
    }

    /** Clicks into the box and types the text, after clearing what it held. */
    static void type(EditBox box, String text) {
        click(box);
        while (!box.getValue().isEmpty()) MC.screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) MC.screen.charTyped(c, 0);
    }

    static void escape() {
        MC.screen.keyPressed(256, 0, 0);
    }

    /** Draws the open screen once with the mouse at a point, as a frame would; what was drawn. */
    static List<GuiGraphics.Drawn> render(double mouseX, double mouseY) {
        GuiGraphics graphics = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
        MC.screen.render(graphics, (int) mouseX, (int) mouseY, 0F);
        return graphics.drawn;
    }

    /** Clicks the start of this text where the open screen draws it, whole or cut to the room it has. */
    static void clickText(String text) {
        GuiGraphics.Drawn at = render(0, 0).stream().filter(d -> d.kind().equals("text")
                        && (text.equals(d.what()) || d.what().length() >= 12 && text.startsWith(d.what()))).findFirst()
                .orElseThrow(() -> new AssertionError(text + " is not drawn"));
        click(at.x() + 1, at.y() + 1);
    }

    /** Where the open screen drew this texture. */
    static GuiGraphics.Drawn drawn(String texture) {
        return render(0, 0).stream().filter(d -> texture.equals(d.what()) && d.kind().equals("blit")).findFirst()
                .orElseThrow(() -> new AssertionError(texture + " is not drawn"));
    }
}
