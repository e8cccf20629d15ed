// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public void registerRenderBuffer(RenderType renderType) {
        if (!renderTypes.contains(renderType)) {
            renderTypes.add(renderType);
        }
    }

    public List<RenderType> getRenderTypes() {
        return renderTypes;
    }
}
