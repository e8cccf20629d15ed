// Stand-in: a plain replacement for the game's ClientboundLevelChunkWithLightPacket: a chunk's blocks and light for a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged)
        implements Packet<ClientGamePacketListener> {
}
