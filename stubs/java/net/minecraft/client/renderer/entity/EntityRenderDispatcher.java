// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private Map<ResourceLocation, EntityRenderer<?>> renderers;
    private Map<PlayerSkin.Model, PlayerRenderer> playerRenderers;
    private boolean shouldRenderShadow = true;

    /** The entity's renderer: by skin model for a client player, else by its type's id; built on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (renderers == null) onResourceManagerReload();
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (Object) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /** Builds the renderers from the baked model layers, as the game does when resources load. */
    public void onResourceManagerReload() {
        renderers = EntityRenderers.createEntityRenderers(Minecraft.getInstance().getEntityModels());
        playerRenderers = EntityRenderers.createPlayerRenderers(Minecraft.getInstance().getEntityModels());
        net.neoforged.fml.ModLoader.postEvent(new net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers(playerRenderers));
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
    }
}
