/*
 * Reads the block position that VulkanMod's block renderer already holds. At the head of each
 * putQuadData call, it multiplies that quad's per-vertex brightness array by the wetness factor
 * for the block and the quad's facing.
 */
package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.client.BlockWetness;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales VulkanMod's baked terrain brightness by the wetness of each block face.
 */
@Pseudo
@Mixin(targets = "net.vulkanmod.render.chunk.build.BlockRenderer", remap = false)
public abstract class VulkanBlockWetnessMixin {
	@Shadow(remap = false) BlockPos blockPos;

	@Inject(method = "putQuadData(Lnet/vulkanmod/render/vertex/TerrainBufferBuilder;Lnet/vulkanmod/render/model/quad/QuadView;Lnet/vulkanmod/render/chunk/build/light/data/QuadLightData;)V", at = @At("HEAD"), require = 0)
	private void bloodmarks$wet(@Coerce Object buffer, @Coerce Object quad, @Coerce Object light, CallbackInfo ci) {
		BlockPos pos = this.blockPos;
		// Quads that are not BakedQuad instances, and light data without the accessor, are left as
		// they are.
		if (pos == null || !(quad instanceof BakedQuad baked) || !(light instanceof VulkanQuadLightAccessor lit)) {
			return;
		}

		float wet = BlockWetness.factor(pos, baked.getDirection());
		// A factor of exactly 1 changes nothing, so the loop is skipped; with a factor of 0.75, a
		// brightness of 0.8 becomes 0.6.
		if (wet == 1.0F) {
			return;
		}

		float[] brightnesses = lit.bloodmarks$brightnesses();
		for (int i = 0; i < brightnesses.length; i++) {
			brightnesses[i] *= wet;
		}
	}
}
