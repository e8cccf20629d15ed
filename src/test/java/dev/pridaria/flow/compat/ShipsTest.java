/*
 * Checks how dried blood and rain behave on Sable ships, whose blocks live in plot chunks of the
 * same level. Several tests build a one-block ship with ship, which sets stone at a plot's centre
 * block and registers a sub-level whose pose shows that centre at a chosen world point. Blood is
 * spattered with BloodPhysics, and its landing is reported through BloodNetwork.driedReports under
 * the id of the last spatter particle sent. The tests then inspect each chunk's DriedTiles, the
 * blood marks on a zombie, or BlockWetness on the client. Every test uses its own x range and plot
 * chunk, and the rain is always turned off again in finally.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedTiles;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.particle.SpatterOptions;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.util.BloodPhysics;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.pridaria.flow.client.BlockWetness;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Sable's ships (sub-levels): their plots lie in the same level, beyond ten million blocks out. */
class ShipsTest {
    private static final Host HOST = StartedHost.get();
    private static final ServerLevel LEVEL = HOST.level;
    /**
     * A plain stone block for ground and ship decks.
     */
    private static final Block STONE = new Block(SoundType.STONE, MapColor.STONE);

    private static DriedTiles dried(LevelChunk chunk) {
        // The chunk is expected to implement DriedChunk, which exposes its dried tiles.
        return ((DriedChunk) chunk).bloodmarks$dried();
    }

    @Test
    void blocksMovedIntoASubLevelCarryTheirDriedBloodAndItsChunksAreSentWithTheirTiles() {
        BlockPos ground = new BlockPos(3000, 63, 300);
        LEVEL.setBlockAndUpdate(ground, STONE.defaultBlockState());
        BloodPhysics.simulate(LEVEL, new Vec3(3000.5, 65, 300.5), Vec3.ZERO, 0xA50315, 1F);
        // The report below must carry the id of the spatter just simulated, taken from the last
        // particle the level sent.
        int id = ((SpatterOptions) LEVEL.particlesSent.getLast().options()).id();
        // The plane's height is scaled by a million: 64 × 1,000,000 = 64,000,000 is the top face
        // of the block at y 63. Positions are in sixteenths of a block, z first: 300 × 16 + 8 =
        // 4808 and 3000 × 16 + 8 = 48008, the centre of the block.
        DriedPackets.Plane top = new DriedPackets.Plane(SurfaceFrame.UP.ordinal(), 64_000_000L,
                new int[] {300 * 16 + 8}, new int[] {3000 * 16 + 8}, new byte[] {(byte) 200});
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(id, List.of(top)))));
        // One server tick is needed for the report to be turned into a dried tile.
        HOST.ticks.tick(1);
        assertEquals(1, dried(LEVEL.getChunkAt(ground)).size());

        // The plot lies 20,000,008 blocks out, beyond the ten million where ship plots begin.
        BlockPos plot = new BlockPos(20_000_008, 64, 20_000_008);
        SubLevelAssemblyHelper.moveBlocks(LEVEL, new SubLevelAssemblyHelper.AssemblyTransform(LEVEL, ground, plot), List.of(ground));
        assertTrue(LEVEL.getBlockState(ground).isAir());
        // The tile must leave the old chunk, not be copied, so the ground keeps no blood.
        assertTrue(dried(LEVEL.getChunkAt(ground)).isEmpty());
        LevelChunk ship = LEVEL.getChunkAt(plot);
        assertEquals(1, dried(ship).size());

        List<Packet<?>> packets = new ArrayList<>();
        SubLevelPlayerChunkSender.sendChunk(packets::add, new LevelLightEngine(), ship);
        // Exactly two packets are expected: the vanilla chunk with light first, then the custom
        // payload carrying the chunk's dried tiles.
        assertEquals(2, packets.size());
        assertInstanceOf(ClientboundLevelChunkWithLightPacket.class, packets.get(0));
        assertTrue(packets.get(1) instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof DriedPackets.Tiles tiles
                && tiles.chunkX() == ship.getPos().x && tiles.chunkZ() == ship.getPos().z);
    }

    /** A ship of one stone block, kept in the plot of this chunk and shown with its middle at this world point. */
    private static BlockPos ship(int chunk, Vector3d shownAt) {
        // A plot spanning the single chunk (chunk, chunk). For 1,250,100 that chunk starts
        // 1,250,100 × 16 = 20,001,600 blocks out.
        LevelPlot plot = new LevelPlot(new ChunkPos(chunk, chunk), new ChunkPos(chunk, chunk));
        BlockPos block = plot.getCenterBlock();
        LEVEL.setBlockAndUpdate(block, STONE.defaultBlockState());
        // The pose maps this block centre to shownAt with no rotation, so the block appears
        // centred on that world point.
        Vector3d centre = new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5);
        Sable.HELPER.add(new SubLevel(LEVEL, plot, new Pose3d(centre, new Quaterniond(), shownAt)));
        return block;
    }

    @Test
    void aShipOverheadKeepsTheRainOffABody() {
        // The ship's block is shown at y 70.5, above the sheltered zombie's x and z. The open
        // zombie stands ten blocks east, under no ship.
        ship(1_250_100, new Vector3d(3010.5, 70.5, 300.5));
        Zombie sheltered = bloodied(3010.5, 300.5);
        Zombie open = bloodied(3020.5, 300.5);
        int marks = marks(sheltered);
        int openMarks = marks(open);
        LEVEL.setRainLevel(1F);
        try {
            // Twenty server ticks of rain are enough for the uncovered zombie to lose marks.
            HOST.ticks.tick(20);
        } finally {
            LEVEL.setRainLevel(0F);
        }
        // The sheltered zombie must keep exactly as many marks as before the rain.
        assertEquals(marks, marks(sheltered));
        assertTrue(marks(open) < openMarks);
    }

    @Test
    void bloodFallingOnAShipsDeckDriesOnTheBlockTheShipKeeps() {
        // The deck is shown centred at y 63.5, so its top is at 64, just under the spatter dropped
        // from 65.
        BlockPos deck = ship(1_250_200, new Vector3d(3030.5, 63.5, 300.5));
        BloodPhysics.simulate(LEVEL, new Vec3(3030.5, 65, 300.5), Vec3.ZERO, 0xA50315, 1F);
        int id = ((SpatterOptions) LEVEL.particlesSent.getLast().options()).id();
        // The landing is reported in plot coordinates, the deck block's own x, z and its top at (y
        // + 1) × 1,000,000. The tile is expected to dry on the chunk that holds the ship's block.
        DriedPackets.Plane top = new DriedPackets.Plane(SurfaceFrame.UP.ordinal(), (deck.getY() + 1) * 1_000_000L,
                new int[] {deck.getZ() * 16 + 8}, new int[] {deck.getX() * 16 + 8}, new byte[] {(byte) 200});
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(id, List.of(top)))));
        HOST.ticks.tick(1);
        assertEquals(1, dried(LEVEL.getChunkAt(deck)).size());
    }

    /** The same ship as the client has it. */
    private static void shownOnTheClient(int chunk, Vector3d shownAt) {
        LevelPlot plot = new LevelPlot(new ChunkPos(chunk, chunk), new ChunkPos(chunk, chunk));
        BlockPos block = plot.getCenterBlock();
        Vector3d centre = new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5);
        // Only the client sub-level is registered here. Its block comes from the server-side ship
        // built with the same chunk.
        Sable.HELPER.add(new ClientSubLevel(Minecraft.getInstance().level, plot, new Pose3d(centre, new Quaterniond(), shownAt)));
    }

    @Test
    void rainWetsTheDeckOfAShipOutInTheRainNotOfOneUnderARoof() {
        BlockPos open = ship(1_250_300, new Vector3d(3050.5, 70.5, 300.5));
        BlockPos roofed = ship(1_250_400, new Vector3d(3060.5, 70.5, 300.5));
        // A stone roof ten blocks above the second ship, at x 3060, covers only that ship.
        LEVEL.setBlockAndUpdate(new BlockPos(3060, 80, 300), STONE.defaultBlockState());
        shownOnTheClient(1_250_300, new Vector3d(3050.5, 70.5, 300.5));
        shownOnTheClient(1_250_400, new Vector3d(3060.5, 70.5, 300.5));
        // Puts the local player between the two ships so the client handles both decks.
        HOST.player.setPos(3055, 64, 305);
        LEVEL.setRainLevel(1F);
        try {
            // These are client ticks, because wetness is tracked by the client's BlockWetness.
            HOST.client.tick(40);
        } finally {
            LEVEL.setRainLevel(0F);
        }
        assertTrue(BlockWetness.factor(open, Direction.UP) < 1F);
        // A factor of exactly 1 means the roofed deck was not wetted at all.
        assertEquals(1F, BlockWetness.factor(roofed, Direction.UP));
    }

    private static int marks(Zombie zombie) {
        // Counts the marks in the zombie's BLOOD_STAINS attachment.
        return zombie.getData(ModAttachments.BLOOD_STAINS.get()).marks().size();
    }

    private static Zombie bloodied(double x, double z) {
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), LEVEL, 20F));
        zombie.setPos(x, 64, z);
        // Including x in the name gives each striker its own UUID, so the two zombies' strikers
        // are different players.
        var striker = HOST.join(new GameProfile(UUID.nameUUIDFromBytes(("Deckhand" + x).getBytes(StandardCharsets.UTF_8)), "Deckhand"));
        striker.setPos(x, 64, z - 1.2);
        HOST.ticks.hurt(zombie, HOST.ticks.source("player_attack", striker, striker, null), 4F);
        // Each zombie must carry marks before the rain, or the rain comparisons would prove
        // nothing.
        assertTrue(marks(zombie) > 0);
        return zombie;
    }
}
