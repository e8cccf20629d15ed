/*
 * Starts one blood spatter in two steps. The throw is first registered with DriedGround, which
 * returns a tracking id. One particle is then sent that carries the colour, size, spread, stop
 * value and that id.
 */
package dev.pridaria.flow.util;

import dev.pridaria.flow.event.DriedGround;
import dev.pridaria.flow.particle.SpatterOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Registers a thrown blood spatter with {@link DriedGround} and sends the matching
 * particle carrying the returned id.
 */
public final class BloodPhysics {
    private BloodPhysics() {}

    public static void simulate(ServerLevel level, Vec3 start, Vec3 velocity, int color, float sizeMultiplier) {
        // The short form passes zero spread and a stop of 0.
        simulate(level, start, velocity, color, sizeMultiplier, 0.0F, 0);
    }

    public static void simulate(ServerLevel level, Vec3 start, Vec3 velocity, int color,
                                float sizeMultiplier, float spread, int stop) {
        int trackId = DriedGround.thrown(level, start, velocity, color, sizeMultiplier, spread);
        SpatterOptions options = new SpatterOptions(color, sizeMultiplier, spread, stop, trackId);
        // With a count of 0, sendParticles spawns one particle and uses the offset arguments as
        // its motion, scaled by the final speed of 1.0.
        level.sendParticles(options, start.x, start.y, start.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }
}
