package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Lets wet or rain-soaked grime on living entities near the camera drip, as falling-water
 * particles spread over the entity's footprint.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class GrimeDrips {
	private GrimeDrips() {
	}

	/** Only entities within this distance of the camera drip. */
	static final double NEAR = 32.0;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// No drips while paused, or when blood effects or grime display are off.
		if (level == null || minecraft.isPaused()
				|| !BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)
				|| !BloodMarksConfig.get(BloodMarksConfig.SHOW_GRIME)) {
			return;
		}
		Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
		RandomSource random = level.getRandom();
		for (Entity entity : level.entitiesForRendering()) {
			// Skipped: entities in water, invisible entities, those beyond 32 blocks (compared
			// squared, 1024), and the camera's own body in first person.
			if (!(entity instanceof LivingEntity living)
					|| !living.hasData(ModAttachments.GRIME)
					|| living.isInWater() || living.isInvisible()
					|| living.distanceToSqr(camera) > NEAR * NEAR
					|| (living == minecraft.getCameraEntity()
							&& minecraft.options.getCameraType().isFirstPerson())) {
				continue;
			}
			Grime grime = living.getData(ModAttachments.GRIME);
			double chance = chance(grime);
			// A chance of zero or less skips without drawing a random number.
			if (chance <= 0.0 || random.nextDouble() >= chance) {
				continue;
			}
			// Drips are spread over a square 0.8 of the width across.
			double radius = living.getBbWidth() * 0.4;
			double span = living.getBbHeight();
			// Wet grime drips from below its recorded line (or anywhere when there is none);
			// otherwise the drip starts in the upper part of the body.
			double top = grime.wet() > 0 && grime.line() > 0
					? grime.line() / 255.0 : 1.0;
			// Grime that is rained on but not wet drips from 55 to 100 percent of the height.
			double above = living.getY() + span * (grime.wet() > 0
					? random.nextDouble() * top
					: 0.55 + random.nextDouble() * 0.45);
			level.addParticle(ParticleTypes.FALLING_WATER,
					living.getX() + (random.nextDouble() * 2.0 - 1.0) * radius,
					above,
					living.getZ() + (random.nextDouble() * 2.0 - 1.0) * radius,
					0, 0, 0);
		}
	}

	/** The per-tick chance of a drip, from how wet or rained-on the grime is. */
	static double chance(Grime grime) {
		// The larger of the two is used. Example: wet 255 gives 0.35 per tick, rain 255 gives
		// 0.15; wet 100 with rain 200 gives 35/255, about 0.137.
		return Math.max(grime.wet() * 0.35, grime.rain() * 0.15) / 255.0;
	}
}
