/*
 * While a ModelBloodPass capture is active, each vertex written through a SpriteCoordinateExpander
 * is tagged with the expander's sprite, then untagged once the write returns. Both vertex
 * overloads, the three-double one and the packed fourteen-argument one, use the same pair of
 * hooks: one at HEAD sets the name and one at RETURN resets it to null, so the name covers only a
 * single vertex write. Outside a capture every hook does nothing.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Names the expander's sprite for each vertex written while a blood pass captures. */
@Mixin(SpriteCoordinateExpander.class)
public abstract class SpriteCoordinateExpanderMixin {

    /**
     * The expander's own sprite, read through the shadow, is the name given to every vertex this
     * expander writes.
     */
    @Shadow @Final private TextureAtlasSprite f_110796_;

    @Inject(method = "vertex(DDD)Lcom/mojang/blaze3d/vertex/VertexConsumer;", at = @At("HEAD"))
    private void bloodmarks$spriteStart(double x, double y, double z,
                                        CallbackInfoReturnable<VertexConsumer> cir) {
        // The capture check guards both ends, so no naming state is touched when no pass is
        // capturing.
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(f_110796_);
        }
    }

    /**
     * Clearing on return keeps a vertex written later by some other consumer from being attributed
     * to this sprite.
     */
    @Inject(method = "vertex(DDD)Lcom/mojang/blaze3d/vertex/VertexConsumer;", at = @At("RETURN"))
    private void bloodmarks$spriteEnd(double x, double y, double z,
                                      CallbackInfoReturnable<VertexConsumer> cir) {
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(null);
        }
    }

    /**
     * The packed overload writes a whole vertex in one call, so it needs its own pair of hooks
     * rather than relying on the position-only ones.
     */
    @Inject(method = "vertex(FFFFFFFFFIIFFF)V", at = @At("HEAD"))
    private void bloodmarks$packedSpriteStart(float x, float y, float z, float red, float green,
                                              float blue, float alpha, float u, float v,
                                              int overlay, int light, float nx, float ny, float nz,
                                              CallbackInfo ci) {
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(f_110796_);
        }
    }

    @Inject(method = "vertex(FFFFFFFFFIIFFF)V", at = @At("RETURN"))
    private void bloodmarks$packedSpriteEnd(float x, float y, float z, float red, float green,
                                            float blue, float alpha, float u, float v,
                                            int overlay, int light, float nx, float ny, float nz,
                                            CallbackInfo ci) {
        if (ModelBloodPass.capturing()) {
            ModelBloodPass.nameQuadSprite(null);
        }
    }
}
