// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    private boolean on;

    public void turnOnLightLayer() {
        on = true;
    }

    public void turnOffLightLayer() {
        on = false;
    }
}
