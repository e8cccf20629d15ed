/*
 * Mixin accessor onto the game's composite render type. Callers cast a composite render type to
 * this interface to read its state, or to swap its optional outline type for another.
 */
package dev.pridaria.flow.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a composite render type's state and replaces its outline type.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface CompositeRenderTypeAccessor {
    @Accessor("state") RenderType.CompositeState bloodmarks$state();

    @Mutable
    @Accessor("outline") void bloodmarks$setOutline(Optional<RenderType> outline);
}
