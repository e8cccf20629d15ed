/*
 * Shows one page of options as a scrolled column of setting widgets on the left and a help panel
 * on the right for the row last hovered or focused. Each init call rebuilds the widgets and keeps
 * the scroll offset and the shown option, so a resize keeps the user's place. layout places the
 * rows from the scroll offset, and both init and the scroll handler call it. Resetting goes
 * through a confirmation screen that then opens a fresh copy of this page. Closing the screen
 * saves changed shared settings and releases the clips.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.config.SharedSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** One page of mod options, with a help panel for the hovered row. */
final class BloodOptionsScreen extends Screen implements BloodStyled {
    /**
     * Vertical pitch of a row: a 20 px widget plus a 4 px gap.
     */
    private static final int ROW = 24;
    private final Screen parent;
    private final java.util.List<BloodOptions.Option> options;
    private final List<AbstractWidget> rows = new ArrayList<>();
    private int scroll;
    private int listTop;
    private int listBottom;
    private int listX;
    private int listWidth;
    private int panelX;
    private int panelWidth;
    private boolean locked;
    private BloodOptions.Option shown;

    BloodOptionsScreen(Screen parent, Component title, java.util.List<BloodOptions.Option> options) {
        super(title);
        this.parent = parent;
        this.options = options;
    }

    @Override protected void init() {
        rows.clear();
        locked = false;
        if (!BloodOptions.sharedEditable(minecraft)) {
            for (BloodOptions.Option option : options) if (option.shared()) locked = true;
        }
        // Locked pages start the list 8 px lower to leave room for the notice drawn at y 24.
        listTop = locked ? 40 : 32;
        listBottom = height - 34;
        // the settings on the left, the help panel on the right
        listWidth = Math.min(210, width * 2 / 5);
        // For example, at width 400: listWidth 160, panel 210, listX max(6, 200 - 191) = 9, panelX
        // 181, panelWidth min(213, 420) = 213.
        int panel = Math.min(width - listWidth - 30, 420);
        listX = Math.max(6, width / 2 - (listWidth + 12 + panel) / 2);
        panelX = listX + listWidth + 12;
        panelWidth = Math.min(width - panelX - 6, 420);
        for (BloodOptions.Option option : options) {
            AbstractWidget row = BloodOptions.instance(option).createButton(minecraft.options, listX, listTop, listWidth);
            // Shared options stay visible but can't be edited when this client may not change
            // shared settings.
            if (option.shared() && !BloodOptions.sharedEditable(minecraft)) row.active = false;
            rows.add(addRenderableWidget(row));
        }
        // Clamps the offset kept from an earlier init into the new range. It must run after the
        // rows are added, because maxScroll counts them.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        layout();
        // shown survives re-init, so the first option is only a default.
        if (shown == null && !options.isEmpty()) shown = options.get(0);
        Button reset = addRenderableWidget(Button.builder(Component.translatable("bloodmarks.options.reset"), button -> confirmReset())
            .bounds(width / 2 - 155, height - 27, 150, 20).build());
        reset.active = BloodOptions.resettable(options, minecraft);
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
            .bounds(width / 2 + 5, height - 27, 150, 20).build());
    }

    private int maxScroll() {
        // The 4 px trailing gap is subtracted so the last row's bottom lands exactly on
        // listBottom. Example: 10 rows, list 174 px tall, gives 240 - 4 - 174 = 62.
        return Math.max(0, rows.size() * ROW - 4 - (listBottom - listTop));
    }

    private void layout() {
        for (int i = 0; i < rows.size(); i++) {
            AbstractWidget row = rows.get(i);
            int y = listTop + i * ROW - scroll;
            row.setY(y);
            // Rows only partly inside the list are hidden rather than clipped.
            row.visible = y >= listTop && y + 20 <= listBottom;
        }
    }

    private boolean scrolled(double x, double y, double amount) {
        if (x < listX || x >= listX + listWidth || y < listTop || y >= listBottom || maxScroll() <= 0) return false;
        // One wheel notch (amount 1) moves the list by one row, 24 px. Positive amounts scroll
        // toward the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(amount * ROW)));
        layout();
        return true;
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        return scrolled(x, y, amount) || super.mouseScrolled(x, y, horizontal, amount);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        if (locked) graphics.drawCenteredString(font, Component.translatable("bloodmarks.options.server_decides"), width / 2, 24, 0xA0A0A0);
        // the panel follows the row under the cursor
        for (int i = 0; i < rows.size(); i++) {
            AbstractWidget row = rows.get(i);
            // Hidden rows are skipped. With nothing hovered or focused, the previous option stays
            // shown.
            if (row.visible && (row.isHovered() || row.isFocused())) {
                shown = options.get(i);
                break;
            }
        }
        if (maxScroll() > 0) {
            int track = listBottom - listTop;
            // The thumb is proportional to the visible fraction, with a 12 px minimum. For a 174
            // px track and maxScroll 62: 174*174/236 = 128, so the top moves from 32 to 78.
            int thumb = Math.max(12, track * track / (track + maxScroll()));
            int top = listTop + (track - thumb) * scroll / maxScroll();
            graphics.fill(listX + listWidth + 3, top, listX + listWidth + 5, top + thumb, 0x80FFFFFF);
        }
        if (shown != null && panelWidth > 60) panel(graphics);
    }

    private void panel(GuiGraphics graphics) {
        int x = panelX, top = listTop, bottom = listBottom, textWidth = panelWidth - 12;
        graphics.fill(x, top, x + panelWidth, bottom, 0xA0000000);
        int y = top + 6;
        for (FormattedCharSequence line : font.split(BloodOptions.name(shown), textWidth)) {
            graphics.drawString(font, line, x + 6, y, 0xFFFFFF);
            y += 10;
        }
        graphics.drawString(font, Component.translatable(shown.shared()
            ? "bloodmarks.help.kind.world" : "bloodmarks.help.kind.mine"), x + 6, y, 0xA0A0A0);
        y += 13;
        // the clip, scaled to fit in 16:9; the text takes the rest
        int pictureW = textWidth, pictureH = pictureW * 9 / 16, most = (bottom - top) * 11 / 20;
        if (pictureH > most) {
            pictureH = most;
            pictureW = pictureH * 16 / 9;
        }
        // The text moves below the picture only when the draw call returns true.
        if (SettingClips.draw(graphics, font, shown.name(), x + 6 + (textWidth - pictureW) / 2, y, pictureW, pictureH)) y += pictureH + 6;
        // Without a help translation, the option's tooltip text is shown.
        MutableComponent help = Component.translatableWithFallback("bloodmarks.help." + shown.name(), BloodOptions.tooltip(shown).getString());
        for (FormattedCharSequence line : font.split(help, textWidth)) {
            // Stops before a line would cross the panel's 4 px bottom margin; the remaining text
            // is not shown.
            if (y + 9 > bottom - 4) break;
            graphics.drawString(font, line, x + 6, y, 0xD8D8D8);
            y += 10;
        }
    }

    private void confirmReset() {
        var page = options;
        // Whether or not the reset is confirmed, a new screen for the same page is opened, so its
        // rows are created again.
        minecraft.setScreen(new BloodConfirmScreen(yes -> {
            if (yes) BloodOptions.reset(page, minecraft);
            minecraft.setScreen(new BloodOptionsScreen(parent, title, page));
        }, Component.translatable("bloodmarks.options.reset.title"),
            Component.translatable("bloodmarks.options.reset.message", title)));
    }

    @Override public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override public void removed() {
        super.removed();
        SharedSettings.saveChanged();
        SettingClips.release();
    }
}
