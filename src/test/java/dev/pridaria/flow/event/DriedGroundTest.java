/*
 * Checks the lifecycle of dried blood stored on chunks. A drop is simulated on the server and the
 * client reports where it dried. The chunk's tile store is checked along with the packet sent to
 * clients, chunk save and load, rinsing by water, and the clear_stains command. The dried helper
 * drives this chain for one drop onto stone and ticks the server once so the report is applied.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedTiles;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.particle.SpatterOptions;
import dev.pridaria.flow.util.BloodPhysics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import org.junit.jupiter.api.Test;

class DriedGroundTest {
    private static final Block STONE = new Block(SoundType.STONE, MapColor.STONE);

    /** A drop the server throws straight down onto stone at (x, 63, z), then the client's report of where it dried. */
    private static LevelChunk dried(int x, int z) {
        LEVEL.setBlockAndUpdate(new BlockPos(x, 63, z), STONE.defaultBlockState());
        // The drop falls from y 65 with no velocity above the block centre; the last sent particle
        // carries its id, which the report must name.
        BloodPhysics.simulate(LEVEL, new Vec3(x + 0.5, 65, z + 0.5), Vec3.ZERO, 0xA50315, 1F);
        int id = ((SpatterOptions) LEVEL.particlesSent.getLast().options()).id();
        // On a top face the plane's x runs along the world's z and its z along the world's x, in sixteenths.
        DriedPackets.Plane top = new DriedPackets.Plane(SurfaceFrame.UP.ordinal(), 64_000_000L,
                new int[] {z * 16 + 8}, new int[] {x * 16 + 8}, new byte[] {(byte) 200});
        // The plane holds one point, and for x = 2000 its z is 2000*16+8 = 32008, the middle
        // sixteenth of that block.
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(id, List.of(top)))));
        // One server tick applies the report to the chunk's store.
        HOST.ticks.tick(1);
        return LEVEL.getChunkAt(new BlockPos(x, 63, z));
    }

    @Test
    void driedBloodIsKeptSentSavedLoadedBackAndRinsedByWater() {
        LevelChunk chunk = dried(2000, 300);
        DriedTiles kept = ((DriedChunk) chunk).bloodmarks$dried();
        // One reported point yields one tile.
        assertEquals(1, kept.size());
        // A delivered Tiles packet for this same chunk shows the change was sent to clients.
        assertTrue(HOST.sent.stream().anyMatch(sent -> sent.delivered() && sent.payload() instanceof DriedPackets.Tiles tiles
                && tiles.chunkX() == chunk.getPos().x && tiles.chunkZ() == chunk.getPos().z));

        CompoundTag data = new CompoundTag();
        HOST.post(new ChunkDataEvent.Save(chunk, LEVEL, data));
        // A fresh chunk at the same position starts empty, so matching encodings show the load
        // restored the saved tiles.
        LevelChunk reloaded = new LevelChunk(LEVEL, chunk.getPos());
        HOST.post(new ChunkDataEvent.Load(reloaded, LEVEL, data));
        assertArrayEquals(kept.encode(), ((DriedChunk) reloaded).bloodmarks$dried().encode());

        // Water placed on top of the stained block must empty the same store object.
        LEVEL.setBlockAndUpdate(new BlockPos(2000, 64, 300), Blocks.WATER.defaultBlockState());
        assertTrue(kept.isEmpty());
    }

    @Test
    void clearStainsTakesTheMarksAndDropsInItsBoxForGamemastersOnly() {
        LevelChunk chunk = dried(2040, 300);
        dried(2042, 300);
        String command = "bloodmarks clear_stains 2040 60 300 2042 66 300";
        // Permission level 1 cannot see the command at all, while level 2 can run it.
        assertTrue(HOST.run(command, 1).getFirst().getString().startsWith("Unknown or incomplete command"));
        // Both dried calls fall inside the box from x 2040 to 2042, and the command reports 4
        // cleared.
        assertEquals("Cleared 4 dried stains", HOST.run(command, 2).getFirst().getString());
        assertTrue(((DriedChunk) chunk).bloodmarks$dried().isEmpty());
    }
}
