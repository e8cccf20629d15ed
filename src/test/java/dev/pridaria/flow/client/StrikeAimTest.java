/*
 * Checks that a left click aimed at a zombie's lower body sends a StrikePackets.Aim. The following
 * player attack must then place the wound at that height. The hit result is set only around the
 * posted mouse event and cleared afterwards, so no later code sees that target.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.network.StrikePackets;
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StrikeAimTest {
    @Test
    void aClickOnAZombiesShinSendsTheAimAndTheBlowWoundsThere() {
        Zombie zombie = ClientWorld.zombie(1300, 64, 1300);
        HOST.player.setPos(1300, 64, 1298.8);
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item(1, null)));
        HOST.client.tick(1);
        Minecraft.getInstance().hitResult = new EntityHitResult(HOST.client.copyOf(zombie), new Vec3(1300, 64.4, 1299.7));
        HOST.post(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS));
        Minecraft.getInstance().hitResult = null;
        assertTrue(HOST.sent.getLast().payload() instanceof StrikePackets.Aim && HOST.sent.getLast().delivered());

        HOST.ticks.hurt(zombie, HOST.ticks.source("player_attack", HOST.player, HOST.player, null), 4F);
        BloodStains body = zombie.getData(ModAttachments.BLOOD_STAINS.get());
        // The click is at y 64.4 on a zombie standing at 64, so 0.4 blocks up; over the 1.95-block
        // body that is about 0.205, the expected placeY within 0.05.
        assertEquals(0.4 / 1.95, BloodStains.placeY(body.marks().get(0).place()), 0.05, "low on the body, where the click was");
    }
}
