// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, PlayerList playerList, GameProfile singleplayerProfile) {
        super(worldFolder, playerList, singleplayerProfile);
    }
}
