// Stand-in: a plain replacement for the game class net.minecraft.server.level.ServerPlayer, written from the mod's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, int permissionLevel) {
        super(level, gameProfile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /**
     * Compares against the fixed level given to the constructor; the game asks the server's
     * operator list.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
