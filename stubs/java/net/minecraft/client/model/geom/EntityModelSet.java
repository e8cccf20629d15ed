// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    /** The player layers, wide and slim, as the game bakes them on a reload: the skin boxes the mod's picker names. */
    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, player(false));
        roots.put(ModelLayers.PLAYER_SLIM, player(true));
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        ModelPart root = roots.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root;
    }

    /** Each part one box of the 64x64 skin, in the model's own space, its pivot at the origin. */
    private static ModelPart player(boolean slim) {
        int arm = slim ? 3 : 4;
        float armY = slim ? 0.5F : 0.0F, rightArmX = slim ? -7F : -8F;
        Map<String, ModelPart> parts = new HashMap<>();
        parts.put("head", part(0, 0, -4F, -8F, -4F, 8, 8, 8, 0F));
        parts.put("hat", part(32, 0, -4F, -8F, -4F, 8, 8, 8, 0.5F));
        parts.put("body", part(16, 16, -4F, 0F, -2F, 8, 12, 4, 0F));
        parts.put("jacket", part(16, 32, -4F, 0F, -2F, 8, 12, 4, 0.25F));
        parts.put("right_arm", part(40, 16, rightArmX, armY, -2F, arm, 12, 4, 0F));
        parts.put("right_sleeve", part(40, 32, rightArmX, armY, -2F, arm, 12, 4, 0.25F));
        parts.put("left_arm", part(32, 48, 4F, armY, -2F, arm, 12, 4, 0F));
        parts.put("left_sleeve", part(48, 48, 4F, armY, -2F, arm, 12, 4, 0.25F));
        parts.put("right_leg", part(0, 16, -3.9F, 12F, -2F, 4, 12, 4, 0F));
        parts.put("right_pants", part(0, 32, -3.9F, 12F, -2F, 4, 12, 4, 0.25F));
        parts.put("left_leg", part(16, 48, -0.1F, 12F, -2F, 4, 12, 4, 0F));
        parts.put("left_pants", part(0, 48, -0.1F, 12F, -2F, 4, 12, 4, 0.25F));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, int width, int height, int depth, float grow) {
        return new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, width, height, depth, grow, grow, grow, false, 64, 64)), Map.of());
    }
}
