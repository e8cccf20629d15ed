package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.event.HitPlaces;
import dev.pridaria.flow.event.WaterPour;
import dev.pridaria.flow.mixin.DripParticleAccessor;
import dev.pridaria.flow.mixin.ParticlePlaceAccessor;
import dev.pridaria.flow.network.BloodNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lets water and lava drips land on living entities: a drip that fell onto the top of a body
 * splashes there and reports the hit to the server.
 */
public final class DripLanding {

    private DripLanding() {}

    /** Only bodies within this distance of the camera catch drips. */
    static final double NEAR = 32.0;
    /** Least ticks between reported landings on one body. */
    static final int EVERY = 4;

    /** Game time of each body's last reported landing. */
    private static final Map<Integer, Long> TOLD = new HashMap<>();

    /**
     * A drip particle just landed.
     * @return whether the drop landed on a body and was removed.
     */
    public static boolean landed(Particle particle, boolean stalactite) {
        // When grime is disabled, every drip is left to land the usual way.
        if (!(particle instanceof DripParticle drip)
                || !BloodMarksConfig.get(BloodMarksConfig.GRIME_ENABLED)) return false;
        Fluid fluid = ((DripParticleAccessor) drip).bloodmarks$fluid();
        boolean lava = fluid.isSame(Fluids.LAVA);
        if (!lava && !fluid.isSame(Fluids.WATER)) return false;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return false;

        ParticlePlaceAccessor place = (ParticlePlaceAccessor) particle;
        double x = place.bloodmarks$x(), y = place.bloodmarks$y(), z = place.bloodmarks$z();
        double yPrev = place.bloodmarks$yBefore();
        // A rising or still drip has no previous height above its current one and cannot cross a
        // body's top.
        if (yPrev <= y) return false; // only a falling drip can land on someone
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // The search box spans the whole fall from yPrev to y, with a 0.01 margin, so a fast drip
        // that passed a body's top within one tick is still found.
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(x - 0.01, y - 0.01, z - 0.01, x + 0.01, yPrev + 0.01, z + 0.01),
                e -> e.isAlive() && !e.isSpectator())) {
            AABB box = body.getBoundingBox();
            if (x < box.minX || x > box.maxX || z < box.minZ || z > box.maxZ) continue;
            // A landing needs yPrev ≥ maxY ≥ y, meaning the drip crossed the top during this tick.
            if (yPrev < box.maxY || y > box.maxY) continue; // did not cross this body's top
            if (body.isInWater() || WaterPour.pouring(body)) continue;
            if (body.distanceToSqr(camera) > NEAR * NEAR) continue;

            particle.remove();
            level.addParticle(lava ? ParticleTypes.LANDING_LAVA : ParticleTypes.SPLASH, x, box.maxY, z, 0, 0, 0);
            // A stalactite drip makes its sound when it lands. It has been removed here, so the
            // sound plays at the body's top instead. The volume ranges from 0.3 to 1.0.
            if (stalactite) // the removed drip plays its sound here
                level.playLocalSound(x, box.maxY, z,
                        lava ? SoundEvents.POINTED_DRIPSTONE_DRIP_LAVA : SoundEvents.POINTED_DRIPSTONE_DRIP_WATER,
                        SoundSource.BLOCKS, 0.3f + level.random.nextFloat() * 0.7f, 1, false);

            // Report at most one landing per body every EVERY ticks.
            long now = level.getGameTime();
            Long last = TOLD.get(body.getId());
            // now < last lets a body report again if game time went backwards.
            if (last == null || now - last >= EVERY || now < last) {
                // Clearing the map lets every body report again on its next landing.
                if (TOLD.size() > 256) TOLD.clear(); // keep the map small
                TOLD.put(body.getId(), now);
                // The width floor of 0.1 keeps a very thin body from blowing up the ratios.
                double width = Math.max(body.getBbWidth(), 0.1);
                // The offset is turned into the body's own frame and divided by its width. For
                // example, an offset of 0.3 on a body 0.6 wide gives 0.5.
                double[] frame = HitPlaces.frame(x - body.getX(), z - body.getZ(), body.yBodyRot);
                BloodNetwork.dripHit(body.getId(), x, box.maxY, z, lava,
                        frame[0] / width, frame[1] / width);
            }
            // Only the first body found catches the drip.
            return true;
        }
        return false;
    }
}
