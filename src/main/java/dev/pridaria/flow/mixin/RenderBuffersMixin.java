/*
 * After RenderBuffers is built, adds one new BufferBuilder per type in ScratchRenderType.TYPES to
 * its sorted map of fixed buffers, each created with that type's m_110507_ value, so lookups by
 * those types find a dedicated builder.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.pridaria.flow.client.scratch.ScratchRenderType;

import java.util.SortedMap;

import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderBuffers.class)
public abstract class RenderBuffersMixin {

    @Shadow @Final private SortedMap<RenderType, BufferBuilder> f_110093_;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void bloodmarks$buffers(CallbackInfo ci) {
        // Runs at TAIL so the map already holds its vanilla entries; a type already present has
        // its builder replaced.
        for (RenderType type : ScratchRenderType.TYPES)
            f_110093_.put(type, new BufferBuilder(type.m_110507_()));
    }
}
