/*
 * Covers client lifecycle and bookkeeping: leaving and rejoining a world, and the warm-up on the
 * first tick with a level. It also covers block entity models read ahead and reused by
 * ModelSurfaces, and a steadily turning lid being recaptured. The rest checks the config mirrored
 * on ticks, a reload releasing tracked drops, and the frame-recording request. drops() reads the
 * particle engine's groups through a mixin accessor and keeps only blood drop particles. Tests
 * share the host, the level and the local player, so the block-entity tests set their block back
 * to air at the end.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collection;
import java.util.stream.Stream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BlockWet;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.SettingsPackets;
import dev.pridaria.flow.network.SkinPackets;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;
import dev.pridaria.flow.particle.BloodDropParticle;
import dev.pridaria.flow.particle.ModelParts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class ClientStateTest {
    private static Stream<Particle> drops() {
        // Flattens every particle group's collection into one stream before filtering by class.
        return ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine).bloodmarks$particles().values().stream()
                .flatMap(Collection::stream).filter(BloodDropParticle.class::isInstance);
    }

    @Test
    void leavingForgetsTheWorldAndJoiningAgainBringsItBack() {
        BitSet kept = new BitSet();
        kept.set(3);
        // Gives SkinMasks an 8 by 8 mask with bit 3 set, so there is a saved mask to send again on
        // rejoin.
        SkinMasks.own(SkinStainMask.of(8, 8, kept));
        GameProfile profile = HOST.player.getGameProfile();
        HOST.client.leave();
        assertNull(Minecraft.getInstance().level);
        assertEquals(List.of(), WorldBloodSettings.textureRules(), "the world's settings are forgotten");

        // Only entries sent after this index are inspected, and of those only the delivered ones.
        int sent = HOST.sent.size();
        HOST.join(profile);
        List<Object> after = HOST.sent.subList(sent, HOST.sent.size()).stream().filter(standin.Host.Sent::delivered).map(standin.Host.Sent::payload).map(Object.class::cast).toList();
        assertTrue(after.stream().anyMatch(SkinPackets.Upload.class::isInstance), "the saved mask is sent again");
        assertTrue(after.stream().anyMatch(SettingsPackets.Sync.class::isInstance), "and the world's settings come back");
        assertNotNull(WorldBloodSettings.textureRules());
    }

    @Test
    void theFirstTickWithALevelWarmsUpTheModsClassesAndHotPaths() throws InterruptedException {
        HOST.client.tick(1);
        Pattern finished = Pattern.compile("warm-up finished .*\\((\\d+) classes linked, (\\d+) records bound\\)(.*)");
        Matcher line = null;
        // Polls the captured log every 50 ms for up to 120 seconds, since the warm-up runs on its
        // own thread.
        for (long until = System.nanoTime() + 120_000_000_000L; line == null && System.nanoTime() < until; Thread.sleep(50)) {
            line = StartedHost.LOGGED.stream().map(finished::matcher).filter(Matcher::find).findFirst().orElse(null);
        }
        assertNotNull(line, "the warm-up's nine steps ran on their thread");
        // Both counts from the log line must be positive, and the rest of the line must not
        // mention skipping.
        assertTrue(Integer.parseInt(line.group(1)) > 0 && Integer.parseInt(line.group(2)) > 0, line.group());
        assertFalse(line.group(3).contains("skipped"), line.group());
    }

    @Test
    void aClientTickReadsAheadTheModelOfABlockEntityNearThePlayer() {
        BlockEntityType<BlockEntity> type = new BlockEntityType<>("lamp");
        int[] drawn = {0};
        BlockEntityRenderers.register(type, () -> (lamp, partialTick, pose, buffers, light, overlay) -> {
            drawn[0]++;
            VertexConsumer top = buffers.getBuffer(RenderType.solid());
            for (float[] corner : new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                top.addVertex(corner[0], 0.5F, corner[1]).setColor(-1).setUv(0, 0).setLight(light).setNormal(0, 1, 0);
            }
        });
        BlockPos pos = HOST.player.blockPosition().offset(2, 0, 0);
        HOST.level.setBlockAndUpdate(pos, StartedHost.withBlockEntity(type).defaultBlockState());
        // Ticks until the renderer first draws or PREWARM_TICKS run out.
        for (int i = 0; i < LiveModels.PREWARM_TICKS && drawn[0] == 0; i++) HOST.client.tick(1);
        BlockEntity shown = ClientWorld.level().getBlockEntity(pos);
        assertEquals(1, drawn[0], "RendererWarmup read the model ahead");
        // Reading ahead does not yet make the model known for the entity; that happens when
        // ModelSurfaces.of asks for it.
        assertNull(LiveModels.known(shown));

        ModelParts parts = ModelSurfaces.of(ClientWorld.level(), pos, shown.getBlockState());
        // The draw count stays at 1, so ModelSurfaces.of took the model read ahead rather than
        // drawing again.
        assertEquals(1, drawn[0], "the model read ahead is the one used, not read again");
        assertSame(parts, LiveModels.known(shown));
        assertFalse(parts.faces().isEmpty());
        HOST.level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    @Test
    void aLidTurningSteadilyKeepsBeingCapturedRatherThanCarriedOn() {
        BlockEntityType<BlockEntity> type = new BlockEntityType<>("turning_lid");
        int[] drawn = {0};
        BlockEntityRenderers.register(type, () -> (lid, partialTick, pose, buffers, light, overlay) -> {
            drawn[0]++;
            // Ten degrees a tick about the block's upright middle.
            double turn = Math.toRadians(10 * (lid.getLevel().getGameTime() + partialTick));
            VertexConsumer top = buffers.getBuffer(RenderType.solid());
            for (int k = 0; k < 4; k++) {
                // The four corners sit a quarter turn apart on a circle of radius 0.4 about the
                // block's middle.
                double a = turn + k * Math.PI / 2;
                top.addVertex((float) (0.5 + 0.4 * Math.cos(a)), 0.5F, (float) (0.5 + 0.4 * Math.sin(a)))
                        .setColor(-1).setUv(0, 0).setLight(light).setNormal(0, 1, 0);
            }
        });
        BlockPos pos = HOST.player.blockPosition().offset(-2, 0, 0);
        HOST.level.setBlockAndUpdate(pos, StartedHost.withBlockEntity(type).defaultBlockState());
        HOST.client.tick(1);
        BlockEntity shown = ClientWorld.level().getBlockEntity(pos);
        ModelParts.Mover lid = ModelSurfaces.of(ClientWorld.level(), pos, shown.getBlockState()).mover();
        int before = drawn[0];
        for (int i = 0; i < 40; i++) {
            HOST.client.tick(1);
            // Each tick tells the mover the game time, then LiveModels.frame(0) runs.
            lid.seen(ClientWorld.level().getGameTime());
            LiveModels.frame(0);
        }
        // At ten degrees a tick the lid turns 400 degrees over 40 ticks; at least ten fresh
        // captures are required over that span.
        assertTrue(drawn[0] - before >= 10, "a turn is not an even move: " + (drawn[0] - before) + " captures");
        HOST.level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    @Test
    void configMirrorsReloadsAndTheFrameRecordFollowTheClient() throws Exception {
        HOST.client.tick(1);
        int dry = BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.get();
        BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.set(dry + 1);
        try {
            HOST.client.tick(1);
            // The mirrored value is seconds times 20: with 5 seconds raised to 6, dryTicks becomes
            // 120.
            assertEquals(20 * (dry + 1), BlockWet.dryTicks, "BloodLookSync mirrors the client config on the tick");
        } finally {
            BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.set(dry);
        }

        HOST.player.setPos(1400, 64, 1398);
        // The zombie is hit six blocks above the floor, so its drops are still alive after one
        // tick.
        ClientWorld.hit(ClientWorld.zombie(1400, 70, 1400), 6F);
        HOST.client.tick(1);
        assertTrue(drops().anyMatch(Particle::isAlive));
        HOST.client.reload();
        assertFalse(drops().anyMatch(Particle::isAlive), "the reload listener let go of the tracked drops");

        Path game = FMLPaths.GAMEDIR.get();
        // An empty request file under the game directory's config folder; it is deleted in
        // finally.
        Files.writeString(game.resolve("config/bloodmarks-frame-profile.request"), "");
        try {
            BloodTimings.requestRecording(game);
            // A non-zero start value shows the recording was taken up.
            assertNotEquals(0, BloodTimings.start(), "asked for, the frame record times the work");
        } finally {
            Files.delete(game.resolve("config/bloodmarks-frame-profile.request"));
        }
    }
}
