/*
 * Records which animation frame a sprite last uploaded, and exposes it through SpritePlayback
 * together with the frame count from getFrameCount.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.client.scratch.SpritePlayback;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpriteContents.class)
public abstract class SpriteContentsMixin implements SpritePlayback {
    @Shadow public NativeImage[] byMipLevel;
    @Shadow public abstract int width();
    @Shadow public abstract int height();

    /**
     * Starts at 0 and changes only when an upload of the sprite's own mip images is seen.
     */
    @Unique private int bloodmarks$frame;

    @Override @Invoker("getFrameCount") public abstract int bloodmarks$frameCount();

    @Override
    public int bloodmarks$uploadedFrame() {
        return this.bloodmarks$frame;
    }

    @Inject(method = "upload", at = @At("HEAD"))
    private void bloodmarks$upload(int unpackSkipPixels, int unpackSkipRows, int x, int y, NativeImage[] mips, CallbackInfo ci) {
        // Only uploads from the sprite's own byMipLevel array are tracked; any other image array
        // leaves the recorded frame unchanged.
        if (mips == this.byMipLevel) {
            int across = mips[0].getWidth() / this.width();
            // Frames are read as a grid across the source image. For example, with a 16-wide,
            // 16-high sprite in a 64-wide image, across is 4, so an upload at x 32, y 16 gives
            // frame 1*4+2 = 6.
            this.bloodmarks$frame = (y / this.height()) * across + (x / this.width());
        }
    }
}
