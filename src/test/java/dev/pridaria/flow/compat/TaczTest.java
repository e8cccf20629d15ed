/*
 * Checks that TACZ gun models carry the mod's blood in two cases: when a bedrock gun model is
 * drawn directly, and when the first-person render event draws the player's held gun. Both tests
 * share one bone model and one cutout render type over a gun texture. The second test registers
 * that model for the gun's item in FirstPersonRenderEvent.GUNS, then reads both the drawn red and
 * the batches in the client's buffer source.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.event.FirstPersonRenderEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** TACZ draws its guns from their gun packs' bedrock models, in first person in place of the game's hand. */
class TaczTest {
    private static final Host HOST = StartedHost.get();
    /** A gun's model: one bone, a block of 4 by 6 by 16 pixels. */
    private static final BedrockGunModel GUN = new BedrockGunModel(
            new ModelPart(List.of(new ModelPart.Cube(0, 0, -2, -3, -8, 4, 6, 16, 0, 0, 0, false, 64, 64)), Map.of()));
    private static final RenderType TYPE = RenderType.entityCutout(ResourceLocation.fromNamespaceAndPath("tacz", "textures/gun/uv/ak47.png"));

    private static ItemStack bloodyGun() {
        // Each call makes a fresh Item, so every gun is its own key in the GUNS map.
        ItemStack stack = new ItemStack(new Item(1, null));
        stack.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        return stack;
    }

    @Test
    void theGunModelDrawsItsBlood() throws InterruptedException {
        ItemStack gun = bloodyGun();
        assertTrue(DrawnBlood.red(() -> GUN.render(new PoseStack(), gun, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, TYPE,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY)) > 0);
    }

    @Test
    void theFirstPersonHandEventDrawsTheHeldGunsBloodThroughTheHeldModelBuffers() throws InterruptedException {
        ItemStack gun = bloodyGun();
        // The model is mapped to this gun's own item, so the entry cannot clash with one from
        // another test.
        FirstPersonRenderEvent.GUNS.put(gun.getItem(), GUN);
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, gun);
        try {
            assertTrue(DrawnBlood.redInHands() > 0);
            // Beyond the red, at least one drawn batch must use the gun's render type, which shows
            // the gun model itself went through the shared buffer source.
            assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().drawn.stream().anyMatch(batch -> batch.type().equals(TYPE)), "the gun's model");
        } finally {
            // Emptying the hand in finally keeps the bloody gun out of the shared player's hand
            // for later tests.
            HOST.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }
}
