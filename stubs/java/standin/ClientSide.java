// Stand-in host: the client's part of the game loop on the client distribution: client ticks and frames, as
// Minecraft.tick and Minecraft.runTick -> GameRenderer.render -> LevelRenderer.renderLevel run them. No window,
// GL context or sound device: what is drawn stays in the buffers it was written to.
package standin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

public final class ClientSide {
    private final Host host;

    ClientSide(Host host) {
        this.host = host;
    }

    /** Runs client ticks: ClientTickEvent.Pre, the open screen, the client level's entities and particles, ClientTickEvent.Post. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.post(new ClientTickEvent.Pre());
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
            host.post(new ClientTickEvent.Post());
        }
    }

    /** Draws one frame at this partial tick: RenderFrameEvent.Pre, the level (its stages, entities, particles), Post. */
    public void frame(float partialTick) {
        DeltaTracker delta = runsNormally -> partialTick;
        host.post(new RenderFrameEvent.Pre(delta));
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) minecraft.levelRenderer.renderLevel(delta, minecraft.gameRenderer.getMainCamera());
        host.post(new RenderFrameEvent.Post(delta));
    }
}
