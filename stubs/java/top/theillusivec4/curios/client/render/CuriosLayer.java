// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Draws what is shown in each curio slot (the cosmetic stack over the one under it) with the renderer registered for
 * its item. The draw of one stack carries the name of Curios's compiled lambda, which the mod's mixin targets.
 */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> renderLayerParent;

    public CuriosLayer(RenderLayerParent<T, M> renderer) {
        this.renderLayerParent = renderer;
    }

    @Override
    public void render(PoseStack matrixStack, MultiBufferSource renderTypeBuffer, int light, T livingEntity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        Optional<ICuriosItemHandler> inventory = CuriosApi.getCuriosInventory(livingEntity);
        if (inventory.isEmpty()) return;
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.get().getCurios().entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            IDynamicStackHandler cosmetics = entry.getValue().getCosmeticStacks();
            for (int index = 0; index < stacks.getSlots(); index++) {
                // A plain stack is drawn whenever its slot's cosmetic stack is empty, with no
                // further check in this stub, unlike Curios, which also reads the slot handler's
                // render states and skips a plain stack whose rendering the player has switched
                // off.
                boolean cosmetic = index < cosmetics.getSlots() && !cosmetics.getStackInSlot(index).isEmpty();
                ItemStack stack = cosmetic ? cosmetics.getStackInSlot(index) : stacks.getStackInSlot(index);
                if (stack.isEmpty()) continue;
                ICurioRenderer renderer = CuriosRendererRegistry.getRenderer(stack.getItem()).orElse(null);
                if (renderer == null) continue;
                lambda$render$0(renderer, stack, new SlotContext(entry.getKey(), index, cosmetic), matrixStack, renderTypeBuffer, light,
                        limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
            }
        }
    }

    private void lambda$render$0(ICurioRenderer renderer, ItemStack stack, SlotContext slotContext, PoseStack matrixStack,
            MultiBufferSource renderTypeBuffer, int light, float limbSwing, float limbSwingAmount, float partialTicks,
            float ageInTicks, float netHeadYaw, float headPitch) {
        renderer.render(stack, slotContext, matrixStack, renderLayerParent, renderTypeBuffer, light, limbSwing, limbSwingAmount,
                partialTicks, ageInTicks, netHeadYaw, headPitch);
    }
}
