/*
 * Lets a Create belt block entity act as a Conveyor, returning a velocity along the belt's
 * movement facing scaled by its absolute speed. For example, speed -0.5 facing north gives (0, 0,
 * -0.5).
 */
package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.particle.Conveyor;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.belt.BeltBlockEntity", remap = false)
public abstract class CreateBeltMixin implements Conveyor {

    @Shadow(remap = false)
    public abstract float getBeltMovementSpeed();

    @Shadow(remap = false)
    public abstract Direction getMovementFacing();

    @Override
    public Vec3 bloodmarks$carries() {
        float speed = Math.abs(getBeltMovementSpeed());
        // The negated comparison sends NaN to the zero vector as well as a speed of exactly zero.
        if (!(speed > 0)) {
            return Vec3.ZERO;
        }
        return Vec3.atLowerCornerOf(getMovementFacing().getNormal()).scale(speed);
    }
}
