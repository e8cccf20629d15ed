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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** TACZ draws its guns from their gun packs' bedrock models, in first person in place of the game's hand. */
class TaczTest {
    private static final Host HOST = StartedHost.get();
    /** A gun's model: one bone, a block of 4 by 6 by 16 pixels. */
    private static final BedrockGunModel GUN = new BedrockGunModel(
            new ModelPart(List.of(new ModelPart.Cube(0, 0, -2, -3, -8, 4, 6, 16, 0, 0, 0, false, 64, 64)), Map.of()));

    private static ItemStack bloodyGun() {
        ItemStack stack = new ItemStack(new Item(1, null));
        stack.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        return stack;
    }

    @Test
    void theGunModelDrawsItsBlood() throws InterruptedException {
        ItemStack gun = bloodyGun();
        RenderType type = RenderType.entityCutout(ResourceLocation.fromNamespaceAndPath("tacz", "textures/gun/uv/ak47.png"));
        assertTrue(DrawnBlood.red(() -> GUN.render(new PoseStack(), gun, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, type,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY)) > 0);
    }

    @Test
    void theFirstPersonHandEventDrawsTheHeldGunsBloodThroughTheHeldModelBuffers() throws InterruptedException {
        ItemStack gun = bloodyGun();
        FirstPersonRenderEvent.GUNS.put(gun.getItem(), GUN);
        RenderHandEvent hand = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(),
                Minecraft.getInstance().renderBuffers().bufferSource(), LightTexture.FULL_BRIGHT, gun);
        assertTrue(DrawnBlood.red(() -> FirstPersonRenderEvent.onRenderHand(hand)) > 0);
        assertTrue(hand.isCanceled());
    }
}
