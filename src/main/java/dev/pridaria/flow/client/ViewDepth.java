package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.opengl.GL11;

/** Client depth-buffer helpers. */
public final class ViewDepth {
    private ViewDepth() {
    }

    /** Flushes pending GUI draws, then clears the depth buffer. */
    public static void fresh(GuiGraphics graphics) {
        // Flushes first, so queued GUI draws are rasterised against the old depth before the
        // clear.
        graphics.flush();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }
}
