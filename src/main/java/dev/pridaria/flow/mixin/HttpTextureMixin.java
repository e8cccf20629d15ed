package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HttpTexture.class)
public abstract class HttpTextureMixin {
    @Inject(method = "upload", at = @At("HEAD"))
    private void bloodmarks$skinAlpha(NativeImage image, CallbackInfo ci) {
        ScratchAlphaCache.uploadedSkin(this, image);
    }
}
