// Stand-in: a plain replacement for the Spore class of this name, written from the mod's callers.
package com.Harbinger.Spore.Client.ArmorParts;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One piece of a worn or held Spore item's model (of its item or a variant of it), drawn on the wearer while its slot holds something. */
public class BaseArmorRenderingBit {
    private final Item item;
    private final EquipmentSlot slot;
    private final ModelPart part;
    private final ResourceLocation texture;

    public BaseArmorRenderingBit(Item item, EquipmentSlot slot, ModelPart part, ResourceLocation texture) {
        this.item = item;
        this.slot = slot;
        this.part = part;
        this.texture = texture;
    }

    protected ItemStack stack(LivingEntity entity) {
        return entity.getItemBySlot(slot);
    }

    /** Whether the wearer has something in this bit's slot. */
    public boolean worn(LivingEntity entity) {
        return !stack(entity).isEmpty();
    }

    public boolean enchanted(LivingEntity entity) {
        return stack(entity).isEnchanted();
    }

    public void tickMovement(LivingEntity entity, PoseStack pose, HumanoidModel<?> model, int light, MultiBufferSource buffers) {
        part.render(pose, buffers.getBuffer(RenderType.entityCutout(texture)), light, OverlayTexture.NO_OVERLAY);
    }
}
