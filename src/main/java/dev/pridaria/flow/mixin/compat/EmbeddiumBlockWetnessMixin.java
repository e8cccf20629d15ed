package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.client.BlockWetness;

import me.jellysquid.mods.sodium.client.model.light.data.QuadLightData;
import me.jellysquid.mods.sodium.client.model.quad.BakedQuadView;
import me.jellysquid.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Darkens wet block faces on Embeddium's terrain pipeline.
 *
 * <p>The wetness factor is applied to the quad's per-corner light values before the geometry is written, so the
 * darkening follows the same interpolation as smooth shading. A factor of exactly one leaves the quad untouched.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public abstract class EmbeddiumBlockWetnessMixin
{
    /**
     * HEAD runs before the quad is written, so the scaled values are the ones written. require = 0
     * lets loading go on if writeGeometry is not found.
     */
    @Inject(method = "writeGeometry", at = @At("HEAD"), require = 0)
    private void bloodmarks$wet(final BlockRenderContext ctx, final ChunkModelBuilder builder, final Vec3 offset,
            final Material material, final BakedQuadView quad, final int[] colors, final QuadLightData light,
            final CallbackInfo ci)
    {
        final float wet = BlockWetness.factor(ctx.pos(), quad.getLightFace());
        // A factor of exactly one is a no-op, so the light array is not touched at all.
        if (wet == 1.0F) return;

        final float[] brightness = light.br;
        for (int i = 0; i < brightness.length; i++)
        {
            // Scales each corner's brightness in place; a factor of 0.5 turns 0.8 into 0.4.
            brightness[i] *= wet;
        }
    }
}
