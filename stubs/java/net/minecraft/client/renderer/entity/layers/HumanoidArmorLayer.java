// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Draws the worn armour pieces with the inner (legs) and outer (the rest) armour models. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(A innerModel, A outerModel) {
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.CHEST, light, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.LEGS, light, innerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.FEET, light, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.HEAD, light, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light,
            A model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (!(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) return;
        // The pose comes from the armour model's own setupAnim here; the game instead copies the
        // pose from the body's model.
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        setPartVisibility(model, slot);
        // Only one untinted texture layer is drawn; the game also tints leather armour, draws its
        // overlay layer, and adds armour trims and the enchantment glint.
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutout(armorTexture(armor))), light, OverlayTexture.NO_OVERLAY, -1);
    }

    /** The piece's texture, its material's layer named as the material is: iron_chestplate wears iron_layer_1, leggings layer 2. */
    public static ResourceLocation armorTexture(ArmorItem armor) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(armor);
        String material = id.getPath().substring(0, Math.max(0, id.getPath().lastIndexOf('_')));
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "textures/models/armor/" + material + "_layer_" + (armor.getEquipmentSlot() == EquipmentSlot.LEGS ? 2 : 1) + ".png");
    }

    /** Shows only the parts the slot's piece covers. */
    protected void setPartVisibility(A model, EquipmentSlot slot) {
        model.head.visible = model.hat.visible = slot == EquipmentSlot.HEAD;
        model.body.visible = slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS;
        model.rightArm.visible = model.leftArm.visible = slot == EquipmentSlot.CHEST;
        model.rightLeg.visible = model.leftLeg.visible = slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }
}
