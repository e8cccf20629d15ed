/*
 * Walks a second player through a two-block water pool on a stone floor. It checks that FootSteps
 * has laid more prints by the end than before, read from the laid count in its probe text.
 */
package dev.pridaria.flow.particle;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import dev.pridaria.flow.client.ClientWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class FootStepsTest {
    private static long laid() {
        // The probe is text; only the digits after laid= are used, and the test fails if that
        // field is absent.
        Matcher matcher = Pattern.compile("laid=(\\d+)").matcher(FootSteps.probe());
        assertTrue(matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void aPlayerWalkingThroughAPoolLeavesWetFootprintsBeyondIt() {
        ClientWorld.floor(ClientWorld.stone().defaultBlockState(), 800, 63, 800, 16);
        for (int x = 803; x < 805; x++) HOST.level.setBlockAndUpdate(new BlockPos(x, 64, 806), Blocks.WATER.defaultBlockState());
        HOST.player.setPos(806, 64, 796);
        ServerPlayer walker = HOST.join(new GameProfile(UUID.nameUUIDFromBytes("Wader".getBytes(StandardCharsets.UTF_8)), "Wader"));
        // Yaw -90 faces +x, the direction of the walk below.
        walker.setYRot(-90);
        walker.yBodyRot = -90;
        walker.setPos(801, 64, 806.5);
        HOST.client.tick(1);
        long before = laid();
        for (int i = 0; i < 60; i++) {
            // Steps of 0.2 blocks carry the walker from x 801, across the pool at x 803 to 804,
            // and on to 812.8 on stone. Each step ticks the server and the client, then renders a
            // frame.
            walker.setPos(801 + i * 0.2, 64, 806.5);
            HOST.ticks.tick(1);
            HOST.client.tick(1);
            HOST.client.frame(0F);
        }
        System.out.println(FootSteps.probe());
        assertTrue(laid() > before, "wet soles printed on the stone after the pool");
    }
}
