// Stand-in: a plain replacement for the Sodium class of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.frapi.mesh.MutableQuadViewImpl;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Sodium's meshing of a block model while a chunk section is built: each quad gets a brightness per vertex (full
 * light here: no light engine, no ambient occlusion) and is written with it. What is written stays in vertices.
 */
public class BlockRenderer {
    /** The vertices written, each x, y, z (relative to the section's origin) and its brightness. */
    public final List<float[]> vertices = new ArrayList<>();
    private final RandomSource random = RandomSource.create(42L);
    private final MutableQuadViewImpl quad = new MutableQuadViewImpl();
    private BlockPos offset = BlockPos.ZERO;

    public void renderModel(BakedModel model, BlockState state, BlockPos pos, BlockPos origin) {
        offset = new BlockPos(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
        Material material = new Material(RenderType.solid());
        for (int side = 0; side <= 6; side++) {
            random.setSeed(42L);
            for (BakedQuad baked : model.getQuads(state, side == 6 ? null : Direction.values()[side], random, ModelData.EMPTY, null)) {
                quad.fromVanilla(baked);
                float[] brightnesses = new float[4];
                Arrays.fill(brightnesses, 1.0F);
                bufferQuad(quad, brightnesses, material);
            }
        }
    }

    private void bufferQuad(MutableQuadViewImpl quad, float[] brightnesses, Material material) {
        for (int i = 0; i < 4; i++) {
            vertices.add(new float[] {offset.getX() + quad.getX(i), offset.getY() + quad.getY(i), offset.getZ() + quad.getZ(i), brightnesses[i]});
        }
    }
}
