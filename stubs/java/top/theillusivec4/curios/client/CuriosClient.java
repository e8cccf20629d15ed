// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import top.theillusivec4.curios.client.render.CuriosLayer;

public final class CuriosClient {
    private CuriosClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(EntityRenderersEvent.AddLayers.class, CuriosClient::addLayers);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof LivingEntityRenderer renderer) renderer.addLayer(new CuriosLayer<>(renderer));
        }
    }
}
