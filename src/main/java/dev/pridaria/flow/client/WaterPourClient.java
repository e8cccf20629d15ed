package dev.pridaria.flow.client;

import dev.pridaria.flow.event.WaterPour;
import dev.pridaria.flow.geometry.PourAnimation;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client-side particles for a pour. Third person: falling water at the pouring hand.
 * First person: the stream is placed just in front of the camera. All timing reads
 * {@link PourAnimation} / {@link WaterPourPose}.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class WaterPourClient {
	private WaterPourClient() {} // static only

	// third-person stream anchor (body space: `out` sideways from the player, up above the head)
	public static float dropOut = 0.16F;
	public static float dropUp = 0.22F;
	public static float dropSpread = 0.16F;
	// first-person stream: distance ahead of the camera, and the depth at which particles reach full size
	public static float viewDepth = 0.42F;
	public static float viewLook = 1.1F;
	// first-person pour point in the epic view (screen-space fractions)
	public static float epicOpenX = -0.1F;
	public static float epicOpenY = 0.35F;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		final var mc = Minecraft.getInstance();
		// Paused means no particles and no advance.
		if (mc.level == null || mc.isPaused()) return; // never advance while paused
		// Covers every player in the level, so other players' pours are shown too.
		for (var player : mc.level.players()) {
			if (WaterPour.pouring(player)) drops(mc, player);
		}
	}

	/** Spawns this tick's drops; the flow level sets how many. */
	private static void drops(Minecraft mc, AbstractClientPlayer player) {
		// Only the camera player in first person gets the view-space stream. Everyone else,
		// including this player in third person, uses body-space offsets.
		final boolean own = player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		final int ticks = WaterPour.ticks(player);
		// In the epic view the stream starts at 45% of the overhead progress and reaches full flow
		// at 100%. Overhead 0.725 gives flow 0.5.
		final float flow = own && WaterPourPose.epicView()
				? Math.max(0F, (PourAnimation.overhead(ticks) - 0.45F) / 0.55F)
				: PourAnimation.flow(ticks);
		if (flow <= 0F) return;

		final var r = player.getRandom();
		// Flow from 0 to 1 gives 1 to 3 drops per tick. The first-person loop spawns one more.
		final int per = 1 + Math.round(flow * 2F);
		if (own) {
			final var window = mc.getWindow();
			// The height is clamped to 1 so a minimised window does not divide by zero.
			final float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
			// pour point in view coordinates: fixed in the epic view (mirrored for the off hand),
			// otherwise taken from the arm pose
			final float[] opening = WaterPourPose.epicView()
					? new float[]{(player.getUsedItemHand() == InteractionHand.MAIN_HAND ? 1 : -1)
							* epicOpenX, epicOpenY}
					: WaterPourPose.viewOpening(WaterPourPose.rightArm(player), aspect);
			final var camera = mc.gameRenderer.getMainCamera();
			final var eye = camera.getPosition();
			final var forward = camera.getLookVector();
			final var upVec = camera.getUpVector();
			final var left = camera.getLeftVector();
			// tangent of half the vertical field of view (aspect widens horizontally)
			final double half = Math.tan(Math.toRadians(mc.options.fov().get() / 2D));
			for (int i = 0; i < per + 1; i++) {
				final double d = viewDepth * (0.9D + r.nextDouble() * 0.25D);
				// View fractions times the half-FOV tangent and the depth give offsets on the
				// plane at depth d. The left vector is subtracted so that positive x lies to the
				// right.
				final double x = (opening[0] + (r.nextDouble() - 0.5D) * 0.12D) * half * aspect * d;
				final double y = (opening[1] + (r.nextDouble() - 0.3D) * 0.1D) * half * d;
				near(mc, ParticleTypes.FALLING_WATER,
						eye.x + forward.x() * d - left.x() * x + upVec.x() * y,
						eye.y + forward.y() * d - left.y() * x + upVec.y() * y,
						eye.z + forward.z() * d - left.z() * x + upVec.z() * y, 0D, d);
			}
			// occasional splash near the top of the view
			if (r.nextFloat() < flow * 0.6F) {
				final double d = viewDepth * 0.85D;
				final double x = (r.nextDouble() - 0.5D) * 0.8D * half * aspect * d;
				final double y = 0.75D * half * d;
				near(mc, ParticleTypes.SPLASH,
						eye.x + forward.x() * d - left.x() * x + upVec.x() * y,
						eye.y + forward.y() * d - left.y() * x + upVec.y() * y,
						eye.z + forward.z() * d - left.z() * x + upVec.z() * y, 0.05D, d);
			}
			return;
		}

		// third person: offsets along the body yaw, mirrored for the pouring arm
		final double yaw = Math.toRadians(player.yBodyRot);
		// Mirrors the stream to whichever arm is seen pouring.
		final double sign = WaterPourPose.seenRightArm(player) ? -1D : 1D;
		// Horizontal unit vector sideways to the body yaw, scaled by the arm sign.
		final double rx = Math.cos(yaw) * sign;
		final double rz = Math.sin(yaw) * sign;
		final double y = player.getY() + player.getBbHeight();

		for (int i = 0; i < per; i++) {
			final double out = dropOut - r.nextDouble() * dropSpread;
			final double side = (r.nextDouble() - 0.5D) * 0.2D;
			mc.level.addParticle(ParticleTypes.FALLING_WATER,
					player.getX() + rx * out - rz * side,
					y + dropUp + r.nextDouble() * 0.06D,
					player.getZ() + rz * out + rx * side,
					0D, 0D, 0D);
		}
		// occasional splash at head height
		if (r.nextFloat() < flow * 0.7F) {
			final double out = (r.nextDouble() - 0.3D) * 0.5D;
			mc.level.addParticle(ParticleTypes.SPLASH,
					player.getX() + rx * out + (r.nextDouble() - 0.5D) * 0.2D,
					y - 0.02D,
					player.getZ() + rz * out + (r.nextDouble() - 0.5D) * 0.2D,
					0D, 0.04D, 0D);
		}
	}

	/** Spawns a particle near the camera, scaled down in proportion to its depth. */
	static void near(Minecraft mc, SimpleParticleType type,
			double x, double y, double z, double up, double d) {
		// createParticle can return null, for example when particles are turned off.
		final var p = mc.particleEngine.createParticle(type, x, y, z, 0D, up, 0D);
		// Particles nearer than viewLook shrink. At the default depth this gives 0.42 / 1.1 ≈
		// 0.38.
		if (p != null) p.scale((float) Math.min(1D, d / viewLook));
	}

	@SubscribeEvent
	public static void tooltip(ItemTooltipEvent event) {
		// Only items recognised as pour containers get the hint.
		if (WaterPour.container(event.getItemStack()) == null) return;
		event.getToolTip().add(Component.translatable("bloodmarks.pour.hint").withStyle(ChatFormatting.GRAY));
	}
}
