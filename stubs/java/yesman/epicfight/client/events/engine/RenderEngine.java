// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.events.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws every patched entity through the patched renderer of its type instead of the game's renderer. */
public final class RenderEngine {
    private static final Map<EntityType<?>, PatchedEntityRenderer> RENDERERS = new ConcurrentHashMap<>();

    public static void registerRenderer(EntityType<?> type, PatchedEntityRenderer renderer) {
        RENDERERS.put(type, renderer);
    }

    @SubscribeEvent
    public void renderLiving(RenderLivingEvent.Pre<?, ?> event) {
        PatchedEntityRenderer renderer = RENDERERS.get(event.getEntity().getType());
        if (renderer == null || !(EpicFightCapabilities.getEntityPatch(event.getEntity()) instanceof LivingEntityPatch<?> patch)) return;
        event.setCanceled(true);
        renderer.render(event.getEntity(), patch, event.getRenderer(), event.getMultiBufferSource(), event.getPoseStack(),
                event.getPackedLight(), event.getPartialTick());
    }
}
