/*
 * Hooks the buffer source's per-render-type endBatch in two places. The whole method is wrapped so
 * ModelCompositeTextures and ModelSurfaceAtlas get a call before drawing and one after it, and the
 * after calls run even if drawing throws. Inside the method, the quad sort is intercepted.
 * ModelOverlayIndices may sort the quads itself; otherwise vanilla sorting runs with an ordering
 * that ModelOverlaySorting picks, based on whether the render type is a ModelBloodPass overlay.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.client.scratch.ModelCompositeTextures;
import dev.pridaria.flow.client.scratch.ModelOverlayIndices;
import dev.pridaria.flow.client.scratch.ModelOverlaySorting;
import dev.pridaria.flow.client.scratch.ModelSurfaceAtlas;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps batch drawing for surface uploads and lets overlay quads be sorted by the mod's own ordering.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class ModelOverlaySortingMixin {

    /**
     * The before calls get the builder and the type in one order, and the after calls get them
     * crosswise: the atlas gets the builder and the composite textures get the type.
     */
    @WrapMethod(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/BufferBuilder;)V")
    private void bloodmarks$surfaceUploads(RenderType type, BufferBuilder builder, Operation<Void> original) {
        try {
            ModelCompositeTextures.beforeBuild(builder);
            ModelSurfaceAtlas.beforeDraw(type);
            original.call(type, builder);
        } finally {
            // The after calls sit in finally, so they still run when the original draw throws, and
            // they run in the reverse order of the before calls.
            ModelSurfaceAtlas.drawn(builder);
            ModelCompositeTextures.drawn(type);
        }
    }

    @WrapOperation(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/BufferBuilder;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/MeshData;sortQuads(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder;Lcom/mojang/blaze3d/vertex/VertexSorting;)Lcom/mojang/blaze3d/vertex/MeshData$SortState;"))
    private MeshData.SortState bloodmarks$sortOwnOverlays(MeshData mesh, ByteBufferBuilder buffer, VertexSorting sorting,
                                                          Operation<MeshData.SortState> original, RenderType type, BufferBuilder builder) {
        boolean ours = ModelBloodPass.isOverlay(type);
        // When sortOwnQuads reports that it handled the sort, null is returned in place of a
        // SortState, so vanilla's sort is skipped for this batch.
        if (ModelOverlayIndices.sortOwnQuads(mesh, buffer, ours, sorting)) {
            return null;
        }
        // Otherwise the vanilla sort runs with the ordering that select picks from the overlay
        // flag and the caller's sorting.
        return original.call(mesh, buffer, ModelOverlaySorting.select(ours, sorting));
    }
}
