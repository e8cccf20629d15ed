/*
 * Checks three client-side blood effects on one stone floor: wet grime on a zombie makes drip
 * particles, a falling water drip that lands on a zombie's head grimes it, and blood dropped into
 * a water block changes that block's averaged water colour. Each step ticks the client so that
 * server changes and particles reach the client level before the assertion reads them.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;

import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.util.BloodPhysics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DripsTest {
    /**
     * Counts every DripParticle the particle engine holds, across all of its groups, so the test
     * compares a count taken before with one taken after rather than any absolute number.
     */
    private static long drips() {
        return ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine).bloodmarks$particles().values().stream()
                .flatMap(Collection::stream).filter(DripParticle.class::isInstance).count();
    }

    @Test
    void wetGrimeDripsADripOnAHeadGrimesItAndBloodTintsWater() {
        // An 8x8 stone floor at y 63 spanning x and z 1000 to 1007, so both zombies, at 1001.5 and
        // 1005.5, stand on it.
        ClientWorld.floor(ClientWorld.stone().defaultBlockState(), 1000, 63, 1000, 8);
        HOST.player.setPos(1004, 64, 996);
        HOST.client.frame(0F);
        Zombie soaked = ClientWorld.zombie(1001.5, 64, 1001.5);
        PridaRiaApi.addGrime(soaked, 0, PridaRiaApi.GRIME_WET, 1F);
        // Taken after the grime is added, so only drips that appear during the next 20 ticks raise
        // the count.
        long before = drips();
        HOST.client.tick(20);
        assertTrue(drips() > before, "wet grime drips");

        Zombie under = ClientWorld.zombie(1005.5, 64, 1005.5);
        // A stone ceiling at y 70 with water above it at y 71 stands over the second zombie, and
        // the drip itself is added by hand rather than waited for.
        HOST.level.setBlockAndUpdate(new BlockPos(1005, 70, 1005), ClientWorld.stone().defaultBlockState());
        HOST.level.setBlockAndUpdate(new BlockPos(1005, 71, 1005), Blocks.WATER.defaultBlockState());
        HOST.client.tick(1);
        // Starts 0.05 above the top of the zombie's bounding box, so it falls onto the head within
        // the next ten ticks.
        ClientWorld.level().addParticle(ParticleTypes.FALLING_WATER, 1005.5, under.getY() + under.getBbHeight() + 0.05, 1005.5, 0, 0, 0);
        HOST.client.tick(10);
        assertFalse(under.getData(ModAttachments.GRIME.get()).clean(), "the drip that fell on its head was reported and grimed it");

        BlockPos water = new BlockPos(1002, 64, 1006);
        HOST.level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        HOST.client.tick(1);
        // Sampled after a tick, once the client has the new water block, so it is the colour
        // before any blood.
        int clear = BiomeColors.getAverageWaterColor(ClientWorld.level(), water);
        // Four splashes with no velocity from y 66, one block above the water block's top face at
        // y 65.
        for (int i = 0; i < 4; i++) BloodPhysics.simulate(HOST.level, new Vec3(1002.5, 66, 1006.5), Vec3.ZERO, 0x8A0303, 2F);
        HOST.client.tick(20);
        assertNotEquals(clear, BiomeColors.getAverageWaterColor(ClientWorld.level(), water), "blood that fell in tints the water");
    }
}
