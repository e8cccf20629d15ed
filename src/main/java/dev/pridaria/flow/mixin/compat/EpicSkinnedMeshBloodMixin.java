/*
 * Hooks Epic Fight's skinned mesh drawing so a ModelBloodPass passed in as the buffer source can
 * capture the animated geometry. draw takes one of three paths. With Epic Fight's compute shader
 * active, the mesh is drawn to the pass's native buffers with a native material and then captured.
 * Without it, the mesh is drawn through the pass inside an external-mesh bracket and captured
 * natively or, failing that, from the armature poses. With no pass it runs unchanged. drawPosed
 * passes each posed draw the consumer returned by EpicSkinnedBlood.nativeConsumer.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.epic.EpicCompositeVertices;
import dev.pridaria.flow.compat.epic.EpicFirstPerson;
import dev.pridaria.flow.compat.epic.EpicSkinnedBlood;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;
import yesman.epicfight.config.ClientConfig;

/** Captures Epic Fight's animated model. */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.SkinnedMesh", remap = false)
public abstract class EpicSkinnedMeshBloodMixin {

    /**
     * Shadow of the mesh's compute shader setup; when it is null, draw never takes the compute
     * path.
     */
    @Shadow private ComputeShaderSetup computerShaderSetup;

    @WrapMethod(method = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V")
    private void bloodmarks$skinned(PoseStack pose, MultiBufferSource buffers, RenderType type,
            Mesh.DrawingFunction function, int light,
            float red, float green, float blue, float alpha, int overlay,
            Armature armature, OpenMatrix4f[] poses, Operation<Void> original) {
        // Only a ModelBloodPass buffer source enables capture; any other source leaves pass null,
        // and draw falls through to the plain call.
        var pass = buffers instanceof ModelBloodPass capture ? capture : null;
        // A pass owned by the first-person render takes its body frame from the current pose
        // matrix, with the fixed 180f argument.
        if (pass != null && EpicFirstPerson.owns(pass)) {
            pass.meshBodyFrame(pose.last().pose(), 180f);
        }
        if (pass != null) pass.meshView(EpicFirstPerson.active());
        if (pass != null && ClientConfig.activateComputeShader && computerShaderSetup != null) {
            pass.directMesh(type);
            // captureGeometry is asked before drawing, and its answer decides whether
            // EpicSkinnedBlood.capture runs afterward; the draw itself happens either way.
            boolean captured = pass.captureGeometry(type);
            // try-with-resources closes the native material after the draw, even if the draw
            // throws.
            try (var material = pass.nativeMaterial(type)) {
                original.call(pose, pass.nativeBuffers(), material.type(), function, light, red, green, blue, alpha,
                        overlay, armature, poses);
            }
            if (captured) EpicSkinnedBlood.capture(this, pose, pass, type, function, alpha, armature, poses);
            return;
        }
        if (pass != null && pass.captureGeometry(type)) {
            // The native pose state stays open through the draw and the capture below, and it is
            // closed on leaving the block.
            try (var nativePose = EpicSkinnedBlood.beginNative(this)) {
                pass.beginExternalMesh();
                // endExternalMesh sits in finally so the pass leaves external-mesh mode even if
                // Epic Fight throws.
                try {
                    original.call(pose, buffers, type, function, light, red, green, blue, alpha, overlay, armature, poses);
                } finally {
                    pass.endExternalMesh();
                }
                // When captureNative returns false, capture falls back to building the mesh from
                // the armature and the pose matrices.
                if (!EpicSkinnedBlood.captureNative(nativePose, this, pose, buffers, type, function, alpha)) {
                    EpicSkinnedBlood.capture(this, pose, buffers, type, function, alpha, armature, poses);
                }
            }
            return;
        }
        original.call(pose, buffers, type, function, light, red, green, blue, alpha, overlay, armature, poses);
    }

    @WrapMethod(method = "drawPosed(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V")
    private void bloodmarks$nativePose(PoseStack pose, VertexConsumer target, Mesh.DrawingFunction function, int light,
            float red, float green, float blue, float alpha, int overlay, Armature armature, OpenMatrix4f[] poses,
            Operation<Void> original) {
        // EpicCompositeVertices.drawing adapts the drawing function to the chosen consumer, and
        // nativeCompleted runs only after a normal return.
        VertexConsumer consumer = EpicSkinnedBlood.nativeConsumer(this, target, function);
        original.call(pose, consumer, EpicCompositeVertices.drawing(consumer, function),
                light, red, green, blue, alpha, overlay, armature, poses);
        EpicSkinnedBlood.nativeCompleted(this, consumer);
    }
}
