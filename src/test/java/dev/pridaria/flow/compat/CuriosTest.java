/*
 * Checks the mod's handling of Curios slots in three cases. A hit bloodies a worn curio and water
 * at the wearer's position washes it. A bloodied curio drawn by a renderer registered for its item
 * shows blood over the wearer. Swapping in a copy that differs only in its stains fires no
 * CurioChangeEvent and no unequip or equip, while a real change fires all three. slot looks up a
 * named slot's stack handler and fails through orElseThrow when the player has no curios
 * inventory.
 */
package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

class CuriosTest {
    private static IDynamicStackHandler slot(Player player, String identifier) {
        return CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get(identifier).getStacks();
    }

    @Test
    void aHitBloodiesTheWornCurioAndWaterWashesItOff() {
        ServerPlayer wearer = Scene.player("Curio wearer", 600.5, 64, 300.5);
        ItemStack hat = new ItemStack(new Item(1, null));
        slot(wearer, "head").setStackInSlot(0, hat);
        Zombie striker = Scene.zombie(600.5, 64, 299.3);
        // The striker stands 1.2 blocks north of the wearer and hits for 15.
        HOST.ticks.hurt(wearer, HOST.ticks.source("mob_attack", striker, striker, null), 15F);
        assertTrue(hat.has(ModComponents.BLOOD.get()));

        // The two water blocks fill the wearer's column at feet and head height, y 64 and 65.
        Scene.fill(Blocks.WATER.defaultBlockState(), new BlockPos(600, 64, 300), new BlockPos(600, 65, 300));
        HOST.ticks.tick(100);
        assertFalse(hat.has(ModComponents.BLOOD.get()));
    }

    @Test
    void aBloodyCurioIsDrawnWithItsBloodOnTheBody() throws InterruptedException {
        Item cloak = new Item(1, null);
        HumanoidModel<LivingEntity> model = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        RenderType cloth = RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/models/armor/iron_layer_1.png"));
        // The renderer ignores its arguments and draws the outer-armour player model with the iron
        // layer texture in an entity cutout type, giving the cloak geometry over the body.
        CuriosRendererRegistry.register(cloak, () -> (stack, slot, pose, parent, buffers, light, swing, swingAmount, partial, age, yaw, pitch) ->
                model.renderToBuffer(pose, buffers.getBuffer(cloth), light, OverlayTexture.NO_OVERLAY, -1));
        Zombie victim = Scene.zombie(640.5, 64, 340.5);
        HOST.ticks.hurt(victim, HOST.ticks.source("mob_attack", victim, victim, null), 6F);
        ItemStack bloody = new ItemStack(cloak);
        // The cloak takes the zombie's stains from the hit as its blood component. The zombie is
        // then discarded before any frame is drawn.
        bloody.set(ModComponents.BLOOD.get(), victim.getData(ModAttachments.BLOOD_STAINS.get()));
        victim.discard();

        // The slot is filled on the client copy of the wearer, and that copy is what the frames
        // draw.
        Player wearer = HOST.client.copyOf(Scene.player("Cloak wearer", 640.5, 64, 303.5));
        slot(wearer, "back").setStackInSlot(0, bloody);
        assertFalse(Scene.framesUntilBloodOver(wearer, 640.5, 300.5).isEmpty());
    }

    @Test
    void aCurioThatOnlyChangedItsStainsIsNotReequipped() {
        ServerPlayer wearer = Scene.player("Ring wearer", 610.5, 64, 300.5);
        Item ring = new Item(1, null);
        // seen records callbacks in order: "equip" and "unequip" from the ICurio, and "change"
        // from bus events for this wearer only.
        List<String> seen = new ArrayList<>();
        CuriosApi.registerCurio(ring, new ICurio() {
            public void onEquip(SlotContext slot, ItemStack prevStack) {
                seen.add("equip");
            }

            public void onUnequip(SlotContext slot, ItemStack newStack) {
                seen.add("unequip");
            }
        });
        NeoForge.EVENT_BUS.addListener(CurioChangeEvent.class, event -> {
            if (event.getEntity() == wearer) seen.add("change");
        });
        ItemStack worn = new ItemStack(ring);
        slot(wearer, "ring").setStackInSlot(0, worn);
        HOST.ticks.tick(1);
        // After one tick the change event has been recorded before onEquip.
        assertEquals(List.of("change", "equip"), seen);

        // Copying and then adding one mark gives a stack that matches worn in item and count and
        // differs only in its BLOOD component.
        ItemStack bloodied = worn.copy();
        bloodied.set(ModComponents.BLOOD.get(), BloodStains.EMPTY.add(List.of(new BloodStains.Mark(1L, 0x8A0303))));
        slot(wearer, "ring").setStackInSlot(0, bloodied);
        HOST.ticks.tick(1);
        assertEquals(List.of("change", "equip"), seen, "stains only: no event, no unequip or equip");

        // A count of 2 is a real change, so the event fires and the old stack is unequipped before
        // the new one is equipped.
        slot(wearer, "ring").setStackInSlot(0, new ItemStack(ring, 2));
        HOST.ticks.tick(1);
        assertEquals(List.of("change", "equip", "change", "unequip", "equip"), seen);
    }
}
