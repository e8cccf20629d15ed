// Stand-in: a plain replacement for the game class net.minecraft.server.MinecraftServer, written from the mod's callers.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** A server with a world folder, a player list and a tick counter; tasks run at once. */
public class MinecraftServer {
    private final Path worldFolder;
    private final PlayerList playerList;
    private final GameProfile singleplayerProfile;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    public MinecraftServer(Path worldFolder, PlayerList playerList, GameProfile singleplayerProfile) {
        this.worldFolder = worldFolder;
        this.playerList = playerList;
        this.singleplayerProfile = singleplayerProfile;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void tickServer() {
        tickCount++;
    }

    /**
     * This runs on the calling thread even when that is not the server thread; the game's server
     * queues calls from other threads to run on its own loop.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && Objects.equals(singleplayerProfile.getName(), profile.getName());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }
}
