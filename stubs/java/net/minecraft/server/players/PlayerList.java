// Stand-in: a plain replacement for the game class net.minecraft.server.players.PlayerList, written from the mod's callers.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int viewDistance;

    public PlayerList(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
