// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    public static void renderSlotHighlight(GuiGraphics graphics, int x, int y, int blitOffset) {
        graphics.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
    }
}
