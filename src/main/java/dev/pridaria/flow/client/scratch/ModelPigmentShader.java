/*
 * Loads the model_pigment shader with the NEW_ENTITY format during shader registration and exposes
 * it to the blood passes. get falls back to the vanilla translucent entity shader while none is
 * loaded, and ready tells callers whether the real one is present.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class ModelPigmentShader {
    private static ShaderInstance shader;

    private ModelPigmentShader() {
    }

    public static void register(RegisterShadersEvent event) {
        // Cleared first so ready reports false across a reload until the load callback runs, and
        // stays false if loading throws.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("bloodmarks", "model_pigment"),
                    DefaultVertexFormat.NEW_ENTITY), loaded -> {
                shader = loaded;
                // Prewarming runs only once the shader exists.
                ModelBloodPass.prewarm();
                LogUtils.getLogger().info("[Blood Bits surface maps] shader loaded ready=true");
            });
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Pigment shader unavailable; retaining original model geometry", exception);
        }
    }

    public static boolean ready() {
        return shader != null;
    }

    public static ShaderInstance get() {
        return shader == null ? GameRenderer.getRendertypeEntityTranslucentShader() : shader;
    }
}
