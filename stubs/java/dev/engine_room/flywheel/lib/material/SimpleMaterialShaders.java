// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.MaterialShaders;

import net.minecraft.resources.ResourceLocation;

public record SimpleMaterialShaders(ResourceLocation vertexSource, ResourceLocation fragmentSource)
        implements MaterialShaders {
}
