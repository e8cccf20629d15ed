package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collection;
import java.util.stream.Stream;
import java.util.List;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BlockWet;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.SettingsPackets;
import dev.pridaria.flow.network.SkinPackets;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;
import dev.pridaria.flow.particle.BloodDropParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class ClientStateTest {
    private static Stream<Particle> drops() {
        return ((ParticleEngineAccessor) Minecraft.getInstance().particleEngine).bloodmarks$particles().values().stream()
                .flatMap(Collection::stream).filter(BloodDropParticle.class::isInstance);
    }

    @Test
    void leavingForgetsTheWorldAndJoiningAgainBringsItBack() {
        BitSet kept = new BitSet();
        kept.set(3);
        SkinMasks.own(SkinStainMask.of(8, 8, kept));
        GameProfile profile = HOST.player.getGameProfile();
        HOST.client.leave();
        assertNull(Minecraft.getInstance().level);
        assertEquals(List.of(), WorldBloodSettings.textureRules(), "the world's settings are forgotten");

        int sent = HOST.sent.size();
        HOST.join(profile);
        List<Object> after = HOST.sent.subList(sent, HOST.sent.size()).stream().filter(standin.Host.Sent::delivered).map(standin.Host.Sent::payload).map(Object.class::cast).toList();
        assertTrue(after.stream().anyMatch(SkinPackets.Upload.class::isInstance), "the saved mask is sent again");
        assertTrue(after.stream().anyMatch(SettingsPackets.Sync.class::isInstance), "and the world's settings come back");
        assertNotNull(WorldBloodSettings.textureRules());
    }

    @Test
    void configMirrorsReloadsAndTheFrameRecordFollowTheClient() throws Exception {
        HOST.client.tick(1);
        int dry = BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.get();
        BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.set(dry + 1);
        try {
            HOST.client.tick(1);
            assertEquals(20 * (dry + 1), BlockWet.dryTicks, "BloodLookSync mirrors the client config on the tick");
        } finally {
            BloodMarksConfig.WET_BLOCKS_DRY_SECONDS.set(dry);
        }

        HOST.player.setPos(1400, 64, 1398);
        ClientWorld.hit(ClientWorld.zombie(1400, 70, 1400), 6F);
        HOST.client.tick(1);
        assertTrue(drops().anyMatch(Particle::isAlive));
        HOST.client.reload();
        assertFalse(drops().anyMatch(Particle::isAlive), "the reload listener let go of the tracked drops");

        Path game = FMLPaths.GAMEDIR.get();
        Files.writeString(game.resolve("config/bloodmarks-frame-profile.request"), "");
        try {
            BloodTimings.requestRecording(game);
            assertNotEquals(0, BloodTimings.start(), "asked for, the frame record times the work");
        } finally {
            Files.delete(game.resolve("config/bloodmarks-frame-profile.request"));
        }
    }
}
