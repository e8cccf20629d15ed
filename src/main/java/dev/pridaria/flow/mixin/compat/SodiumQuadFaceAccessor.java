package dev.pridaria.flow.mixin.compat;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The face a Sodium quad takes its light from.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView", remap = false)
public interface SodiumQuadFaceAccessor {
    @Invoker("getLightFace") Direction bloodmarks$lightFace();
}
