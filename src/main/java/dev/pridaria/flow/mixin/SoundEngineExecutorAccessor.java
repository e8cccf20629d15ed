/*
 * Exposes the sound engine's executor, so other code can run tasks on the same thread that drives
 * sound playback.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineExecutorAccessor {
    @Accessor("executor") SoundEngineExecutor bloodmarks$executor();
}
