// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final boolean looping;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch, boolean looping) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
    }

    /** A sound at a place in the world, as the client level plays one. */
    public SimpleSoundInstance(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume,
            float pitch, net.minecraft.util.RandomSource random, double x, double y, double z) {
        this(sound.getLocation(), volume, pitch, false);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.value().getLocation(), 0.25F, pitch, false);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }
}
