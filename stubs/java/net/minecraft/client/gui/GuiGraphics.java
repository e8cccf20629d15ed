// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records each draw call into drawn instead of rendering as the game does, so nothing reaches a
 * screen.
 */
public class GuiGraphics {
    /** One thing drawn: text (what), a fill (colour), a blit (texture), an item or a tooltip, where it went. */
    public record Drawn(String kind, String what, int x, int y, int width, int height, int color) {
    }

    /** What was drawn, in order, as a window would show it. */
    public final List<Drawn> drawn = new ArrayList<>();
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /**
     * Flushing, tinting and scissoring do nothing here; in the game they submit buffered draws,
     * change the shader colour and clip later draws to a rectangle.
     */
    public void flush() {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        drawn.add(new Drawn("fill", null, minX, minY, maxX - minX, maxY - minY, color));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        drawn.add(new Drawn("outline", null, x, y, width, height, color));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, width, height, -1));
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, width, height, -1));
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        drawn.add(new Drawn("blit", sprite.toString(), x, y, width, height, -1));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        drawn.add(new Drawn("text", text, x, y, font.width(text), 9, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, Font.text(text), x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), x, y, 16, 16, -1));
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        drawn.add(new Drawn("tooltip", text.getString(), mouseX, mouseY, font.width(text), 9, -1));
    }

    /**
     * Records one tooltip per line at the same point, where the game draws all the lines together
     * in a single tooltip box.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) renderTooltip(font, line, mouseX, mouseY);
    }
}
