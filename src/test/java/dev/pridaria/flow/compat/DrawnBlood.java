package dev.pridaria.flow.compat;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.ClientWorld;
import dev.pridaria.flow.geometry.BloodStains;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The blood another mod's renderer draws through the mod's passes into the game's buffers. */
final class DrawnBlood {
    /** Where the first-person hands' batches start among those drawn (0 when the draw posts no RenderHandEvent). */
    private static int hands;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderHandEvent.class, event -> {
            if (event.getHand() == InteractionHand.MAIN_HAND) hands = Minecraft.getInstance().renderBuffers().bufferSource().drawn.size();
        });
    }

    private DrawnBlood() {
    }

    /** Blood all over: forty drops without a body place, which spread over every face. */
    static BloodStains soaked() {
        return new BloodStains(IntStream.range(0, 40).mapToObj(seed -> new BloodStains.Mark(seed, 0x8A0303)).toList());
    }

    /**
     * Runs the draw into the game's buffer source after a client frame and ends its batches, again each 50 ms (the
     * passes prepare their patterns off the render thread, between frames) until red blood-pass vertices come out, at
     * most ten seconds: how many did (of a draw that is a frame, only the first-person hands' ones).
     */
    static int red(Runnable draw) throws InterruptedException {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (int attempt = 0; attempt < 200; attempt++, Thread.sleep(50)) {
            StartedHost.get().client.frame(1F);
            buffers.drawn.clear();
            hands = 0;
            draw.run();
            buffers.endBatch();
            int red = (int) ClientWorld.overlay(buffers.drawn.subList(hands, buffers.drawn.size())).stream()
                    .filter(ClientWorld.BloodVertex::isRed).count();
            if (red > 0) return red;
        }
        return 0;
    }

    /** The red blood-pass vertices the first-person hands draw in a client frame, as red counts them. */
    static int redInHands() throws InterruptedException {
        return red(() -> StartedHost.get().client.frame(1F));
    }
}
