/*
 * Checks that a blood drop resting on Create belts rides along them and falls off the end. Two
 * east-running belt blocks are placed and the player is moved near them. After a client sync,
 * BloodPhysics.simulate releases a still drop above the first belt. dropAfter advances the client
 * and reads the drop back from the particle engine, so its calls add up: the second reading comes
 * 45 ticks after the drop's release.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.kinetics.belt.BeltBlock;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;
import dev.pridaria.flow.particle.BloodDropParticle;
import dev.pridaria.flow.util.BloodPhysics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Create's belts carry the blood lying on them and drop it off their end. */
class CreateBeltTest {
    private static final Host HOST = StartedHost.get();

    /** The drop over the belt, after this many client ticks. */
    private static Vec3 dropAfter(int ticks) {
        HOST.client.tick(ticks);
        // Each BloodDropParticle gives the bottom centre of its box. Only one inside the window x
        // 3300–3304, z 300–301 counts, so drops elsewhere in the shared world are ignored; if
        // there is none, orElseThrow fails the test.
        return ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine).bloodmarks$particles().values().stream()
                .flatMap(queue -> queue.stream()).filter(BloodDropParticle.class::isInstance).map(Particle::getBoundingBox)
                .map(box -> new Vec3((box.minX + box.maxX) / 2, box.minY, (box.minZ + box.maxZ) / 2))
                .filter(at -> at.x > 3300 && at.x < 3304 && at.z > 300 && at.z < 301).findFirst().orElseThrow();
    }

    @Test
    void bloodLyingOnAMovingBeltRidesAlongAndFallsOffItsEnd() {
        BeltBlock belt = new BeltBlock(Direction.EAST, 0.05F);
        HOST.level.setBlockAndUpdate(new BlockPos(3300, 63, 300), belt.defaultBlockState());
        HOST.level.setBlockAndUpdate(new BlockPos(3301, 63, 300), belt.defaultBlockState());
        HOST.player.setPos(3305, 64, 305);
        HOST.client.sync();
        BloodPhysics.simulate(HOST.level, new Vec3(3300.5, 64.5, 300.5), Vec3.ZERO, 0xA50315, 1F);

        Vec3 riding = dropAfter(30);
        // The drop must rest at y 64, on top of the belt blocks at y 63.
        assertEquals(64, riding.y, 1e-6);
        assertTrue(riding.x > 3301.5, "carried east: " + riding);
        Vec3 off = dropAfter(15);
        // Past x 3302, where the second belt ends, and below 63.5, the drop has left the belt and
        // fallen.
        assertTrue(off.x > 3302 && off.y < 63.5, "dropped off the end: " + off);
    }
}
