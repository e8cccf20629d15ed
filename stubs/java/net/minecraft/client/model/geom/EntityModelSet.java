// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The baked model layers, as the game's layer definitions give them at resource load: humanoids and players in the
 * skin layout (64x64; armour 64x32), and plain box models for the horse, the wolf, their armour and the elytra.
 * Each bakeLayer call bakes fresh parts.
 */
public class EntityModelSet {
    private static final float HALF_PI = (float) Math.PI / 2.0F;
    private final Map<ModelLayerLocation, Supplier<ModelPart>> layers = new HashMap<>();

    public EntityModelSet() {
        // Only these twelve layers exist, so bakeLayer throws IllegalArgumentException for any
        // other, whereas the game's set holds a baked definition for every registered layer.
        layers.put(ModelLayers.PLAYER, () -> player(false));
        layers.put(ModelLayers.PLAYER_SLIM, () -> player(true));
        layers.put(ModelLayers.PLAYER_INNER_ARMOR, () -> humanoid(0.5F, 32));
        layers.put(ModelLayers.PLAYER_OUTER_ARMOR, () -> humanoid(1.0F, 32));
        layers.put(ModelLayers.ZOMBIE, () -> humanoid(0.0F, 64));
        layers.put(ModelLayers.ZOMBIE_INNER_ARMOR, () -> humanoid(0.5F, 32));
        layers.put(ModelLayers.ZOMBIE_OUTER_ARMOR, () -> humanoid(1.0F, 32));
        layers.put(ModelLayers.HORSE, () -> horse(0.0F));
        layers.put(ModelLayers.HORSE_ARMOR, () -> horse(0.1F));
        layers.put(ModelLayers.WOLF, () -> wolf(0.0F));
        layers.put(ModelLayers.WOLF_ARMOR, () -> wolf(0.2F));
        layers.put(ModelLayers.ELYTRA, EntityModelSet::elytra);
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Supplier<ModelPart> root = layers.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root.get();
    }

    private static ModelPart humanoid(float grow, int texHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, 0, 0, box(0, 0, -4, -8, -4, 8, 8, 8, grow, false, texHeight)));
        parts.put("hat", part(0, 0, 0, 0, box(32, 0, -4, -8, -4, 8, 8, 8, grow + 0.5F, false, texHeight)));
        parts.put("body", part(0, 0, 0, 0, box(16, 16, -4, 0, -2, 8, 12, 4, grow, false, texHeight)));
        parts.put("right_arm", part(-5, 2, 0, 0, box(40, 16, -3, -2, -2, 4, 12, 4, grow, false, texHeight)));
        parts.put("left_arm", part(5, 2, 0, 0, box(40, 16, -1, -2, -2, 4, 12, 4, grow, true, texHeight)));
        parts.put("right_leg", part(-1.9F, 12, 0, 0, box(0, 16, -2, 0, -2, 4, 12, 4, grow, false, texHeight)));
        parts.put("left_leg", part(1.9F, 12, 0, 0, box(0, 16, -2, 0, -2, 4, 12, 4, grow, true, texHeight)));
        return new ModelPart(List.of(), parts);
    }

    /**
     * Unlike the game's player mesh, this adds no ear or cloak part, so getChild for either throws
     * NoSuchElementException here.
     */
    private static ModelPart player(boolean slim) {
        ModelPart root = humanoid(0.0F, 64);
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", root.getChild("head"));
        parts.put("hat", root.getChild("hat"));
        parts.put("body", root.getChild("body"));
        float arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        parts.put("right_arm", part(-5, armY, 0, 0, box(40, 16, -arm + 1, -2, -2, arm, 12, 4, 0.0F, false, 64)));
        parts.put("left_arm", part(5, armY, 0, 0, box(32, 48, -1, -2, -2, arm, 12, 4, 0.0F, false, 64)));
        parts.put("right_leg", root.getChild("right_leg"));
        parts.put("left_leg", part(1.9F, 12, 0, 0, box(16, 48, -2, 0, -2, 4, 12, 4, 0.0F, false, 64)));
        parts.put("left_sleeve", part(5, armY, 0, 0, box(48, 48, -1, -2, -2, arm, 12, 4, 0.25F, false, 64)));
        parts.put("right_sleeve", part(-5, armY, 0, 0, box(40, 32, -arm + 1, -2, -2, arm, 12, 4, 0.25F, false, 64)));
        parts.put("left_pants", part(1.9F, 12, 0, 0, box(0, 48, -2, 0, -2, 4, 12, 4, 0.25F, false, 64)));
        parts.put("right_pants", part(-1.9F, 12, 0, 0, box(0, 32, -2, 0, -2, 4, 12, 4, 0.25F, false, 64)));
        parts.put("jacket", part(0, 0, 0, 0, box(16, 32, -4, 0, -2, 8, 12, 4, 0.25F, false, 64)));
        return new ModelPart(List.of(), parts);
    }

    /**
     * A cut-down horse: head_parts holds only a neck box and the head, without the game's mane,
     * mouth, ear or saddle parts.
     */
    private static ModelPart horse(float grow) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("body", part(0, 11, 5, 0, box(0, 32, -5, -8, -17, 10, 10, 22, grow, false, 64)));
        Map<String, ModelPart> head = new LinkedHashMap<>();
        head.put("head", part(0, 0, 0, 0, box(0, 13, -3, -11, -7, 6, 5, 7, grow, false, 64)));
        parts.put("head_parts", new ModelPart(List.of(box(0, 35, -2, -11, -2, 4, 12, 7, grow, false, 64)), head));
        parts.get("head_parts").setInitialPose(PartPose.offsetAndRotation(0, 4, -12, (float) Math.PI / 6.0F, 0, 0));
        parts.put("right_hind_leg", part(-4, 14, 7, 0, box(48, 21, -1, -1.01F, -1, 4, 11, 4, grow, true, 64)));
        parts.put("left_hind_leg", part(4, 14, 7, 0, box(48, 21, -3, -1.01F, -1, 4, 11, 4, grow, false, 64)));
        parts.put("right_front_leg", part(-4, 14, -10, 0, box(48, 21, -1, -1.01F, -1.9F, 4, 11, 4, grow, true, 64)));
        parts.put("left_front_leg", part(4, 14, -10, 0, box(48, 21, -3, -1.01F, -1.9F, 4, 11, 4, grow, false, 64)));
        parts.put("tail", part(0, -5, 2, (float) Math.PI / 6.0F, box(42, 36, -1.5F, 0, 0, 3, 14, 4, grow, false, 64)));
        return new ModelPart(List.of(), parts);
    }

    /**
     * Each wolf part is one box with no children, whereas the game's wolf nests its head and tail
     * boxes under real_head and real_tail.
     */
    private static ModelPart wolf(float grow) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(-1, 13.5F, -7, 0, box(0, 0, -2, -3, -2, 6, 6, 4, grow, false, 32)));
        parts.put("body", part(0, 14, 2, HALF_PI, box(18, 14, -3, -2, -3, 6, 9, 6, grow, false, 32)));
        parts.put("upper_body", part(-1, 14, -3, HALF_PI, box(21, 0, -3, -3, -3, 8, 6, 7, grow, false, 32)));
        parts.put("right_hind_leg", part(-2.5F, 16, 7, 0, box(0, 18, 0, 0, -1, 2, 8, 2, grow, false, 32)));
        parts.put("left_hind_leg", part(0.5F, 16, 7, 0, box(0, 18, 0, 0, -1, 2, 8, 2, grow, false, 32)));
        parts.put("right_front_leg", part(-2.5F, 16, -4, 0, box(0, 18, 0, 0, -1, 2, 8, 2, grow, false, 32)));
        parts.put("left_front_leg", part(0.5F, 16, -4, 0, box(0, 18, 0, 0, -1, 2, 8, 2, grow, false, 32)));
        parts.put("tail", part(-1, 12, 8, 0.6F, box(9, 18, 0, 0, -1, 2, 8, 2, grow, false, 32)));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart elytra() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        // The wings get only an x rotation here, while the game's elytra layer also tilts them
        // about 0.26 radians on z, one each way.
        parts.put("left_wing", part(5, 0, 0, 0.26F, box(22, 0, -10, 0, 0, 10, 20, 2, 1.0F, false, 32)));
        parts.put("right_wing", part(-5, 0, 0, 0.26F, box(22, 0, 0, 0, 0, 10, 20, 2, 1.0F, true, 32)));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, float xRot, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.setInitialPose(PartPose.offsetAndRotation(x, y, z, xRot, 0, 0));
        return part;
    }

    private static ModelPart.Cube box(int u, int v, float x, float y, float z, float width, float height, float depth,
            float grow, boolean mirror, int texHeight) {
        return new ModelPart.Cube(u, v, x, y, z, width, height, depth, grow, grow, grow, mirror, 64, texHeight);
    }
}
