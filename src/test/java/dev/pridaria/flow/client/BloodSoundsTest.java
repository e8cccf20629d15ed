/*
 * Checks that the blood sounds of a hit are not started at the moment of the hit but on a later
 * frame, and that drops from the hit later start a drip or spatter sound. started(from) lists the
 * locations of sounds begun after a count taken before the hit, so each check ignores earlier
 * sounds.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import org.junit.jupiter.api.Test;

class BloodSoundsTest {
    private static List<String> started(int from) {
        List<SoundInstance> playing = Minecraft.getInstance().getSoundManager().playing();
        // Takes the part of the playing list past the recorded size, which assumes the list only
        // grows during the test.
        return playing.subList(from, playing.size()).stream().map(sound -> sound.getLocation().toString()).toList();
    }

    private static boolean spray(String sound) {
        // Either a spray or a gush counts as the hit's spray.
        return sound.equals("bloodmarks:blood.spray") || sound.equals("bloodmarks:blood.gush");
    }

    @Test
    void aHitsSprayWaitsForAFrameAndItsDropsSoundWhereTheyLand() {
        ClientWorld.floor(ClientWorld.stone().defaultBlockState(), 1200, 63, 1200, 8);
        HOST.player.setPos(1204, 64, 1201);
        HOST.client.tick(1);
        int from = Minecraft.getInstance().getSoundManager().playing().size();
        ClientWorld.hit(ClientWorld.zombie(1204, 64, 1204), 6F);
        assertTrue(started(from).stream().noneMatch(sound -> sound.startsWith("bloodmarks:blood.")), "the spray waits for a later frame");
        // Later frames play the queued sounds in turn, those queued before the hit first.
        long until = System.nanoTime() + 1_000_000_000L;
        // Draws frames for up to one second of wall time, stopping as soon as a spray sound has
        // started.
        do HOST.client.frame(0F);
        while (started(from).stream().noneMatch(BloodSoundsTest::spray) && System.nanoTime() < until);
        assertTrue(started(from).stream().anyMatch(BloodSoundsTest::spray));
        // Thirty ticks, each followed by a frame, give the thrown drops time to fall and land.
        for (int i = 0; i < 30; i++) {
            HOST.client.tick(1);
            HOST.client.frame(0F);
        }
        assertTrue(started(from).stream().anyMatch(sound -> sound.equals("bloodmarks:blood.drip") || sound.equals("bloodmarks:blood.spatter")),
                "landing drops: " + started(from));
    }
}
