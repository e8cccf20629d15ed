// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundEngineExecutor executor = new SoundEngineExecutor();

    public void play(SoundInstance sound) {
        executor.execute(() -> {});
    }
}
