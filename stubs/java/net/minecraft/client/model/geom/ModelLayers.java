// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");
    public static final ModelLayerLocation ZOMBIE = register("zombie", "main");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = register("zombie", "inner_armor");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = register("zombie", "outer_armor");
    public static final ModelLayerLocation HORSE = register("horse", "main");
    public static final ModelLayerLocation HORSE_ARMOR = register("horse", "armor");
    public static final ModelLayerLocation WOLF = register("wolf", "main");
    public static final ModelLayerLocation WOLF_ARMOR = register("wolf", "armor");
    public static final ModelLayerLocation ELYTRA = register("elytra", "main");

    /**
     * Unlike the game's ModelLayers, this keeps no set of all locations and does not reject a
     * duplicate registration.
     */
    private static ModelLayerLocation register(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), layer);
    }
}
