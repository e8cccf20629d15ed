// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    /** The menu's button back to the game, when the menu is shown. */
    @Override
    protected void init() {
        if (!showPauseMenu) return;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, height / 4 + 8, 204, 20).build());
    }
}
