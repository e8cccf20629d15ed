/*
 * Checks the mod's hooks inside two terrain meshers, Sodium's block and fluid renderers and
 * VulkanMod's block renderer. Rain must darken a stone top that is open to the sky but not one
 * lying under water, and blood added to water must tint the water colours both renderers produce.
 * The block helpers mesh the one-face TOP model and read the fourth float of the first vertex,
 * which the first test compares against 1. The tests share the Scene level; rain and tint changes
 * are followed by client ticks before meshing again.
 */
package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.particle.WaterTint;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.vulkanmod.render.vertex.TerrainBufferBuilder;
import org.junit.jupiter.api.Test;

/** Sodium's and VulkanMod's terrain meshing, with the mod's wetness and water tint hooked in. */
class TerrainRenderersTest {
    private static final BlockState STONE = new Block(SoundType.STONE, MapColor.STONE).defaultBlockState();

    /** A block model with one full top face. */
    private static final BakedModel TOP = new BakedModel() {
        // The ints are float bits for x, y, z per corner: (0,1,0), (0,1,1), (1,1,1), (1,1,0), all
        // at y = 1, so the quad covers the block's whole top face.
        private final BakedQuad top = new BakedQuad(new int[] {0, f(1), 0, 0, f(1), 1, f(1), f(1), 1, f(1), f(1), 0}, -1, Direction.UP, null, true, true);

        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // Only the UP side yields the quad, so each mesher emits one face and vertex 0 is that
            // face's first corner.
            return side == Direction.UP ? List.of(top) : List.of();
        }

        public boolean isCustomRenderer() {
            return false;
        }

        public TextureAtlasSprite getParticleIcon() {
            return null;
        }

        public ItemTransforms getTransforms() {
            return null;
        }
    };

    private static int f(float value) {
        // The quad stores positions as raw float bits, so f(1) gives 0x3F800000 and f(0) would be
        // plain 0.
        return Float.floatToIntBits(value);
    }

    private static float sodium(BlockPos pos) {
        BlockRenderer renderer = new BlockRenderer();
        renderer.renderModel(TOP, STONE, pos, BlockPos.ZERO);
        // Index 3 of the first vertex reads 1 on a dry block and below 1 in the rain.
        return renderer.vertices.get(0)[3];
    }

    private static float vulkan(BlockPos pos) {
        TerrainBufferBuilder buffer = new TerrainBufferBuilder();
        new net.vulkanmod.render.chunk.build.BlockRenderer().renderBlock(STONE, pos, TOP, buffer);
        return buffer.vertices.get(0)[3];
    }

    @Test
    void aBlockOutInTheRainIsMeshedDarkerAndOneUnderAPoolIsNot() {
        BlockPos open = new BlockPos(700, 64, 300);
        BlockPos covered = new BlockPos(704, 64, 300);
        Scene.LEVEL.setBlockAndUpdate(open, STONE);
        Scene.LEVEL.setBlockAndUpdate(covered, STONE);
        // Water three blocks up shields the second stone, so it must stay at 1 even in the rain,
        // though air lies between.
        Scene.LEVEL.setBlockAndUpdate(covered.above(3), Blocks.WATER.defaultBlockState());
        // This runs before the first mesh, so the dry reading of exactly 1 holds whatever earlier
        // tests left wet.
        Scene.dryBlocks();
        assertEquals(1F, sodium(open), "dry before the rain");
        Scene.LEVEL.setRainLevel(1F);
        try {
            // One client tick lets the client take up the new rain level before meshing again.
            HOST.client.tick(1);
            assertTrue(sodium(open) < 1F);
            assertTrue(vulkan(open) < 1F);
            assertEquals(1F, sodium(covered));
            assertEquals(1F, vulkan(covered));
        } finally {
            // Rain is reset in finally so other tests mesh under a dry sky.
            Scene.LEVEL.setRainLevel(0F);
        }
    }

    @Test
    void bloodInTheWaterTintsTheWaterTheyMesh() {
        BlockPos water = new BlockPos(720, 64, 300);
        Scene.LEVEL.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        HOST.client.tick(1);
        ClientLevel level = Scene.client();
        DefaultFluidRenderer sodium = new DefaultFluidRenderer();
        sodium.render(level, water);
        // This is the packed colour of the first vertex before any blood is added.
        int clear = sodium.colors.get(0);

        // Adds blood of colour 0x8A0303 at this water block with the amount 4F; ten paired server
        // and client ticks then let it reach the mesh colours.
        WaterTint.add(level, water, 4F, 0x8A0303);
        for (int tick = 0; tick < 10; tick++) {
            HOST.ticks.tick(1);
            HOST.client.tick(1);
        }
        sodium.render(level, water);
        int tinted = sodium.colors.get(4);
        // Shifting by 16 and masking with 255 isolates the red channel, bits 16 to 23 of the
        // packed colour.
        assertTrue((tinted >> 16 & 255) > (clear >> 16 & 255), "redder");
        TerrainBufferBuilder buffer = new TerrainBufferBuilder();
        new net.vulkanmod.render.chunk.build.BlockRenderer().renderLiquid(level, water, buffer);
        // VulkanMod's first vertex holds the same red as a float from 0 to 1 at index 3, so it
        // must equal Sodium's red over 255 within 1e-6; for example, a red of 138 gives 138/255,
        // about 0.541.
        assertEquals((tinted >> 16 & 255) / 255F, buffer.vertices.get(0)[3], 1e-6);
    }

    @Test
    void bloodInTheWaterStandsStillWhileTheGameIsPaused() {
        BlockPos water = new BlockPos(740, 64, 300);
        Scene.LEVEL.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        HOST.client.tick(1);
        ClientLevel level = Scene.client();
        WaterTint.add(level, water, 24F, 0x8A0303);
        // The loop ticks at least once and stops when game time is a multiple of 10, so the tint
        // is read at a fixed point of that ten-tick cycle.
        do {
            HOST.ticks.tick(1);
            HOST.client.tick(1);
        } while (level.getGameTime() % 10 != 0);
        // 0x3F76E4 is the game's default water colour, put through the tint lookup for this one
        // block.
        int stepped = WaterTint.tint(0x3F76E4, water.getX(), water.getY(), water.getZ());
        // Paused, the client still ticks but the game time stands still.
        for (int tick = 0; tick < 40; tick++) HOST.post(new ClientTickEvent.Post());
        // Forty client tick events with no server ticks must leave the tint unchanged.
        assertEquals(stepped, WaterTint.tint(0x3F76E4, water.getX(), water.getY(), water.getZ()));
    }
}
