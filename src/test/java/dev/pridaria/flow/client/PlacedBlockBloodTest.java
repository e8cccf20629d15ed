/*
 * Places a stone block from a stack that carries a blood stain and checks two things: the
 * placement sends a PlacedBloodPayload that is delivered, and the client's blood pass then draws
 * more vertices than before. placedPass draws one frame and counts the blood-pass vertices among
 * the buffer source's drawn batches.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.network.PlacedBloodPayload;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class PlacedBlockBloodTest {
    @Test
    void aPlacedBloodyBlockShowsItsBloodOnTheClient() {
        Block stone = ClientWorld.stone();
        BlockPos ground = new BlockPos(900, 63, 900);
        HOST.level.setBlockAndUpdate(ground, stone.defaultBlockState());
        HOST.player.setPos(900.5, 64, 903.5);
        ItemStack stack = new ItemStack(new BlockItem(stone), 4);
        stack.set(ModComponents.BLOOD.get(), new BloodStains(List.of(new BloodStains.Mark(7, 0xA50315, 200))));
        // A tick and then a frame before placing give the baseline count, with only the ground
        // block present.
        HOST.client.tick(1);
        int before = placedPass();

        // Using the stack on the ground block's top face places a block above it.
        stack.useOn(new UseOnContext(HOST.level, HOST.player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(ground.getCenter(), Direction.UP, ground, false)));
        // The last packet sent must be the placed-blood one, and it must have been delivered.
        assertTrue(HOST.sent.getLast().payload() instanceof PlacedBloodPayload && HOST.sent.getLast().delivered());
        assertTrue(placedPass() > before, "the placed pass drew the block's blood");
    }

    /** The blood-pass vertices of a frame (which also draws the terrain of the sections it meshes). */
    private static int placedPass() {
        // A fresh frame is drawn so the batches read next belong to this frame.
        HOST.client.frame(0F);
        return ClientWorld.overlay(Minecraft.getInstance().renderBuffers().bufferSource().drawn).size();
    }
}
