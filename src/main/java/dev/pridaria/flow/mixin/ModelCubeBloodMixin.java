/*
 * Mixin on ModelPart that brackets each cube's compile with ModelBloodPass.beginCube and endCube.
 * Both are keyed by the vertex consumer the cube's faces are written to.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Tells the blood pass which cube each body face belongs to, so equal texture regions stay separate faces. */
@Mixin(ModelPart.class)
public abstract class ModelCubeBloodMixin {
    /**
     * Wraps each call from ModelPart.compile to a single cube's compile, so the cube is marked
     * only while that one cube emits its faces.
     */
    @WrapOperation(method = "compile",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/geom/ModelPart$Cube;"
                    + "compile(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"))
    private void bloodmarks$cube(ModelPart.Cube cube, PoseStack.Pose pose, VertexConsumer consumer, int light,
                                 int overlay, int color, Operation<Void> original) {
        // beginCube returns whatever was current before, and endCube puts it back, so nested
        // compiles into the same consumer unwind in order.
        Object previous = ModelBloodPass.beginCube(consumer, cube);
        try {
            original.call(cube, pose, consumer, light, overlay, color);
        } finally {
            // Inside finally, so a cube that throws still restores the previous value and the next
            // cube is not tagged as this one.
            ModelBloodPass.endCube(consumer, previous);
        }
    }
}
