// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HorseArmorLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.WolfArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;

/** The renderers the dispatcher builds at resource load, by entity type id, and the two player renderers. */
public final class EntityRenderers {
    private EntityRenderers() {
    }

    /**
     * Only zombie, horse and wolf get a renderer here, unlike the game, which builds one for every
     * registered entity type, so any other entity's lookup gives null.
     */
    static Map<ResourceLocation, EntityRenderer<?>> createEntityRenderers(EntityModelSet models) {
        Map<ResourceLocation, EntityRenderer<?>> renderers = new HashMap<>();
        Mob<Zombie, HumanoidModel<Zombie>> zombie = new Mob<>(new HumanoidModel<>(models.bakeLayer(ModelLayers.ZOMBIE)),
                "textures/entity/zombie/zombie.png");
        zombie.addLayer(new HumanoidArmorLayer<>(new HumanoidModel<>(models.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                new HumanoidModel<>(models.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR))));
        zombie.addLayer(new ItemInHandLayer<>(zombie, Minecraft.getInstance().gameRenderer.itemInHandRenderer));
        zombie.addLayer(new ElytraLayer<>(whole(models.bakeLayer(ModelLayers.ELYTRA))));
        renderers.put(ResourceLocation.withDefaultNamespace("zombie"), zombie);
        // Every horse uses the white coat here, unlike the game, which picks the texture by coat
        // variant and adds a markings layer.
        Mob<Horse, EntityModel<Horse>> horse = new Mob<>(whole(models.bakeLayer(ModelLayers.HORSE)),
                "textures/entity/horse/horse_white.png");
        horse.addLayer(new HorseArmorLayer(whole(models.bakeLayer(ModelLayers.HORSE_ARMOR))));
        renderers.put(ResourceLocation.withDefaultNamespace("horse"), horse);
        // Every wolf uses one texture here, unlike the game, which picks it by variant and by tame
        // or angry state and adds a collar layer.
        Mob<Wolf, EntityModel<Wolf>> wolf = new Mob<>(whole(models.bakeLayer(ModelLayers.WOLF)),
                "textures/entity/wolf/wolf.png");
        wolf.addLayer(new WolfArmorLayer(whole(models.bakeLayer(ModelLayers.WOLF_ARMOR))));
        renderers.put(ResourceLocation.withDefaultNamespace("wolf"), wolf);
        return renderers;
    }

    static Map<PlayerSkin.Model, PlayerRenderer> createPlayerRenderers(EntityModelSet models) {
        return Map.of(PlayerSkin.Model.WIDE, new PlayerRenderer(models, false),
                PlayerSkin.Model.SLIM, new PlayerRenderer(models, true));
    }

    /** A model that draws its whole part tree as baked, without animation. */
    public static <T extends Entity> EntityModel<T> whole(ModelPart root) {
        return new EntityModel<>() {
            @Override
            public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                    float netHeadYaw, float headPitch) {
            }

            @Override
            public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
                root.render(pose, consumer, light, overlay, color);
            }
        };
    }

    /** A mob drawn with one model and one texture, plus its layers. */
    private static final class Mob<T extends LivingEntity, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
        private final ResourceLocation texture;

        Mob(M model, String texture) {
            // Every mob gets a shadow radius of 0.5 here, unlike the game's horse renderer, which
            // uses 0.75.
            super(model, 0.5F);
            this.texture = ResourceLocation.withDefaultNamespace(texture);
        }

        @Override
        public ResourceLocation getTextureLocation(T entity) {
            return texture;
        }
    }
}
