/*
 * Tests that rain darkens the tops of blocks and block entities that are open to the sky, and
 * leaves roofed ones at full brightness. Each test checks either the wetness factor or the red of
 * the vertices a frame draws. Each test builds at its own coordinates, with a stone block three
 * above the roofed position, and moves the player nearby. It turns the rain on and ticks until
 * BlockWetness.wet() reports true or 600 ticks pass, then reads the results. The rain level is
 * reset in finally blocks, and dry() clears wetness so the next test starts dry. A renderer
 * registered once for the urn type records the buffer source each urn was handed.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BlockWet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BlockWetnessTest {
    /** The buffers each urn's renderer was last handed. */
    private static final Map<BlockPos, MultiBufferSource> HANDED = new HashMap<>();

    /** An urn: a block entity whose renderer draws a white top. */
    private static final BlockEntityType<BlockEntity> URN = new BlockEntityType<>("urn");

    static {
        // Registered in the static initializer, so every test in the class shares this renderer;
        // colour -1 sets every channel to 255, so an undarkened top reads red 255.
        BlockEntityRenderers.register(URN, () -> (urn, partialTick, pose, buffers, light, overlay) -> {
            HANDED.put(urn.getBlockPos(), buffers);
            VertexConsumer top = buffers.getBuffer(RenderType.solid());
            for (float[] corner : new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                // The block-local corner at height 1 goes through the pose matrix, so the vertex
                // lands where topRed looks once it adds the camera position back.
                Vector3f at = pose.last().pose().transformPosition(corner[0], 1, corner[1], new Vector3f());
                top.addVertex(at.x, at.y, at.z).setColor(-1).setUv(0, 0).setLight(light).setNormal(0, 1, 0);
            }
        });
    }

    /** Wetness drops at once while the config turns it off. */
    private static void dry() {
        BloodMarksConfig.RAIN_WETS_BLOCKS.set(false);
        // One client tick with the option off drops the wetness; the option is switched back on so
        // later rain can wet blocks again.
        HOST.client.tick(1);
        BloodMarksConfig.RAIN_WETS_BLOCKS.set(true);
    }

    /** The red of the last frame's solid vertices on the top of this block: the brightest there (its sides are shaded darker). */
    private static int topRed(BlockPos pos) {
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Starts at -1 because any drawn red is at least 0, so a value still below zero means no
        // vertex matched.
        int red = -1;
        for (ClientWorld.BloodVertex drawn : ClientWorld.drawn(Minecraft.getInstance().renderBuffers().bufferSource().drawn,
                type -> type == RenderType.solid())) {
            // Drawn positions are relative to the camera, so the eye is added back: a vertex at
            // (-0.5, -1, -0.5) seen from (1802, 65, 1802) is at (1801.5, 64, 1801.5), on top of
            // block (1801, 63, 1801).
            Vec3 vertex = drawn.at().add(eye);
            // Keeps vertices within 1e-3 of the plane y + 1 and inside the block's x and z span
            // widened by 1e-3, so corners lying exactly on the edges still count.
            if (Math.abs(vertex.y - pos.getY() - 1) < 1e-3 && vertex.x > pos.getX() - 1e-3 && vertex.x < pos.getX() + 1.001
                    && vertex.z > pos.getZ() - 1e-3 && vertex.z < pos.getZ() + 1.001) {
                // The upper vertices of the side faces also pass the test above, so taking the
                // maximum picks the brighter top.
                red = Math.max(red, drawn.red());
            }
        }
        // Fails loudly when nothing matched, rather than letting a missing block read as a dark
        // one.
        if (red < 0) throw new AssertionError("nothing drawn on top of " + pos);
        return red;
    }

    @Test
    void blocksOpenToTheRainWetAndRoofedOnesStayDry() {
        BlockState stone = ClientWorld.stone().defaultBlockState();
        ClientWorld.floor(stone, 1100, 63, 1100, 6);
        BlockPos open = new BlockPos(1101, 63, 1101), roofed = new BlockPos(1104, 63, 1104);
        // Only the roofed position gets a block above it; the open one has nothing overhead.
        HOST.level.setBlockAndUpdate(roofed.above(3), stone);
        HOST.player.setPos(1102, 64, 1102);
        HOST.client.tick(1);
        assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, open, Direction.UP), "dry weather");
        HOST.level.setRainLevel(1F);
        try {
            // Polls for the wet flag instead of waiting a fixed time, stopping on the first tick
            // it turns true.
            for (int i = 0; i < 600 && !BlockWetness.wet(); i++) HOST.client.tick(1);
            assertTrue(BlockWetness.factor(ClientWorld.level(), stone, open, Direction.UP) < 1F, "rained on");
            assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, roofed, Direction.UP), "under a roof");
            assertEquals(1F, BlockWetness.factor(ClientWorld.level(), stone, open, Direction.DOWN), "bottoms never wet");
        } finally {
            // Kept in finally so a failed assertion still stops the rain before other tests run.
            HOST.level.setRainLevel(0F);
        }
    }

    @Test
    void inTheRainTheTopOfABlockOpenToTheSkyIsDrawnInTheFramesTerrainDarkerThanOneUnderARoof() {
        // Called first because an earlier test may have left blocks wet.
        dry();
        BlockState stone = ClientWorld.stone().defaultBlockState();
        BlockPos open = new BlockPos(1801, 63, 1801), roofed = new BlockPos(1804, 63, 1804);
        HOST.level.setBlockAndUpdate(open, stone);
        HOST.level.setBlockAndUpdate(roofed, stone);
        HOST.level.setBlockAndUpdate(roofed.above(3), stone);
        HOST.player.setPos(1802, 64, 1802);
        HOST.client.tick(1);
        // Draws one frame so topRed can read what was drawn for both blocks.
        HOST.client.frame(0F);
        assertEquals(255, topRed(open), "dry weather");
        assertEquals(255, topRed(roofed), "dry weather, under a roof");
        HOST.level.setRainLevel(1F);
        try {
            // The tick the step turns marks the sections of the nearest columns for meshing.
            for (int i = 0; i < 600 && !BlockWetness.wet(); i++) HOST.client.tick(1);
            HOST.client.frame(0F);
            assertEquals(255, topRed(roofed), "under a roof");
            // The expected red is the factor for the current wet step scaled by 255 and truncated:
            // a factor of 0.7 gives (int) 178.5 = 178.
            assertEquals((int) (BlockWet.factor(BlockWetness.wetStep(), true) * 255F), topRed(open), "rained on");
        } finally {
            HOST.level.setRainLevel(0F);
            // Dries after the rain stops, so the wet state does not carry into the next test.
            dry();
        }
    }

    @Test
    void aBlockEntityOpenToTheRainIsDrawnDarkerOnItsWetTopThanOneUnderARoof() {
        BlockState stone = ClientWorld.stone().defaultBlockState();
        ClientWorld.floor(stone, 1120, 63, 1100, 6);
        BlockPos open = new BlockPos(1121, 64, 1101), roofed = new BlockPos(1124, 64, 1104);
        // Urns are set at y 64, one above the floor, and are drawn by the urn renderer registered
        // above.
        HOST.level.setBlockAndUpdate(open, StartedHost.withBlockEntity(URN).defaultBlockState());
        HOST.level.setBlockAndUpdate(roofed, StartedHost.withBlockEntity(URN).defaultBlockState());
        HOST.level.setBlockAndUpdate(roofed.above(3), stone);
        HOST.player.setPos(1122, 64, 1102);
        HOST.level.setRainLevel(1F);
        try {
            for (int i = 0; i < 600 && !BlockWetness.wet(); i++) HOST.client.tick(1);
            HOST.client.frame(0F);
            assertEquals(255, topRed(roofed), "under a roof");
            // Only requires the open urn to be darker than full red, not an exact value.
            assertTrue(topRed(open) < 255, "rained on: " + topRed(open));
        } finally {
            HOST.level.setRainLevel(0F);
            dry();
        }
    }

    @Test
    void inDryWeatherABlockEntityIsDrawnIntoTheFramesOwnBuffers() {
        dry();
        BlockPos pos = new BlockPos(1126, 64, 1106);
        HOST.level.setBlockAndUpdate(pos, StartedHost.withBlockEntity(URN).defaultBlockState());
        HOST.player.setPos(1122, 64, 1102);
        HOST.client.tick(1);
        HOST.client.frame(0F);
        // In dry weather the renderer must get the frame's own buffer source object, which is
        // checked by identity.
        assertSame(Minecraft.getInstance().renderBuffers().bufferSource(), HANDED.get(pos));
    }
}
