// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    /** The engine's sounds started and not stopped; nothing is heard. */
    public java.util.List<SoundInstance> playing() {
        return soundEngine.playing();
    }
}
