// Stand-in: a plain replacement for the game class net.minecraft.server.level.ServerLevel, written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkCache;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, Biome biome,
            long seed) {
        super(dimension, dimensionType, biome, false, seed);
        this.server = server;
        this.chunkCache = new ServerChunkCache(this);
        if (server != null) {
            server.forgeGetWorldMap().put(dimension, this);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkCache;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player player : super.players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                out.add(serverPlayer);
            }
        }
        return out;
    }

    /** Where a sound for the players goes, with the player it leaves out: the host hands it to a joined client. */
    public java.util.function.BiConsumer<Player, Played> soundSink = (except, played) -> {
    };

    @Override
    public void playSound(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        soundSink.accept(except, sounds.getLast());
    }

    @Override
    public void playSound(Player except, net.minecraft.world.entity.Entity entity, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        super.playSound(except, entity, sound, source, volume, pitch);
        soundSink.accept(except, sounds.getLast());
    }

    /** A particle packet the level sent, with the players within 32 blocks it went to. */
    public record SentParticles(ParticleOptions options, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed, List<ServerPlayer> to) {
    }

    public final List<SentParticles> particlesSent = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Where the particle packet goes: the host hands it to a joined client. */
    public java.util.function.Consumer<SentParticles> particleSink = sent -> {
    };

    /** Particles are only shown by clients: the packet is recorded with the players near enough to get it. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        List<ServerPlayer> to = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) < 32.0 * 32.0) {
                to.add(player);
            }
        }
        SentParticles sent = new SentParticles(options, x, y, z, count, dx, dy, dz, speed, List.copyOf(to));
        particlesSent.add(sent);
        particleSink.accept(sent);
        return to.size();
    }
}
