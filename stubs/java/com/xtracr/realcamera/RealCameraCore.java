// Stand-in: a plain replacement for the Real Camera class of this name, written from the mod's callers.
package com.xtracr.realcamera;

import com.xtracr.realcamera.renderer.MultiVertexCatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

public final class RealCameraCore {
    /** What the camera entity drew while Real Camera looked for the camera's place on its model. */
    public static final MultiVertexCatcher vertexCatcher = new MultiVertexCatcher();

    private RealCameraCore() {
    }

    /** Draws the camera entity in first person: what the catcher caught, buffer by buffer, into the game's buffers. */
    public static void renderCameraEntity(Minecraft client, float partialTick, MultiBufferSource buffers, Matrix4f view) {
        vertexCatcher.forEachBuffer(caught -> caught.drawInto(buffers.getBuffer(caught.type())));
    }
}
