// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // The responder fires only when the text changes; the game calls it on every setValue that
        // passes its filter.
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(next);
            }
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            setValue(value.substring(0, length));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** A typed character goes at the end of the text while the box is editable. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The game inserts at the cursor and replaces any selection; this stub has neither a
        // cursor nor a selection.
        if (!editable || !active || !isFocused() || Character.isISOControl(codePoint)) return false;
        setValue(value + codePoint);
        return true;
    }

    /** Backspace takes the last character off. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; the game also handles Delete, arrows, Home, End and the copy,
        // cut and paste shortcuts.
        if (keyCode != 259 || !editable || !active || !isFocused() || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int inset = bordered ? 4 : 0;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + inset, getY() + (height - 8) / 2, 0x808080);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 2 * inset), getX() + inset, getY() + (height - 8) / 2,
                    editable ? textColor : 0x707070);
        }
    }
}
