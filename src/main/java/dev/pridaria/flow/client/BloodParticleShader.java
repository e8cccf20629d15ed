package dev.pridaria.flow.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Holds the blood particle shader; the vanilla particle shader is used instead while it is missing
 * or a shader pack is active.
 */
public final class BloodParticleShader {
    private static ShaderInstance shader;
    private static Uniform densityUniform;
    private static ShaderInstance densityShader;

    private BloodParticleShader() {}

    /** Load the blood shader. */
    public static void register(RegisterShadersEvent event) {
        try {
            // The callback stores the new instance each time shaders are (re)loaded.
            // densityUniform() notices the new instance by identity.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "blood_particle"), DefaultVertexFormat.PARTICLE),
                loaded -> shader = loaded);
        } catch (IOException e) {
            // A load failure propagates out of the registration as an unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    private static Uniform densityUniform() {
        ShaderInstance current = shader;
        // The uniform lookup is cached per shader instance. A null shader yields a null uniform.
        if (current != densityShader) {
            densityShader = current;
            densityUniform = current == null ? null : current.getUniform("UseDensity");
        }
        return densityUniform;
    }

    /** Does the loaded blood shader have the UseDensity uniform? */
    public static boolean supportsDensity() {
        return densityUniform() != null;
    }

    /** Switch the density path for the blood batch that is about to draw. */
    public static void density(boolean enabled) {
        Uniform uniform = densityUniform();
        if (uniform != null) uniform.set(enabled ? 1 : 0);
    }

    /** Is the blood shader ready? */
    public static boolean ready() {
        // Ready means loaded and exposing UseDensity, which is stricter than get() returning the
        // blood shader.
        return supportsDensity();
    }

    /**
     * Shader the blood batch draws with: the vanilla particle shader when the blood shader is missing
     * or a shader pack is active.
     */
    public static ShaderInstance get() {
        return shader == null || ShaderPacks.active() ? GameRenderer.getParticleShader() : shader;
    }
}
