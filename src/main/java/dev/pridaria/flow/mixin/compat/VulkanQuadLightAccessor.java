/*
 * Exposes the br array of VulkanMod's quad light data, which VulkanBlockWetnessMixin scales in
 * place.
 */
package dev.pridaria.flow.mixin.compat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.vulkanmod.render.chunk.build.light.data.QuadLightData", remap = false)
public interface VulkanQuadLightAccessor {
	@Accessor(value = "br", remap = false)
	float[] bloodmarks$brightnesses();
}
