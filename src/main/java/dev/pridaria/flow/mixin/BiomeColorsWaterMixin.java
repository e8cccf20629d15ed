/*
 * Lets WaterTint recolor the game's averaged biome water color at each block position, after the
 * game has already computed it.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.particle.WaterTint;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BiomeColors.class)
public abstract class BiomeColorsWaterMixin {
    @Inject(method = "getAverageWaterColor", at = @At("RETURN"), cancellable = true)
    private static void bloodmarks$bloodInWater(BlockAndTintGetter getter, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int base = cir.getReturnValueI();
        // The tint takes the packed color int plus the block coordinates as separate ints.
        int tinted = WaterTint.tint(base, pos.getX(), pos.getY(), pos.getZ());
        // The return value is replaced only when the tint changed it, so the game's own color
        // stands otherwise.
        if (tinted != base) {
            cir.setReturnValue(tinted);
        }
    }
}
