package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.geometry.FootLayout;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * Finds where an entity model's feet are by rendering the model once into a capturing vertex
 * consumer. The result is cached per model; when a model cannot be read, a layout guessed from
 * the entity's bounding box is used.
 */
public final class FootModels {
	private FootModels() {
	}

	/**
	 * Weak keys, so an entry goes once its model is no longer referenced.
	 */
	private static final Map<EntityModel<?>, FootLayout.Layout> READ = new WeakHashMap<>();

	/** The foot layout for this body's model, read once per model and cached. */
	public static FootLayout.Layout of(LivingEntity body) {
		EntityRenderer<? super LivingEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher()
				.getRenderer(body);
		if (!(renderer instanceof LivingEntityRenderer<?, ?> living)) {
			return guessed(body);
		}
		EntityModel<?> model = living.getModel();
		if (model == null) {
			return guessed(body);
		}
		// The body seen first for a model decides the layout for every entity sharing it. A
		// fallback layout returned by read is cached as well.
		return READ.computeIfAbsent(model, m -> read(m, body));
	}

	/** A fallback layout from the body's bounding box, undoing its scale. */
	private static FootLayout.Layout guessed(LivingEntity body) {
		// Floored at 0.05 to avoid dividing by zero. Example: width 0.6 at scale 0.5 gives 1.2.
		float scale = Math.max(0.05F, body.getScale() * body.getAgeScale());
		return FootLayout.fallback(body.getBbWidth() / scale, body.getBbHeight() / scale);
	}

	private static FootLayout.Layout read(EntityModel<?> model, LivingEntity body) {
		Capture capture = new Capture();
		// The model is read as an adult that is not riding; both flags are restored afterwards.
		boolean young = model.young;
		boolean riding = model.riding;
		try {
			// Raw type, so the generic methods accept the LivingEntity.
			EntityModel raw = model;
			model.young = false;
			model.riding = false;
			// Poses the model at rest and renders it into the capture.
			raw.prepareMobModel(body, 0.0F, 0.0F, 1.0F);
			raw.setupAnim(body, 0.0F, 0.0F, body.tickCount, 0, 0);
			// 0xF000F0 is full-bright packed light; -1 is opaque white.
			raw.renderToBuffer(new PoseStack(), capture, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
		} catch (RuntimeException | LinkageError broken) {
			PridaRiaFlow.LOGGER.debug("[Blood Bits] feet of {} could not be read from its model: {}",
					body.getType(), broken.toString());
			return guessed(body);
		} finally {
			model.young = young;
			model.riding = riding;
		}
		// Counts whole quads, four vertices each; a trailing partial quad is dropped.
		FootLayout.Layout layout = FootLayout.of(capture.xyz, capture.normalY, capture.vertices / 4);
		return layout != null ? layout : guessed(body);
	}

	/** Collects vertex positions (in pixels) and the Y normal of each quad; everything else is ignored. */
	private static final class Capture implements VertexConsumer {
		/** Vertices beyond this count are ignored. */
		static final int MOST = 32768;

		/**
		 * Room for 256 vertices and 64 quads; both arrays double as needed.
		 */
		float[] xyz = new float[768];
		float[] normalY = new float[64];
		int vertices;

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// Caps the capture at 32768 vertices, which is 8192 quads.
			if (vertices >= MOST) {
				return this;
			}
			if (vertices * 3 + 3 > xyz.length) {
				xyz = Arrays.copyOf(xyz, xyz.length * 2);
			}
			if (vertices / 4 >= normalY.length) {
				normalY = Arrays.copyOf(normalY, normalY.length * 2);
			}
			// Model units times 16 gives pixels.
			xyz[vertices * 3] = x * 16;
			xyz[vertices * 3 + 1] = y * 16;
			xyz[vertices * 3 + 2] = z * 16;
			vertices++;
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			if (vertices > 0 && vertices <= MOST) {
				// Stored for the quad of the last vertex added, so the normal must follow its
				// vertex.
				normalY[(vertices - 1) / 4] = y;
			}
			return this;
		}
	}
}
