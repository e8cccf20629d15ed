// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missingModel = new SimpleBakedModel(List.of(), Map.of(), null, ItemTransforms.NO_TRANSFORMS);

    public BakedModel getModel(ModelResourceLocation location) {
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

    /** The baked models by location, as a resource reload bakes them, for ModelEvent.ModifyBakingResult to change in place. */
    public Map<ModelResourceLocation, BakedModel> bake() {
        return bakedRegistry;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
