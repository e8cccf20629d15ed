package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.client.BlockWetness;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales Sodium's terrain brightness by the wetness of each block face.
 *
 * <p>The block's position is captured at the top of each model, so each quad reached through
 * {@code bufferQuad} can be looked up by position and face. {@code require = 0} keeps it optional.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public abstract class SodiumBlockWetnessMixin {
	/**
	 * Last position given to renderModel on this renderer. Quads read it, so it holds only while
	 * they belong to that model. It is null before the first model, and quads are then left alone.
	 */
	@Unique private BlockPos bloodmarks$pos;

	@Inject(method = "renderModel", at = @At("HEAD"), require = 0)
	private void bloodmarks$block(BakedModel model, BlockState state, BlockPos pos, BlockPos origin, CallbackInfo ci) {
		this.bloodmarks$pos = pos;
	}

	@Inject(method = "bufferQuad", at = @At("HEAD"), require = 0)
	private void bloodmarks$wet(@Coerce Object quad, float[] brightnesses, @Coerce Object material, CallbackInfo ci) {
		BlockPos pos = this.bloodmarks$pos;
		// Quads that do not expose a light face keep Sodium's brightness.
		if (pos == null || !(quad instanceof SodiumQuadFaceAccessor face)) {
			return;
		}

		float wet = BlockWetness.factor(pos, face.bloodmarks$lightFace());
		// A factor of exactly 1 leaves the face alone. With 0.8, a brightness of 1.0 becomes 0.8.
		if (wet == 1.0F) {
			return;
		}

		// Scales Sodium's own array in place, so the rest of bufferQuad uses the darkened values.
		for (int i = 0; i < brightnesses.length; i++) {
			brightnesses[i] *= wet;
		}
	}
}
