/*
 * Reads the wrapped model out of a NeoForge BakedModelWrapper; remapping is off because the field
 * belongs to NeoForge, not to the game's mapped names.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BakedModelWrapper.class, remap = false)
public interface BakedModelWrapperAccessor {
    @Accessor("originalModel")
    BakedModel bloodmarks$original();
}
