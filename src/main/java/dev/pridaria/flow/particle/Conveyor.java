package dev.pridaria.flow.particle;

import net.minecraft.world.phys.Vec3;

/**
 * Something that carries what stands on it.
 */
public interface Conveyor {
	/**
	 * The motion passed on to whatever is carried.
	 */
	Vec3 bloodmarks$carries();
}
