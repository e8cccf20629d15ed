// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Render state calls here only store static fields, while the game's RenderSystem passes blend,
 * depth, cull and polygon-offset changes on to OpenGL.
 */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static int activeTexture;
    private static final int[] BOUND = new int[12];
    private static boolean blend;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static boolean polygonOffset;
    private static float polygonFactor;
    private static float polygonUnits;

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    /**
     * The first thread to call this becomes the render thread here, while the game's version fixes
     * its render thread at startup.
     */
    public static boolean isOnRenderThread() {
        if (renderThread == null) renderThread = Thread.currentThread();
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    /** No GPU: no texture of any size can be made. */
    public static int maxSupportedTextureSize() {
        return 0;
    }

    public static void activeTexture(int texture) {
        activeTexture = texture;
        org.lwjgl.opengl.GL13.glActiveTexture(texture);
    }

    public static void bindTexture(int texture) {
        int unit = activeTexture - 0x84C0;
        if (unit >= 0 && unit < BOUND.length) BOUND[unit] = texture;
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texture);
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void polygonOffset(float factor, float units) {
        polygonFactor = factor;
        polygonUnits = units;
    }

    public static void enablePolygonOffset() {
        polygonOffset = true;
    }

    public static void disablePolygonOffset() {
        polygonOffset = false;
    }

    /**
     * This is empty here, while the game's version clears the given OpenGL buffers.
     */
    public static void clear(int mask, boolean checkError) {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
