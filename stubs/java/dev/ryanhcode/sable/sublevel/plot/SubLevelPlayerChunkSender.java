// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Sends a player the chunks of the sub-level plots it sees. */
public final class SubLevelPlayerChunkSender {
    private SubLevelPlayerChunkSender() {
    }

    /** One plot chunk, its blocks and light, through the player's connection. */
    public static void sendChunk(Consumer<Packet<? super ClientGamePacketListener>> send, LevelLightEngine light, LevelChunk chunk) {
        send.accept(new ClientboundLevelChunkWithLightPacket(chunk, light, null, null));
    }
}
