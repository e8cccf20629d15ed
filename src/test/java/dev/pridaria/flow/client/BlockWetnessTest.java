package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class BlockWetnessTest {
    @Test
    void blocksOpenToTheRainWetAndRoofedOnesStayDry() {
        BlockState stone = ClientWorld.stone().defaultBlockState();
        ClientWorld.floor(stone, 1100, 63, 1100, 6);
        BlockPos open = new BlockPos(1101, 63, 1101), roofed = new BlockPos(1104, 63, 1104);
        HOST.level.setBlockAndUpdate(roofed.above(3), stone);
        HOST.player.setPos(1102, 64, 1102);
        HOST.client.tick(1);
        assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, open, Direction.UP), "dry weather");
        HOST.level.setRainLevel(1F);
        try {
            for (int i = 0; i < 600 && !BlockWetness.wet(); i++) HOST.client.tick(1);
            assertTrue(BlockWetness.factor(ClientWorld.level(), stone, open, Direction.UP) < 1F, "rained on");
            assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, roofed, Direction.UP), "under a roof");
            assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, open, Direction.DOWN), "bottoms never wet");
        } finally {
            HOST.level.setRainLevel(0F);
        }
    }
}
