// Stand-in: a plain replacement for the TACZ class of this name, written from the mod's callers.
package com.tacz.guns.client.event;

import java.util.HashMap;
import java.util.Map;

import com.tacz.guns.client.model.BedrockGunModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Draws a held gun in first person in place of the game's hand. */
@EventBusSubscriber(Dist.CLIENT)
public final class FirstPersonRenderEvent {
    /** The gun models TACZ's gun packs give, by gun item. */
    public static final Map<Item, BedrockGunModel> GUNS = new HashMap<>();
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tacz", "textures/gun/uv/ak47.png");

    private FirstPersonRenderEvent() {
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        BedrockGunModel gun = GUNS.get(event.getItemStack().getItem());
        if (gun == null) return;
        event.setCanceled(true);
        gun.render(event.getPoseStack(), event.getItemStack(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                RenderType.entityCutout(TEXTURE), event.getPackedLight(), OverlayTexture.NO_OVERLAY);
    }
}
