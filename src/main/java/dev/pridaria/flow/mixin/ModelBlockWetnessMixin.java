package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BlockWetness;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Scales the game's terrain brightness by the wetness of each block face.
 *
 * <p>Both lighting paths of {@code tesselateBlock}, smooth and flat, hand each quad of a section being compiled to
 * {@code putQuadData} with its four brightnesses, so the level there is the chunk region being built.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockWetnessMixin {
	@WrapMethod(method = "putQuadData(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;"
			+ "Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lcom/mojang/blaze3d/vertex/PoseStack$Pose;"
			+ "Lnet/minecraft/client/renderer/block/model/BakedQuad;FFFFIIIII)V")
	private void bloodmarks$wet(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
	                            PoseStack.Pose pose, BakedQuad quad, float brightness0, float brightness1, float brightness2,
	                            float brightness3, int light0, int light1, int light2, int light3, int overlay,
	                            Operation<Void> original) {
		float wet = BlockWetness.factor(level, state, pos, quad.getDirection());
		// A factor of exactly 1 leaves the face alone. With 0.8, a brightness of 1.0 becomes 0.8.
		if (wet != 1.0F) {
			brightness0 *= wet;
			brightness1 *= wet;
			brightness2 *= wet;
			brightness3 *= wet;
		}
		original.call(level, state, pos, consumer, pose, quad, brightness0, brightness1, brightness2, brightness3,
				light0, light1, light2, light3, overlay);
	}
}
