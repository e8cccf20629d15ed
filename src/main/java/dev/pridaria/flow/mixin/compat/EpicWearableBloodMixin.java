/*
 * Pseudo mixin into Epic Fight's wearable item layer that routes the armour drawn there into
 * ModelBloodPass. Each renderLayer call runs inside an EpicWearableScope opened on entry. Every
 * renderArmor call within it asks EpicWearableScope for a pass that matches the item stack being
 * drawn, and that pass replaces the buffer source for that one draw. The scope is finished only
 * when the original layer returns normally, and it is closed in every case.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.epic.EpicWearableScope;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Epic Fight's worn armour, drawn through its own layer instead of HumanoidArmorLayer. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.layer.WearableItemLayer", remap = false)
public abstract class EpicWearableBloodMixin {

    /** One scope per layer draw: its passes finish after a normal draw and are released always. */
    @WrapMethod(method = "renderLayer(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V")
    private void bloodmarks$wearables(LivingEntityPatch<?> patch, LivingEntity entity, HumanoidArmorLayer<?, ?, ?> layer,
            PoseStack pose, MultiBufferSource buffers, int light, OpenMatrix4f[] poses, float bob, float yaw, float pitch,
            float partial, Operation<Void> original) {
        // The scope is entered before the original runs, because the renderArmor calls inside it
        // look up their passes through the static EpicWearableScope.pass, not through this local.
        EpicWearableScope scope = EpicWearableScope.enter();
        try {
            original.call(patch, entity, layer, pose, buffers, light, poses, bob, yaw, pitch, partial);
            // finish sits inside try after the call, so a throw from the layer skips it and only
            // close runs.
            scope.finish();
        } finally {
            // close in finally releases the scope on both paths, whether finish ran or not.
            scope.close();
        }
    }

    /** Each armour draw goes into the pass of the stack it draws, or into the given buffers when it has none. */
    @WrapOperation(
            method = "renderLayer(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V",
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/client/renderer/patched/layer/WearableItemLayer;renderArmor(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILyesman/epicfight/api/client/model/SkinnedMesh;Lyesman/epicfight/api/model/Armature;FFFLnet/minecraft/resources/ResourceLocation;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V"))
    private void bloodmarks$armor(WearableItemLayer target, PoseStack pose, MultiBufferSource buffers, int light, SkinnedMesh mesh,
            Armature armature, float red, float green, float blue, ResourceLocation texture, OpenMatrix4f[] poses,
            Operation<Void> original, @Local ItemStack stack) {
        // @Local supplies the ItemStack in scope at this renderArmor call. A null result means no
        // pass for this stack.
        ModelBloodPass pass = EpicWearableScope.pass(stack, buffers, light);
        // The pass is given where a MultiBufferSource is expected, so for this one armour draw it
        // acts as the buffer source. On null the original buffers are used. Mesh, armature, tint,
        // texture and poses go through unchanged.
        original.call(target, pose, pass != null ? pass : buffers, light, mesh, armature, red, green, blue, texture, poses);
    }
}
