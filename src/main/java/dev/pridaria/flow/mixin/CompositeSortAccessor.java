/*
 * Exposes RenderType's private sortOnUpload flag, which tells whether buffers of that type are
 * sorted when uploaded.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface CompositeSortAccessor {
    @Accessor("sortOnUpload")
    boolean bloodmarks$sortOnUpload();
}
