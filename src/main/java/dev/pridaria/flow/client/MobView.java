package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Creates mobs by id and draws them through the entity render dispatcher at the
 * origin of a given pose stack.
 */
public final class MobView {
	/**
	 * Set while {@link #draw} is rendering.
	 */
	private static boolean drawing;

	private MobView() {
	}

	public static boolean drawing() {
		return MobView.drawing;
	}

	/**
	 * A new entity of the given type id in the client level, facing neutral, or
	 * {@code null} when it cannot be created.
	 */
	static Entity create(String id) {
		var local = Minecraft.getInstance().level;

		// Without a client level, nothing can be created.
		if (local == null || id == null) {
			return null;
		}

		try {
			// tryParse returns null for a malformed id instead of throwing, and an unknown id
			// yields no type.
			var parsed = ResourceLocation.tryParse(id);
			var type = parsed == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
			var mob = type == null ? null : type.create(local);

			if (mob == null) {
				return null;
			}

			// Neutral orientation.
			mob.setYRot(0.0f);
			mob.setXRot(0.0f);
			// The previous-tick values match, so interpolation at any partial tick stays at zero.
			mob.yRotO = 0.0f;
			mob.xRotO = 0.0f;

			if (mob instanceof LivingEntity living) {
				living.yBodyRotO = 0.0f;
				living.yBodyRot = 0.0f;
				living.yHeadRotO = 0.0f;
				living.yHeadRot = 0.0f;
			}

			return mob;
		} catch (RuntimeException unsupported) {
			return null;
		}
	}

	/**
	 * Draws the entity without its shadow, flagging {@link #drawing()} meanwhile.
	 */
	static void draw(Entity entity, PoseStack pose, MultiBufferSource buffers, int light) {
		var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
		// The finally turns shadows back on and clears the flag, even when render throws.
		dispatcher.setRenderShadow(false);
		MobView.drawing = true;

		try {
			// Drawn at the pose's origin with yaw 0 and partial tick 1.0.
			dispatcher.render(entity, 0.0, 0.0, 0.0, 0.0f, 1.0f, pose, buffers, light);
		} finally {
			MobView.drawing = false;
			dispatcher.setRenderShadow(true);
		}
	}
}
