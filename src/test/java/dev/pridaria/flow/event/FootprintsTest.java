/*
 * Checks footprints built from client reports. An entity reported as stepping in a fresh drop must
 * get blood stains. Blood prints must be laid where they are reported. Mud prints must be laid
 * only after the walker has crossed mud. Reports go straight into BloodNetwork.driedReports, and
 * results are read from the chunk's dried tiles at y 63.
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
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.Test;

class FootprintsTest {
    /** The first drop thrown from a zombie hit at (x, 64, 300.5). */
    private static int dropFrom(Zombie victim) {
        // The attacker is placed 1.2 blocks toward negative z from the victim.
        Stage.hit(victim, Stage.zombie(victim.getX(), 64, victim.getZ() - 1.2), 4F);
        // Only spatter particles within one block of the victim's box count, so particles from
        // earlier tests elsewhere are ignored.
        return LEVEL.particlesSent.stream().filter(p -> victim.getBoundingBox().inflate(1).contains(p.x(), p.y(), p.z()))
                .map(p -> ((SpatterOptions) p.options()).id()).findFirst().orElseThrow();
    }

    /** A client's report of one footprint pixel on the top of the block at (x, 63, z). */
    private static void report(int kind, int parent, int entity, int x, int z) {
        // For x = 452 the plane's z is 452*16+8 = 7240, the middle sixteenth of that block.
        DriedPackets.Plane top = new DriedPackets.Plane(SurfaceFrame.UP.ordinal(), 64_000_000L,
                new int[] {z * 16 + 8}, new int[] {x * 16 + 8}, new byte[] {(byte) 200});
        // Report id 1 is used throughout; parent, kind and entity are passed on as given.
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(1, parent, List.of(top), List.of(), kind, entity))));
    }

    private static DriedTiles dried(int x, int z) {
        // The tests read null here as no tiles in that chunk.
        return ((DriedChunk) LEVEL.getChunkAt(new BlockPos(x, 63, z))).bloodmarks$dried();
    }

    @Test
    void aBodySteppingInAFreshDropGetsBloodyFeet() {
        Zombie victim = Stage.zombie(430, 64, 300);
        int drop = dropFrom(victim);
        ServerLevel.SentParticles thrown = LEVEL.particlesSent.stream()
                .filter(p -> p.options() instanceof SpatterOptions spatter && spatter.id() == drop).findFirst().orElseThrow();
        // The second zombie stands exactly where the drop was thrown.
        Zombie stepping = Stage.zombie(thrown.x(), 64, thrown.z());
        HOST.player.setPos(430, 64, 310);
        // The STEPPED kind, carrying the stepping zombie's id, names that zombie as the one that
        // stepped in the drop.
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(DriedPackets.Report.step(0.5, 0.0, 1.0),
                drop, List.of(), List.of(), DriedPackets.Report.STEPPED, stepping.getId()))));
        assertFalse(stepping.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
    }

    @Test
    void bloodAndMudFootprintsAreLaidWhereTheyWereCarried() {
        // This lays a row of stone from x 450 to 452, so the print at 452 lands on stone.
        Stage.fill(new Block(SoundType.STONE, MapColor.STONE).defaultBlockState(), new BlockPos(450, 63, 300), new BlockPos(452, 63, 300));
        int drop = dropFrom(Stage.zombie(450.5, 64, 300.5));
        HOST.player.setPos(450, 64, 310);
        report(DriedPackets.Report.BLOOD_PRINT, drop, 0, 452, 300);
        assertNotNull(dried(452, 300));

        // Mud runs from x 480 to 484 and stone from 485 to 486, so the print at 486 lies just past
        // the mud.
        Stage.fill(GrimeTest.MUD.defaultBlockState(), new BlockPos(480, 63, 300), new BlockPos(484, 63, 300));
        Stage.fill(new Block(SoundType.STONE, MapColor.STONE).defaultBlockState(), new BlockPos(485, 63, 300), new BlockPos(486, 63, 300));
        Zombie walker = Stage.zombie(480.5, 64, 300.5);
        HOST.player.setPos(480, 64, 310);
        report(DriedPackets.Report.MUD_PRINT, 0, walker.getId(), 486, 300);
        // Before the walker crosses the mud, the mud print at 486 is refused.
        assertNull(dried(486, 300), "no mud trodden yet");
        // Forty steps of 0.1 move the walker 4 blocks, from 480.5 to 484.5 across the mud, with a
        // server tick after each step.
        for (int i = 0; i < 40; i++) {
            walker.setPos(walker.getX() + 0.1, 64, 300.5);
            HOST.ticks.tick(1);
        }
        // The same report now lays a print.
        report(DriedPackets.Report.MUD_PRINT, 0, walker.getId(), 486, 300);
        assertNotNull(dried(486, 300));
    }
}
