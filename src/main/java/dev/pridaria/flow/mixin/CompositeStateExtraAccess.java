/*
 * Reads the line and color-logic shards of a CompositeState; the accessor sits inside a
 * RenderStateShard subclass because those shard types are protected nested classes.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

public abstract class CompositeStateExtraAccess extends RenderStateShard {
    /**
     * Private and not called here; the class serves only as a scope for the nested accessor.
     */
    private CompositeStateExtraAccess() {
        super("bloodmarks_accessor_scope", () -> {}, () -> {});
    }

    @Mixin(RenderType.CompositeState.class)
    public interface Access {
        @Accessor("lineState") LineStateShard bloodmarks$lineState();

        @Accessor("colorLogicState") ColorLogicStateShard bloodmarks$colorLogicState();
    }
}
