/*
 * Draws a zoomable, pannable view of one texture frame inside a scissor rectangle. It paints a
 * checkerboard backdrop, then the frame blitted at the given offset and scale, then a translucent
 * colour for each pixel's explicit rule action. At high zoom it adds a pixel grid, and it outlines
 * the hovered pixel. The overlay walks each row and merges equal colours into runs, so it issues
 * one fill per run rather than one per pixel. At scale 1 or more, each source pixel covers several
 * screen pixels. Below 1, each screen pixel samples one source pixel instead.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.pridaria.flow.geometry.TexturePixelBrush;
import dev.pridaria.flow.geometry.TextureRuleSet;

import net.minecraft.client.gui.GuiGraphics;

/** Live workspace viewport, drawn from the same atlas frame as the preview. */
final class TexturePaintView {
    private TexturePaintView() {}

    /**
     * Screen-space rectangle with exclusive right and bottom edges; empty when it has no area.
     */
    private record Window(int left, int top, int right, int bottom) {
        boolean empty() {
            return left >= right || top >= bottom;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Window other && left == other.left && top == other.top && right == other.right && bottom == other.bottom;
        }

        @Override
        public int hashCode() {
            // Hash combines the four edges in declaration order with multiplier 31, consistent
            // with the field-wise equals above.
            int result = left;
            result = 31 * result + top;
            result = 31 * result + right;
            result = 31 * result + bottom;
            return result;
        }
    }

    static void render(GuiGraphics graphics, SettingsTextures.Entry entry, SettingsTextures.Preview preview,
                       TexturePixelBrush.Draft draft, double left, double top, double scale,
                       int clipLeft, int clipTop, int clipRight, int clipBottom, int mouseX, int mouseY) {
        // Non-finite offsets or scale, a non-positive scale or an empty clip draw nothing; this
        // also keeps every later division by scale away from zero.
        if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(scale)
                || scale <= 0 || clipLeft >= clipRight || clipTop >= clipBottom) return;
        int frameWidth = preview.frame().width();
        int frameHeight = preview.frame().height();
        // Set before any drawing; the finally block removes it, so the early returns below still
        // leave the scissor state balanced.
        graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        try {
            checker(graphics, clipLeft, clipTop, clipRight, clipBottom);
            // The atlas image holds frames in a grid, read left to right. Frame index n sits at
            // column n % columns and row n / columns. Example: a 64-wide image with 16-wide frames
            // has 4 columns, so frame 5 is column 1, row 1. The blit passes the scaled image size
            // as the texture size, so the UV offsets are in scaled pixels too.
            int columns = preview.image().width() / frameWidth;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(entry.file(), round(left), round(top),
                    (float) (preview.firstFrame() % columns * frameWidth * scale), (float) (preview.firstFrame() / columns * frameHeight * scale),
                    Math.max(1, round(frameWidth * scale)), Math.max(1, round(frameHeight * scale)),
                    Math.max(1, round(preview.image().width() * scale)), Math.max(1, round(preview.image().height() * scale)));
            RenderSystem.disableBlend();

            // The overlay is drawn only when the draft matches this frame's size and texture key;
            // otherwise only the image and checkerboard show.
            if (draft == null || draft.width() != frameWidth || draft.height() != frameHeight || !entry.key().equals(draft.key())) return;
            // The frame's screen bounds, rounded outward, intersected with the clip.
            Window visible = new Window(Math.max(clipLeft, floor(left)), Math.max(clipTop, floor(top)),
                    Math.min(clipRight, ceil(left + frameWidth * scale)), Math.min(clipBottom, ceil(top + frameHeight * scale)));
            if (visible.empty()) return;
            if (scale >= 1) paintNative(graphics, draft, left, top, scale, visible);
            else paintReduced(graphics, draft, left, top, scale, visible);
            if (scale >= 6) grid(graphics, draft, left, top, scale, visible);
            if (mouseX >= clipLeft && mouseX < clipRight && mouseY >= clipTop && mouseY < clipBottom) {
                // Floor rather than an int cast, so points just left of or above the frame map to
                // -1 and are rejected. Example: offset -0.5 at scale 4 gives floor(-0.125) = -1,
                // where a cast would give 0.
                int hoverX = floor((mouseX - left) / scale);
                int hoverY = floor((mouseY - top) / scale);
                if (hoverX >= 0 && hoverX < frameWidth && hoverY >= 0 && hoverY < frameHeight) {
                    outline(graphics, left + hoverX * scale, top + hoverY * scale, scale);
                }
            }
        } finally {
            // Blending is disabled again here in case the blit threw between enabling and
            // disabling it.
            RenderSystem.disableBlend();
            graphics.disableScissor();
        }
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    private static int round(double value) {
        return (int) Math.round(value);
    }

    private static int color(TextureRuleSet.Action action) {
        // A null action maps to 0, which fill treats as draw nothing and the run loops use as the
        // starting "no colour".
        return action == null ? 0 : switch (action) {
            case BLOCK -> 0x77E8_4949;
            case ALLOW -> 0x773B_CC65;
            case AUTO -> 0x6677_7777;
        };
    }

    /**
     * Squares are 8 pixels, clipped at the right and bottom edges. The parity of x/8 + y/8 picks
     * between the two greys.
     */
    private static void checker(GuiGraphics graphics, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y += 8) {
            for (int x = left; x < right; x += 8) {
                graphics.fill(x, y, Math.min(right, x + 8), Math.min(bottom, y + 8),
                        ((x / 8 + y / 8) & 1) == 0 ? 0xFF77_7777 : 0xFFAA_AAAA);
            }
        }
    }

    private static void paintNative(GuiGraphics graphics, TexturePixelBrush.Draft draft, double left, double top,
                                     double scale, Window visible) {
        // Source pixel range covering the visible window, clamped to the draft. Example:
        // visible.left 100, left 90, scale 4 gives floor(2.5) = 2.
        int firstX = Math.max(0, floor((visible.left() - left) / scale));
        int lastX = Math.min(draft.width(), ceil((visible.right() - left) / scale));
        int firstY = Math.max(0, floor((visible.top() - top) / scale));
        int lastY = Math.min(draft.height(), ceil((visible.bottom() - top) / scale));
        for (int y = firstY; y < lastY; y++) {
            int runStart = firstX;
            int runColor = 0;
            // Each run starts with colour 0, so a leading transparent stretch emits nothing. On
            // every colour change the previous run is flushed from runStart up to x. Both run
            // edges round the same formula, so neighbouring runs and rows meet without gaps or
            // overlap.
            for (int x = firstX; x < lastX; x++) {
                int next = color(draft.explicitActionAt(x, y));
                if (next != runColor) {
                    fill(graphics, round(left + runStart * scale), round(top + y * scale),
                            round(left + x * scale), round(top + (y + 1) * scale), runColor);
                    runStart = x;
                    runColor = next;
                }
            }
            // Flushes the run still open at the end of the row.
            fill(graphics, round(left + runStart * scale), round(top + y * scale),
                    round(left + lastX * scale), round(top + (y + 1) * scale), runColor);
        }
    }

    private static void paintReduced(GuiGraphics graphics, TexturePixelBrush.Draft draft, double left, double top,
                                      double scale, Window visible) {
        for (int pixelY = visible.top(); pixelY < visible.bottom(); pixelY++) {
            // Samples the source row under the centre of each screen pixel (+0.5). Example: scale
            // 0.25, top 10, pixelY 12 gives (12.5 − 10) / 0.25 = 10, so row 10.
            int sourceY = floor((pixelY + 0.5 - top) / scale);
            int runStart = visible.left();
            int runColor = 0;
            for (int pixelX = visible.left(); pixelX < visible.right(); pixelX++) {
                int sourceX = floor((pixelX + 0.5 - left) / scale);
                // Screen pixels that fall outside the draft count as no colour.
                int next = sourceX < 0 || sourceX >= draft.width() || sourceY < 0 || sourceY >= draft.height()
                        ? 0
                        : color(draft.explicitActionAt(sourceX, sourceY));
                if (next != runColor) {
                    fill(graphics, runStart, pixelY, pixelX, pixelY + 1, runColor);
                    runStart = pixelX;
                    runColor = next;
                }
            }
            fill(graphics, runStart, pixelY, visible.right(), pixelY + 1, runColor);
        }
    }

    private static void grid(GuiGraphics graphics, TexturePixelBrush.Draft draft, double left, double top,
                              double scale, Window visible) {
        // Only integer pixel boundaries inside the window are drawn; ceil and floor keep them in
        // range. The inclusive upper bound draws the closing edge at x equal to the draft width.
        int firstX = Math.max(0, ceil((visible.left() - left) / scale));
        int lastX = Math.min(draft.width(), floor((visible.right() - left) / scale));
        int firstY = Math.max(0, ceil((visible.top() - top) / scale));
        int lastY = Math.min(draft.height(), floor((visible.bottom() - top) / scale));
        for (int x = firstX; x <= lastX; x++) {
            int screen = round(left + x * scale);
            graphics.fill(screen, visible.top(), screen + 1, visible.bottom(), 0x7077_7777);
        }
        for (int y = firstY; y <= lastY; y++) {
            int screen = round(top + y * scale);
            graphics.fill(visible.left(), screen, visible.right(), screen + 1, 0x7077_7777);
        }
    }

    private static void fill(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        // Skips transparent runs and zero- or negative-sized rectangles.
        if (color != 0 && left < right && top < bottom) graphics.fill(left, top, right, bottom, color);
    }

    private static void outline(GuiGraphics graphics, double left, double top, double scale) {
        int x0 = round(left);
        int y0 = round(top);
        // At least one pixel wide and tall, so a cell smaller than a screen pixel still gets a
        // visible frame; the four edges lie inside [x0,x1)×[y0,y1).
        int x1 = Math.max(x0 + 1, round(left + scale));
        int y1 = Math.max(y0 + 1, round(top + scale));
        graphics.fill(x0, y0, x1, y0 + 1, 0xFFFF_FF55);
        graphics.fill(x0, y1 - 1, x1, y1, 0xFFFF_FF55);
        graphics.fill(x0, y0, x0 + 1, y1, 0xFFFF_FF55);
        graphics.fill(x1 - 1, y0, x1, y1, 0xFFFF_FF55);
    }
}
