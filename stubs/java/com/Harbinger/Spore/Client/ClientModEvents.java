// Stand-in: a plain replacement for the Spore class of this name, written from the mod's callers.
package com.Harbinger.Spore.Client;

import com.Harbinger.Spore.Client.ArmorParts.ComplexHandModelItem;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Spore's client events: a held item with a hand model of its own is drawn as that hand in first person. */
@EventBusSubscriber(Dist.CLIENT)
public final class ClientModEvents {
    private static final ResourceLocation HAND = ResourceLocation.fromNamespaceAndPath("spore", "textures/item/hand.png");

    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (!(event.getItemStack().getItem() instanceof ComplexHandModelItem hand)) return;
        event.setCanceled(true);
        hand.renderCustomHand(Minecraft.getInstance().player, event.getItemStack(), 0F, event.getPackedLight(),
                event.getMultiBufferSource(), event.getPoseStack(), HAND);
    }
}
