/*
 * Routes client sound playback through BloodSoundPlayback, which may hold a sound back instead of
 * letting the engine start it now, and drops its held sounds when the engine stops everything.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.client.BloodSoundPlayback;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class BloodSoundPlaybackMixin {
    @Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$spreadBurst(SoundInstance sound, CallbackInfo ci) {
        // When defer returns true, the engine's own play is cancelled, so the engine does not
        // start the sound here.
        if (BloodSoundPlayback.defer((SoundEngine) (Object) this, sound)) {
            ci.cancel();
        }
    }

    @Inject(method = "stopAll", at = @At("HEAD"))
    private void bloodmarks$discardStoppedVoices(CallbackInfo ci) {
        // Clearing at the head of stopAll keeps deferred sounds from outliving the engine-wide
        // stop.
        BloodSoundPlayback.clear();
    }
}
