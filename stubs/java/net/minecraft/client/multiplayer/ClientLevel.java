// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final ModelDataManager modelDataManager = new ModelDataManager();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, Biome biome, long seed) {
        super(dimension, dimensionType, biome, true, seed);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntitiesOfClass(Entity.class, EVERYWHERE, entity -> true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return getEntitiesOfClass(AbstractClientPlayer.class, EVERYWHERE, player -> true);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // The particle goes straight to the particle engine, whereas the game's level routes it
        // through the level renderer, which drops particles far from the camera or cut by the
        // particle setting.
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, dx, dy, dz);
    }

    /** A sound only this client hears: handed to the sound manager. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored, so the sound always plays at once, whereas the game delays it
        // by the listener's distance when that flag is set.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** A sound the client's own player makes is played here at once; others' come from the server. */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        if (except == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }
}
