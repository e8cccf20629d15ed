// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
    /** The sounds started and not stopped: the game keeps a channel for each. */
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        executor.execute(() -> {});
    }

    /** The sounds started and not stopped. */
    public List<SoundInstance> playing() {
        return playing;
    }

    public void stopAll() {
        playing.clear();
    }
}
