// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.material;

import net.minecraft.resources.ResourceLocation;

public interface MaterialShaders {
    ResourceLocation vertexSource();

    ResourceLocation fragmentSource();
}
