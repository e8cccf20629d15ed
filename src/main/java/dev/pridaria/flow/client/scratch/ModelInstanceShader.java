/*
 * Decides whether the instanced primitive path may run and owns its shader. supported probes the
 * GL version, extensions and texture limits. register clears ModelInstanceBatch state, resets the
 * disabled flag and loads the shader when the system property allows it and the probe passes.
 * ready additionally requires a loaded shader, no disable call and no active shader pack.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.client.ShaderPacks;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GLCapabilities;

public final class ModelInstanceShader {
	/**
	 * Read once at class load; any value other than "true" (ignoring case) turns the path off.
	 */
	private static final boolean ENABLED = Boolean.parseBoolean(
			System.getProperty("bloodmarks.pigmentInstances", "true"));
	private static ShaderInstance shader;
	private static boolean disabled;

	private ModelInstanceShader() {
	}

	public static boolean supported() {
		GLCapabilities caps = GL.getCapabilities();
		return caps.OpenGL31
				&& (caps.OpenGL32 || caps.GL_ARB_sync)
				&& caps.GL_ARB_gpu_shader_fp64
				&& caps.GL_ARB_gpu_shader5
				&& caps.GL_ARB_shading_language_packing
				&& GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE) >= 4_096
				&& GL11.glGetInteger(GL31.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS) >= 8;
	}

	public static void register(RegisterShadersEvent event) {
		ModelInstanceBatch.clear();
		shader = null;
		disabled = false;
		boolean probe = ENABLED && supported();
		LogUtils.getLogger().info(
				"[Blood Bits original instances] request enabled={} capabilities={}",
				ENABLED, probe);
		if (!probe) {
			return;
		}
		// Failures are only logged, so shader stays null and ready returns false.
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					new ResourceLocation("bloodmarks", "model_quad_instances"), DefaultVertexFormat.f_85812_),
					loaded -> {
						// shader is set only when the loader's callback fires.
						shader = loaded;
						LogUtils.getLogger().info(
								"[Blood Bits original instances] shader loaded ready=true");
					});
		} catch (Exception exception) {
			LogUtils.getLogger().warn(
					"Original-primitive shader unavailable; retaining native geometry", exception);
		}
	}

	static void disable() {
		disabled = true;
	}

	public static boolean ready() {
		return ENABLED && shader != null && !disabled && !ShaderPacks.active();
	}

	public static ShaderInstance get() {
		return shader;
	}
}
