// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    /**
     * The missing model here has no quads and a null particle icon, while the game's missing model
     * is a cube textured with the missing sprite.
     */
    private final BakedModel missingModel = new SimpleBakedModel(List.of(), Map.of(), null, ItemTransforms.NO_TRANSFORMS);

    public BakedModel getModel(ModelResourceLocation location) {
        // Unlike the game, which answers the missing model for any location it did not bake, this
        // bakes on the first request and caches the result, missing model included.
        return bakedRegistry.computeIfAbsent(location, this::bake);
    }

    /**
     * An item's model as the game bakes item/generated from the item's one texture, item/<name>: the sprite's front
     * and back face; the missing model when there is no such texture.
     */
    private BakedModel bake(ModelResourceLocation location) {
        if (!"inventory".equals(location.variant())) return missingModel;
        ResourceLocation id = location.id();
        TextureAtlasSprite sprite = getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
        if (sprite.contents().name().getPath().equals("missingno")) return missingModel;
        // Only the two flat faces are made here; the game's item/generated model also has thin
        // side quads along the edges of the sprite's opaque pixels.
        return new SimpleBakedModel(List.of(face(sprite, Direction.SOUTH, 8.5F / 16.0F), face(sprite, Direction.NORTH, 7.5F / 16.0F)),
                Map.of(), sprite, ItemTransforms.NO_TRANSFORMS);
    }

    /** A full square at depth z, facing south or north, with the whole sprite on it (BLOCK vertex layout). */
    private static BakedQuad face(TextureAtlasSprite sprite, Direction facing, float z) {
        float[][] corners = {{0, 1, sprite.getU0(), sprite.getV0()}, {0, 0, sprite.getU0(), sprite.getV1()},
                {1, 0, sprite.getU1(), sprite.getV1()}, {1, 1, sprite.getU1(), sprite.getV0()}};
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            float[] corner = corners[facing == Direction.SOUTH ? i : 3 - i];
            int at = i * 8;
            vertices[at] = Float.floatToRawIntBits(corner[0]);
            vertices[at + 1] = Float.floatToRawIntBits(corner[1]);
            vertices[at + 2] = Float.floatToRawIntBits(z);
            vertices[at + 3] = -1;
            vertices[at + 4] = Float.floatToRawIntBits(corner[2]);
            vertices[at + 5] = Float.floatToRawIntBits(corner[3]);
        }
        return new BakedQuad(vertices, -1, facing, sprite, true, false);
    }

    /**
     * A resource reload: the block atlas is stitched, then every block state's model is baked, here from the
     * block's shape (no block model files ship with the stand-in): each box gives its six faces, textured with
     * the sprite block/NAME. The map is the one ModelEvent.ModifyBakingResult changes in place.
     */
    public Map<ModelResourceLocation, BakedModel> bake() {
        Minecraft minecraft = Minecraft.getInstance();
        TextureAtlas blocks = getAtlas(TextureAtlas.LOCATION_BLOCKS);
        blocks.load(minecraft.getResourceManager());
        minecraft.getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, blocks);
        bakedRegistry.clear();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            TextureAtlasSprite sprite = blocks.getSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                if (state.getRenderShape() != RenderShape.MODEL) continue;
                List<BakedQuad> unculled = new ArrayList<>();
                Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
                for (AABB box : state.getShape(null, BlockPos.ZERO).toAabbs()) {
                    for (Direction side : Direction.values()) {
                        BakedQuad quad = face(box, side, sprite);
                        boolean edge = switch (side) {
                            case DOWN -> box.minY == 0; case UP -> box.maxY == 1; case NORTH -> box.minZ == 0;
                            case SOUTH -> box.maxZ == 1; case WEST -> box.minX == 0; case EAST -> box.maxX == 1;
                        };
                        if (edge) culled.computeIfAbsent(side, s -> new ArrayList<>()).add(quad);
                        else unculled.add(quad);
                    }
                }
                bakedRegistry.put(BlockModelShaper.stateToModelLocation(state), new SimpleBakedModel(unculled, culled, sprite, ItemTransforms.NO_TRANSFORMS));
            }
        }
        return bakedRegistry;
    }

    /** One face of a box in the block vertex format (position, colour, uv, light, normal), corners in the game's order. */
    private static BakedQuad face(AABB box, Direction side, TextureAtlasSprite sprite) {
        double[][] corners = switch (side) {
            case DOWN -> new double[][] {{box.minX, box.minY, box.maxZ}, {box.minX, box.minY, box.minZ}, {box.maxX, box.minY, box.minZ}, {box.maxX, box.minY, box.maxZ}};
            case UP -> new double[][] {{box.minX, box.maxY, box.minZ}, {box.minX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.minZ}};
            case NORTH -> new double[][] {{box.maxX, box.maxY, box.minZ}, {box.maxX, box.minY, box.minZ}, {box.minX, box.minY, box.minZ}, {box.minX, box.maxY, box.minZ}};
            case SOUTH -> new double[][] {{box.minX, box.maxY, box.maxZ}, {box.minX, box.minY, box.maxZ}, {box.maxX, box.minY, box.maxZ}, {box.maxX, box.maxY, box.maxZ}};
            case WEST -> new double[][] {{box.minX, box.maxY, box.minZ}, {box.minX, box.minY, box.minZ}, {box.minX, box.minY, box.maxZ}, {box.minX, box.maxY, box.maxZ}};
            case EAST -> new double[][] {{box.maxX, box.maxY, box.maxZ}, {box.maxX, box.minY, box.maxZ}, {box.maxX, box.minY, box.minZ}, {box.maxX, box.maxY, box.minZ}};
        };
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i];
            double s = side.getAxis() == Direction.Axis.X ? c[2] : c[0];
            double t = side.getAxis() == Direction.Axis.Y ? c[2] : 1 - c[1];
            vertices[i * 8] = Float.floatToRawIntBits((float) c[0]);
            vertices[i * 8 + 1] = Float.floatToRawIntBits((float) c[1]);
            vertices[i * 8 + 2] = Float.floatToRawIntBits((float) c[2]);
            vertices[i * 8 + 3] = -1;
            vertices[i * 8 + 4] = Float.floatToRawIntBits(sprite.getU0() + (float) s * (sprite.getU1() - sprite.getU0()));
            vertices[i * 8 + 5] = Float.floatToRawIntBits(sprite.getV0() + (float) t * (sprite.getV1() - sprite.getV0()));
            vertices[i * 8 + 7] = (side.getStepX() & 0xFF) * 127 | (side.getStepY() * 127 & 0xFF) << 8 | (side.getStepZ() * 127 & 0xFF) << 16;
        }
        return new BakedQuad(vertices, -1, side, sprite, true, true);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
