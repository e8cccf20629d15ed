// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void tickAndUpload(int x, int y);

    @Override
    void close();
}
