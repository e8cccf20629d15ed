/*
 * Exposes LevelRenderer's private ticks counter so other code can read the renderer's tick count.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererTicksAccessor {
    @Accessor("ticks") int bloodmarks$ticks();
}
