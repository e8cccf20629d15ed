// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.events.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws every patched entity through the patched renderer of its type instead of the game's renderer, and a patched
 * local player's first-person body through the first-person renderer instead of the game's hands.
 */
public final class RenderEngine {
    private static final Map<EntityType<?>, PatchedEntityRenderer> RENDERERS = new ConcurrentHashMap<>();
    private static FirstPersonRenderer firstPersonRenderer;

    public static void registerRenderer(EntityType<?> type, PatchedEntityRenderer renderer) {
        RENDERERS.put(type, renderer);
    }

    public static void setFirstPersonRenderer(FirstPersonRenderer renderer) {
        firstPersonRenderer = renderer;
    }

    @SubscribeEvent
    public void renderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        FirstPersonRenderer renderer = firstPersonRenderer;
        if (renderer == null || !(EpicFightCapabilities.getEntityPatch(player) instanceof LocalPlayerPatch patch)) return;
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        renderer.render(player, patch, (LivingEntityRenderer<?, ?>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player),
                event.getMultiBufferSource(), event.getPoseStack(), event.getPackedLight(), event.getPartialTick());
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
