package dev.pridaria.flow.client;

import dev.pridaria.flow.event.CauldronWash;
import dev.pridaria.flow.geometry.WashAnimation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client side of the cauldron wash: water particles at the basin while the hands dip, and at the hands or in front
 * of the camera while they rise to the face, driven by {@link WashAnimation}.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class CauldronWashClient {

    private CauldronWashClient() {}

    /** Offsets, in blocks, of the basin water and the hands from the player. */
    public static float waterAhead = 0.85f, waterUp = 0.90f, handsAhead = 0.42f, handsDown = 0.18f;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (AbstractClientPlayer player : mc.level.players()) {
            // A negative time means this player is not washing.
            float t = CauldronWash.ticks(player, 0f);
            if (t < 0) {
                continue;
            }
            water(mc, player, t);
        }
    }

    /** Spawns the wash particles for one player at animation time {@code t}. */
    private static void water(Minecraft mc, AbstractClientPlayer player, float t) {
        RandomSource r = player.getRandom();
        // Only the camera player in first person gets drops placed in front of the eye.
        boolean own = player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        double yaw = Math.toRadians(player.yBodyRot);
        // Forward vector from body yaw. Yaw 0 points along +Z, and yaw 90° gives (-1, 0).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);

        // Splashes at the basin while the hands are dipped.
        if (WashAnimation.dip(t) > 0.6f && r.nextFloat() < 0.6f) {
            double ax = player.getX() + fx * waterAhead + (r.nextDouble() - 0.5) * 0.35;
            double az = player.getZ() + fz * waterAhead + (r.nextDouble() - 0.5) * 0.35;
            mc.level.addParticle(ParticleTypes.SPLASH, ax, player.getY() + waterUp, az, 0.0, 0.05, 0.0);
        }

        float face = WashAnimation.face(t);
        // Face particles start only once face exceeds 0.3.
        if (face <= 0.3f) {
            return;
        }

        if (own) {
            // Drops just in front of the eye, placed with the camera's own basis.
            Camera cam = mc.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vector3f look = cam.getLookVector(), up = cam.getUpVector(), left = cam.getLeftVector();
            // Splash ticks spawn 3 drops; all other ticks spawn 1.
            int count = WashAnimation.splash(t) > 0 ? 3 : 1;
            for (int i = 0; i < count; i++) {
                // Drops sit 0.32 to 0.40 ahead of the eye, and that same depth is passed on to
                // near().
                double depth = 0.32 + r.nextDouble() * 0.08;
                double across = (r.nextDouble() - 0.5) * 0.22;
                double y = -0.12 + r.nextDouble() * 0.10;
                // left is subtracted, so a positive across places the drop to the right.
                WaterPourClient.near(mc, WashAnimation.splash(t) > 0
                                ? ParticleTypes.SPLASH
                                : ParticleTypes.FALLING_WATER,
                        eye.x + look.x() * depth - left.x() * across + up.x() * y,
                        eye.y + look.y() * depth - left.y() * across + up.y() * y,
                        eye.z + look.z() * depth - left.z() * across + up.z() * y,
                        0.04, depth);
            }
            return;
        }

        // Other players get drops at their hands, 0.42 ahead and 0.18 below the eye by default.
        double hx = player.getX() + fx * handsAhead;
        double hz = player.getZ() + fz * handsAhead;
        double hy = player.getEyeY() - handsDown;
        mc.level.addParticle(ParticleTypes.FALLING_WATER, hx + (r.nextDouble() - 0.5) * 0.3, hy,
                hz + (r.nextDouble() - 0.5) * 0.3, 0.0, 0.0, 0.0);
        if (WashAnimation.splash(t) > 0 && r.nextFloat() < 0.8f) {
            mc.level.addParticle(ParticleTypes.SPLASH,
                    player.getX() + fx * 0.3 + (r.nextDouble() - 0.5) * 0.25, player.getEyeY() - 0.05,
                    player.getZ() + fz * 0.3 + (r.nextDouble() - 0.5) * 0.25, 0.0, 0.06, 0.0);
        }
    }
}
