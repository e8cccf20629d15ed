/*
 * Presents a full-screen editor that paints rule actions onto a pixel draft of one texture frame.
 * init lays out three brush buttons on top and Fit, Done and Cancel below. A left drag on the
 * image strokes the draft with the current brush, a right drag anywhere in the viewport pans it,
 * and scrolling zooms about the cursor. The shared scale, left and top fields map screen points to
 * pixels by floor((mouse − offset) / scale), and render hands them to TexturePaintView with the
 * same clip that inside() tests. Only Done passes the draft to the chosen consumer; Cancel just
 * returns to the parent.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.geometry.TexturePixelBrush;
import dev.pridaria.flow.geometry.TextureRuleSet;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Focused pixel editor for a single texture frame. */
final class TextureRegionScreen extends Screen implements BloodStyled {
    private final Screen parent;
    private final SettingsTextures.Entry texture;
    private final SettingsTextures.Preview preview;
    private final BooleanSupplier writable;
    private final Consumer<TexturePixelBrush.Draft> chosen;
    /**
     * One button per action, kept for the brush highlight and for tick's enable toggling; rebuilt
     * by each init.
     */
    private final Map<TextureRuleSet.Action, Button> brushes = new EnumMap<>(TextureRuleSet.Action.class);
    /**
     * The draft being painted; onSnapshot may swap in a fresh copy from the parent.
     */
    private TexturePixelBrush.Draft pixels;
    private TextureRuleSet.Action brush;
    private double scale;
    private double left;
    private double top;
    /**
     * -1 when idle, 0 while painting, 1 while panning.
     */
    private int dragButton = -1;
    /**
     * Last painted pixel; the next stroke segment starts here.
     */
    private int paintX;
    private int paintY;
    /**
     * Becomes true once any stroke reports a change. After that, onSnapshot stops replacing
     * pixels.
     */
    private boolean editedHere;
    /**
     * When non-empty it replaces the pixel/painted line at the bottom.
     */
    private Component status = Component.empty();

    TextureRegionScreen(
            Screen parent,
            SettingsTextures.Entry texture,
            SettingsTextures.Preview preview,
            TexturePixelBrush.Draft pixels,
            TextureRuleSet.Action brush,
            BooleanSupplier writable,
            Consumer<TexturePixelBrush.Draft> chosen) {
        super(Component.literal(texture.key()));
        this.parent = parent;
        this.texture = texture;
        this.preview = preview;
        this.pixels = pixels;
        this.brush = brush;
        this.writable = writable;
        this.chosen = chosen;
    }

    private static Component text(String key, Object... values) {
        return Component.translatable("bloodmarks.settings." + key, values);
    }

    @Override
    protected void init() {
        // init runs again on resize. It resets widgets, the button map and any drag, then refits
        // the view to the new size.
        clearWidgets();
        brushes.clear();
        dragButton = -1;
        setDragging(false);
        fit();
        // Three equal buttons with 16-pixel margins and two 8-pixel gaps: 3w + 48 = width.
        // Example: width 348 gives w 100 at x 16, 124 and 232. The bottom row reuses the same
        // positions.
        int width = (this.width - 48) / 3;
        int x = 16;
        for (TextureRuleSet.Action value : List.of(TextureRuleSet.Action.BLOCK, TextureRuleSet.Action.ALLOW, TextureRuleSet.Action.AUTO)) {
            Button button = addRenderableWidget(Button.builder(text(value.name().toLowerCase(Locale.ROOT)), ignored -> {
                brush = value;
                syncBrush();
            }).bounds(x, 36, width, 20).build());
            brushes.put(value, button);
            x += width + 8;
        }
        syncBrush();
        addRenderableWidget(Button.builder(text("fit"), ignored -> fit()).bounds(16, height - 28, width, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> {
            chosen.accept(pixels);
            onClose();
        }).bounds(24 + width, height - 28, width, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
                .bounds(32 + width * 2, height - 28, width, 20).build());
    }

    private void syncBrush() {
        // Marks the current brush's button with a "> " prefix.
        brushes.forEach((action, button) -> button.setMessage(Component.literal(action == brush ? "> " : "").append(
                text(action.name().toLowerCase(Locale.ROOT)))));
    }

    private double fitScale() {
        // Largest scale that fits the frame into the viewport, which is width − 40 by height −
        // 111, each at least 1. The result is kept above zero. Example: 400×300 with a 16×16 frame
        // gives min(22.5, 11.8125) = 11.8125.
        return Math.max(0.000001, Math.min(Math.max(1, width - 40) / (double) preview.frame().width(),
                Math.max(1, height - 111) / (double) preview.frame().height()));
    }

    private void fit() {
        scale = fitScale();
        // Centres the frame horizontally, since the viewport is symmetric, and vertically within
        // the band from 60 to height − 51.
        left = (width - preview.frame().width() * scale) / 2.0;
        top = 60 + (Math.max(1, height - 111) - preview.frame().height() * scale) / 2.0;
    }

    private boolean inside(double x, double y) {
        // Matches the clip rectangle passed to TexturePaintView in render.
        return x >= 20 && x < width - 20 && y >= 60 && y < height - 51;
    }

    private boolean onImage(double x, double y) {
        return inside(x, y) && x >= left && y >= top
                && x < left + pixels.width() * scale && y < top + pixels.height() * scale;
    }

    void onSnapshot(boolean authoritative) {
        // Acts only under a BloodSettingsScreen parent. It adopts a copy of the parent's draft for
        // the same texture only if nothing was painted here, so local edits are not overwritten.
        if (!(parent instanceof BloodSettingsScreen settings)) return;
        settings.onPixelSnapshot(authoritative, editedHere);
        TexturePixelBrush.Draft draft = settings.pixelDraft();
        if (!editedHere && draft != null && texture.key().equals(draft.key())) pixels = draft.copy();
    }

    private int pixelX(double mouseX) {
        return (int) Math.floor((mouseX - left) / scale);
    }

    private int pixelY(double mouseY) {
        return (int) Math.floor((mouseY - top) / scale);
    }

    private void paintTo(double mouseX, double mouseY) {
        int x = pixelX(mouseX);
        int y = pixelY(mouseY);
        if (writable.getAsBoolean()) {
            try {
                // Strokes from the previous point to the cursor. The IllegalArgumentException and
                // IllegalStateException thrown by stroke become the paint_limit status instead of
                // propagating.
                editedHere |= pixels.stroke(paintX, paintY, x, y, brush);
            } catch (IllegalArgumentException | IllegalStateException limit) {
                status = text("paint_limit");
            }
        }
        // The point advances even when not writable or when the stroke failed, so the next segment
        // starts at the cursor.
        paintX = x;
        paintY = y;
    }

    @Override
    public void tick() {
        // Brush buttons follow writability every tick.
        for (Button button : brushes.values()) button.active = writable.getAsBoolean();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Panning may start anywhere in the viewport, not only over the image.
        if (button == 1 && inside(mouseX, mouseY)) {
            dragButton = button;
            setFocused(null);
            return true;
        }
        if (button == 0 && onImage(mouseX, mouseY)) {
            if (writable.getAsBoolean()) {
                dragButton = button;
                // The start is set to the clicked pixel first, so the initial stroke covers a
                // single point. The click is consumed even when the draft is read-only.
                paintX = pixelX(mouseX);
                paintY = pixelY(mouseY);
                paintTo(mouseX, mouseY);
                setFocused(null);
                setDragging(true);
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragButton == 0 && button == 0) {
            paintTo(mouseX, mouseY);
            return true;
        }
        if (dragButton == 1 && button == 1) {
            left += dragX;
            top += dragY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == dragButton) {
            // A final segment reaches the release point before the drag ends.
            if (button == 0) paintTo(mouseX, mouseY);
            dragButton = -1;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (inside(mouseX, mouseY) && Double.isFinite(deltaY) && deltaY != 0) {
            // Keeps the source point under the cursor fixed. Each notch doubles or halves the
            // scale, clamped between fitScale and max(64, fitScale). Example: scale 8, left 100,
            // mouse 140 gives source 5; after zooming in to 16, left = 140 − 80 = 60.
            double sourceX = (mouseX - left) / scale;
            double sourceY = (mouseY - top) / scale;
            double minimum = fitScale();
            scale = Math.max(minimum, Math.min(Math.max(64, minimum), scale * (deltaY > 0 ? 2 : 0.5)));
            left = mouseX - sourceX * scale;
            top = mouseY - sourceY * scale;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        graphics.drawCenteredString(font, Component.literal(font.plainSubstrByWidth(title.getString(), width - 32)),
                width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(font, text("zoom_help"), width / 2, 22, 0xA0A0A0);
        TexturePaintView.render(graphics, texture, preview, pixels, left, top, scale,
                20, 60, width - 20, height - 51, mouseX, mouseY);
        // Priority order: status message, then the hovered pixel's coordinates, then the painted
        // count.
        Component detail = !status.getString().isEmpty() ? status
                : onImage(mouseX, mouseY) ? text("pixel", pixelX(mouseX), pixelY(mouseY))
                : text("painted", pixels.paintedCount());
        graphics.drawCenteredString(font, Component.literal(font.plainSubstrByWidth(detail.getString(), width - 32)),
                width / 2, height - 44, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        // Returns to the parent without calling chosen, so Cancel and Escape discard the draft.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
