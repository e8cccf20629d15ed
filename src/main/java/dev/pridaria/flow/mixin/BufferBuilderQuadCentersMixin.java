/*
 * Swaps BufferBuilder's quad sorting-point computation for a QuadCenterPool capture when the
 * builder matches a narrow case; otherwise the vanilla method runs. The pool is made lazily and
 * kept in the field only after a capture succeeds. Taking or restoring a sort state retires and
 * drops the pool, while reset only releases it and keeps the field, so the next capture reuses the
 * same pool.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.geometry.QuadCenterPool;

import java.nio.ByteBuffer;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reuses native quad centres for sorting, but expires them when ownership ends. */
@Mixin(BufferBuilder.class)
public abstract class BufferBuilderQuadCentersMixin {

    @Shadow private ByteBuffer f_85648_;
    @Shadow private VertexFormat f_85658_;
    @Shadow private VertexFormat.Mode f_85657_;
    @Shadow private int f_85654_;
    @Shadow private int f_231157_;
    @Shadow private boolean f_166762_;

    @Unique private QuadCenterPool bloodmarks$centers;

    @Inject(method = "makeQuadSortingPoints()[Lorg/joml/Vector3f;", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$reuseNativeCenters(CallbackInfoReturnable<Vector3f[]> result) {
        // Falls through to vanilla unless the pool owns this builder, f_166762_ is false, the mode
        // is QUADS, the format is that exact default format, and f_85654_ is at least 1024 and a
        // multiple of 4; for example 1026 fails the modulo test.
        if (!QuadCenterPool.owns(this) || f_166762_ || f_85657_ != VertexFormat.Mode.QUADS ||
            f_85658_ != DefaultVertexFormat.f_85812_ || f_85654_ < 1024 || f_85654_ % 4 != 0) return;
        QuadCenterPool centers = bloodmarks$centers == null ? new QuadCenterPool() : bloodmarks$centers;
        // The float view needs a float index, so the byte offset f_231157_ is divided by 4; the
        // last argument is f_85654_ over the mode's f_166948_, e.g. 1024 / 4 = 256 if that is 4.
        Vector3f[] points = centers.capture(f_85648_.asFloatBuffer(), f_231157_ / 4, f_85658_.m_86017_(),
            f_85657_.f_166948_, f_85654_ / f_85657_.f_166948_);
        // A null capture sets no return value, so vanilla runs, and a freshly made pool is not
        // stored.
        if (points != null) {
            bloodmarks$centers = centers;
            result.setReturnValue(points);
        }
    }

    @Inject(method = "getSortState()Lcom/mojang/blaze3d/vertex/BufferBuilder$SortState;", at = @At("HEAD"))
    private void bloodmarks$publishNativeCenters(CallbackInfoReturnable<BufferBuilder.SortState> result) {
        if (bloodmarks$centers != null) {
            bloodmarks$centers.retire();
            bloodmarks$centers = null;
        }
    }

    @Inject(method = "restoreSortState(Lcom/mojang/blaze3d/vertex/BufferBuilder$SortState;)V", at = @At("HEAD"))
    private void bloodmarks$importNativeCenters(BufferBuilder.SortState state, CallbackInfo result) {
        if (bloodmarks$centers != null) {
            bloodmarks$centers.retire();
            bloodmarks$centers = null;
        }
    }

    @Inject(method = "reset()V", at = @At("TAIL"))
    private void bloodmarks$withdrawNativeCenters(CallbackInfo result) {
        // Only released, not nulled, so the same pool object is reused on the next qualifying
        // sort.
        if (bloodmarks$centers != null) bloodmarks$centers.release();
    }
}
