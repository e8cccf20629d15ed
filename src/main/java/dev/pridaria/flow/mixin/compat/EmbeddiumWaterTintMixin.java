package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.particle.WaterTint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Embeddium draws water from its own colour provider, not from {@code BiomeColors}, so the blood tint is applied to
 * that provider's result as well. The return value is only replaced when the tint actually changes it.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.color.DefaultColorProviders$WaterColorProvider", remap = false)
public abstract class EmbeddiumWaterTintMixin
{
    /**
     * RETURN lets the tint act on Embeddium's finished colour. require = 0 leaves water drawn as
     * usual if this overload is not found.
     */
    @Inject(method = "getColor(Lme/jellysquid/mods/sodium/client/world/WorldSlice;III)I",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void bloodmarks$bloodInWater(@Coerce final Object slice, final int x, final int y, final int z,
            final CallbackInfoReturnable<Integer> cir)
    {
        final int base = cir.getReturnValueI();
        // Block coordinates are passed through so the tint can vary per position.
        final int tinted = WaterTint.tint(base, x, y, z);
        if (tinted != base) cir.setReturnValue(tinted);
    }
}
