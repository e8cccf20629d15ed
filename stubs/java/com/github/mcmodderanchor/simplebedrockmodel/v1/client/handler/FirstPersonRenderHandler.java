// Stand-in: a plain replacement for the Simple Bedrock Model class of this name, written from the mod's callers.
package com.github.mcmodderanchor.simplebedrockmodel.v1.client.handler;

import com.github.mcmodderanchor.simplebedrockmodel.v1.client.animation.IFPAnimationInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Draws the playing first-person animation in place of the game's hand. */
@EventBusSubscriber(Dist.CLIENT)
public final class FirstPersonRenderHandler {
    private static IFPAnimationInstance active;

    private FirstPersonRenderHandler() {
    }

    /** Starts an animation (null stops it). */
    public static void play(IFPAnimationInstance animation) {
        active = animation;
    }

    public static IFPAnimationInstance getActiveAnimationInstance() {
        return active;
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        IFPAnimationInstance animation = active;
        if (animation == null) return;
        event.setCanceled(true);
        animation.render(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }
}
