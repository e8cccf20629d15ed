// Stand-in: a plain replacement for the game class net.minecraft.server.level.ServerChunkCache, written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }
}
