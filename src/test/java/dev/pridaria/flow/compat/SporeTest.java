/*
 * Checks that blood stains reach the screen through Spore's own render paths: its custom armour
 * layer for worn and held bits, its enchantment bit, and its first-person hand model. Every stack
 * gets the mod's blood component through bloody. A server zombie wears the stacks, and its client
 * copy is what the layers draw. DrawnBlood.red measures how much red one run of a draw paints. The
 * worn-layer runnable is reused after each helmet swap on the server zombie, and the assertions
 * expect the drawn copy to follow those swaps.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.Harbinger.Spore.Client.ArmorParts.BaseArmorRenderingBit;
import com.Harbinger.Spore.Client.ArmorParts.ComplexHandModelItem;
import com.Harbinger.Spore.Client.Layers.CustomArmorLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Spore draws its worn and held items' own models with its armour layer, and some items as a first-person hand. */
class SporeTest {
    private static final Host HOST = StartedHost.get();
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("spore", "textures/armor/living_helmet.png");

    /** A model piece of Spore's, a block of 4 by 4 by 12 pixels. */
    private static ModelPart piece() {
        // Builds a new part with no children on each call, so bits and claws never share an
        // instance; the cube starts at (-2, -2, -6) and spans 4 by 4 by 12, which centres it on
        // the part's origin.
        return new ModelPart(List.of(new ModelPart.Cube(0, 0, -2, -2, -6, 4, 4, 12, 0, 0, 0, false, 64, 64)), Map.of());
    }

    /** A hand model item, as Spore's claws are. */
    private static final class Claw extends Item implements ComplexHandModelItem {
        Claw() {
            super(1, null);
        }

        @Override
        public ModelPart handModel() {
            return piece();
        }
    }

    /**
     * Any item can be marked this way; the soaked blood component is what the render hooks are
     * expected to draw as blood.
     */
    private static ItemStack bloody(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        return stack;
    }

    @Test
    @SuppressWarnings("unchecked")
    void itsArmourLayerHeldLayerEnchantBitsAndHandDrawBlood() throws InterruptedException {
        // Two distinct head items let the helmet's rendering bit be checked against a helmet it
        // was not made for.
        Item helmet = new ArmorItem(EquipmentSlot.HEAD), variant = new ArmorItem(EquipmentSlot.HEAD);
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        zombie.setPos(3600, 64, 300);
        zombie.setItemSlot(EquipmentSlot.HEAD, bloody(helmet));
        zombie.setItemSlot(EquipmentSlot.MAINHAND, bloody(new Item(1, null)));
        // The layers draw the client's copy of the zombie, since rendering works from what the
        // client sees.
        Zombie seen = HOST.client.copyOf(zombie);
        // This unchecked cast is why the method suppresses warnings; both layers need the zombie
        // renderer's humanoid model as their parent model.
        var model = ((LivingEntityRenderer<Zombie, HumanoidModel<Zombie>>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(seen)).getModel();
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        var armour = new CustomArmorLayer<>(model, List.of(new BaseArmorRenderingBit(helmet, EquipmentSlot.HEAD, piece(), TEXTURE)));
        // This bit names no item, and it is checked against the plain bloody item in the main
        // hand.
        var held = new CustomArmorLayer<>(model, List.of(new BaseArmorRenderingBit(null, EquipmentSlot.MAINHAND, piece(), TEXTURE)));
        // The draw is wrapped once so the same layer can be measured again after each helmet swap.
        Runnable wornLayer = () -> armour.render(new PoseStack(), buffers, LightTexture.FULL_BRIGHT, seen, 0, 0, 1, 0, 0, 0);

        assertTrue(DrawnBlood.red(wornLayer) > 0, "the worn helmet's blood");
        assertTrue(DrawnBlood.red(() -> held.render(new PoseStack(), buffers, LightTexture.FULL_BRIGHT, seen, 0, 0, 1, 0, 0, 0)) > 0, "the held item's blood");
        zombie.setItemSlot(EquipmentSlot.HEAD, bloody(variant));
        // A bit made for one helmet draws no blood on a different helmet, so the red count must be
        // exactly 0.
        assertEquals(0, DrawnBlood.red(wornLayer), "the helmet's bit on another helmet draws plainly");
        ItemStack enchanted = bloody(variant);
        // Enchanting the same variant helmet brings in the enchantment bit, and that bit must
        // carry the blood.
        enchanted.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(ResourceLocation.withDefaultNamespace("protection"), 1)));
        zombie.setItemSlot(EquipmentSlot.HEAD, enchanted);
        assertTrue(DrawnBlood.red(wornLayer) > 0, "its enchantment bit's blood");

        // The claw goes to the local player, because the first-person hand draws the player's held
        // item.
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, bloody(new Claw()));
        try {
            assertTrue(DrawnBlood.redInHands() > 0, "the claw hand's blood");
        } finally {
            // Clearing the hand in finally keeps the claw out of the shared host's player for
            // later tests, even when the assertion fails.
            HOST.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }
}
