package dev.pridaria.flow.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Blood Bits' home pages.
///
/// The main page leads to two sections: **World** holds what happens in the level, and **Mine**
/// holds what is the player's own.
public final class PridaRiaScreen extends Screen implements BloodStyled {

    /// Which shelf this screen stands on.
    enum Section {
        /// The front door, leading to the two sections.
        MAIN,
        /// What happens in the level.
        WORLD,
        /// Surfaces that are the player's own.
        MINE
    }

    private final Screen parent;

    /// Which shelf this screen stands on.
    private final Section section;

    /// Opens the main page.
    public PridaRiaScreen(Screen parent) {
        this(parent, Section.MAIN);
    }

    PridaRiaScreen(Screen parent, Section section) {
        // The title key follows the section, since each section is its own screen instance.
        super(Component.translatable(section == Section.MAIN ? "bloodmarks.options.title"
                : section == Section.WORLD ? "bloodmarks.options.section.world" : "bloodmarks.options.section.mine"));
        this.parent = parent;
        this.section = section;
    }

    /// An options text by its key under the mod's options prefix.
    private static Component text(String key) {
        return Component.translatable("bloodmarks.options." + key);
    }

    /// One door, opening one set's screen.
    private Button open(int x, int y, String key, Runnable click) {
        return open(x, y, 150, key, click);
    }

    /// One door of this width, for the page that sits alone on its row.
    private Button open(int x, int y, int w, String key, Runnable click) {
        // Every door is 20 high. Rows in init are spaced 24 apart, leaving a 4-pixel gap.
        Button button = addRenderableWidget(Button.builder(text(key), b -> click.run()).bounds(x, y, w, 20).build());
        // Every door explains itself, in the screen's own voice, before anyone opens it.
        button.setTooltip(Tooltip.create(text(key + ".hint")));
        return button;
    }

    /// One door opening a set's options page.
    private void page(int x, int y, String key, List<BloodOptions.Option> options) {
        open(x, y, key, () -> minecraft.setScreen(new BloodOptionsScreen(this, text(key), options)));
    }

    /// The sheet's top, a sixth down.
    private int top() {
        return height / 6;
    }

    @Override
    protected void init() {
        // Two 150-wide doors with a 10 gap span 310, matching the full-width doors on the main
        // page: centre - 155 to centre + 155.
        int left = width / 2 - 155;
        int right = width / 2 + 5;
        int y = top() + 12;
        switch (section) {
            case MAIN -> {
                // Sub-pages get this screen as parent, so closing them returns here rather than to
                // the outer screen.
                open(left, y, 310, "section.world", () -> minecraft.setScreen(new PridaRiaScreen(this, Section.WORLD)));
                open(left, y + 24, 310, "section.mine", () -> minecraft.setScreen(new PridaRiaScreen(this, Section.MINE)));
            }
            case WORLD -> {
                page(left, y, "blood", BloodOptions.BLOOD);
                page(right, y, "world", BloodOptions.WORLD);
                y += 24;
                page(left, y, "drying", BloodOptions.DRYING);
                page(right, y, "grime", BloodOptions.GRIME);
                y += 24;
                open(left, y, "mobs",
                        () -> minecraft.setScreen(new BloodSettingsScreen(this, BloodSettingsScreen.Page.MOBS)));
                open(right, y, "textures",
                        () -> minecraft.setScreen(new BloodSettingsScreen(this, BloodSettingsScreen.Page.TEXTURES)));
                y += 24;
                open(left, y, "pour", () -> minecraft.setScreen(new PourItemsScreen(this)));
            }
            case MINE -> {
                page(left, y, "display", BloodOptions.DISPLAY);
                // The skin mask needs a player in a world:
                Button skin = open(right, y, "skin", () -> minecraft.setScreen(new SkinMaskScreen(this, false)));
                // With no player, for example from the title screen, the skin door stays visible
                // but inactive, with a tooltip saying why.
                if (minecraft.player == null) {
                    skin.active = false;
                    skin.setTooltip(Tooltip.create(text("skin" + ".join")));
                }
            }
        }
        // Every shelf walks back to its parent through the one exit everything shares.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(width / 2 - 100, top() + 168, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        // One line about the page, under the title.
        if (section != Section.MAIN) {
            // Sub-pages show their own about line. The main page shows the shared one.
            graphics.drawCenteredString(font, text("section." + (section == Section.WORLD ? "world" : "mine") + ".about"), width / 2, top() - 2, 0xA0A0A0);
        } else {
            graphics.drawCenteredString(font, text("section.about"), width / 2, top() - 2, 0xA0A0A0);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from, which may be a higher Blood Bits page.
        minecraft.setScreen(parent);
    }
}
