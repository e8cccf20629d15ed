/*
 * Drives a zombie hit and follows its blood. Drops appear as particles and draw vertices. After 40
 * ticks, blood lies on surfaces or on blocks of the floor. A splash puff appears, draws, and is
 * gone 10 ticks later. The stream sprite's name is also checked.
 */
package dev.pridaria.flow.particle;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.List;

import dev.pridaria.flow.client.ClientWorld;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SpatterTest {
    /**
     * Flattens every particle group of the engine, read through the mixin accessor, into one list.
     */
    private static List<Particle> particles() {
        return ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine).bloodmarks$particles().values().stream()
                .flatMap(Collection::stream).toList();
    }

    @Test
    void aHitsDropsFlyLandAsGroundBloodThatIsDrawnAndPuffsComeAndGo() {
        ClientWorld.floor(ClientWorld.stone().defaultBlockState(), 600, 63, 600, 12);
        HOST.player.setPos(606, 64, 600);
        Zombie zombie = ClientWorld.zombie(606, 64, 606);
        ClientWorld.hit(zombie, 6F);
        HOST.client.tick(1);
        assertTrue(particles().stream().anyMatch(BloodDropParticle.class::isInstance), "the spatter packet made drops");
        assertTrue(ClientWorld.vertices(ClientWorld.frame(0.5F)) > 0, "the decal pass draws them in flight");
        for (int i = 0; i < 40; i++) HOST.client.tick(1);
        // The floor is 12 by 12 from (600, 600), so i runs over 144 cells with x 600 + i / 12 and
        // z 600 + i % 12. For example, i = 13 gives (601, 63, 601).
        assertTrue(BloodSurfaceBatch.hasSurfaces(ClientWorld.level()) || java.util.stream.IntStream.range(0, 144)
                .anyMatch(i -> BlockBlood.at(new BlockPos(600 + i / 12, 63, 600 + i % 12)) != null), "landed drops left blood on the ground or its blocks");

        ClientWorld.level().addParticle(PuffOptions.splash(0x8A0303), 606, 66, 606, 0, 0.1, 0);
        HOST.client.tick(1);
        assertTrue(particles().stream().anyMatch(BloodPuffParticle.class::isInstance));
        assertTrue(ClientWorld.vertices(ClientWorld.frame(0.5F)) > 0);
        HOST.client.tick(10);
        assertFalse(particles().stream().anyMatch(BloodPuffParticle.class::isInstance), "puffs live 5 to 9 ticks");
        assertEquals("bloodmarks:blood_stream_1", BloodStreamSprites.fill().contents().name().toString(), "the stream set's sprites");
    }
}
