// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight's layer for worn armour, drawn in place of the game's armour layer: each worn piece through the armour
 * mesh of its slot, skinned by the body's joint poses, with the piece's armour texture (the legs' second layer, the
 * others' first), and once more with the glint when it is enchanted. A slot with no mesh here is not drawn.
 */
public class WearableItemLayer {
    private static final EquipmentSlot[] WORN = {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD};
    private static final ResourceLocation GLINT = ResourceLocation.withDefaultNamespace("textures/misc/enchanted_glint_entity.png");

    private final Map<EquipmentSlot, SkinnedMesh> meshes;

    public WearableItemLayer(Map<EquipmentSlot, SkinnedMesh> meshes) {
        this.meshes = Map.copyOf(meshes);
    }

    public void renderLayer(LivingEntityPatch<?> entitypatch, LivingEntity entity, HumanoidArmorLayer<?, ?, ?> vanillaLayer,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot,
            float partialTicks) {
        for (EquipmentSlot slot : WORN) {
            ItemStack stack = entity.getItemBySlot(slot);
            SkinnedMesh mesh = meshes.get(slot);
            if (mesh == null || !(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) continue;
            renderArmor(poseStack, buffer, packedLight, mesh, entitypatch.getArmature(), 1.0F, 1.0F, 1.0F,
                    HumanoidArmorLayer.armorTexture(armor), poses);
            if (stack.hasFoil()) {
                renderArmor(poseStack, buffer, packedLight, mesh, entitypatch.getArmature(), 1.0F, 1.0F, 1.0F, GLINT, poses);
            }
        }
    }

    private void renderArmor(PoseStack poseStack, MultiBufferSource buffer, int packedLight, SkinnedMesh mesh, Armature armature,
            float r, float g, float b, ResourceLocation texture, OpenMatrix4f[] poses) {
        mesh.draw(poseStack, buffer, EpicFightRenderTypes.entityTriangles(texture), Mesh.DrawingFunction.NEW_ENTITY, packedLight,
                r, g, b, 1.0F, OverlayTexture.NO_OVERLAY, armature, poses);
    }
}
