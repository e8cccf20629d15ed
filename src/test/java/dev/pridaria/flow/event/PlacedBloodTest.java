/*
 * Checks that placing a bloody block item hands its blood on. Using the stack on the top face of a
 * stone block places a block above it. The server sends a PlacedBloodPayload with the position and
 * the stack's full stains, and the stack keeps a reduced copy and loses one item.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.network.PlacedBloodPayload;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

class PlacedBloodTest {
    @Test
    void aBloodyBlockItemPassesItsBloodToTheBlockItPlacesAndLosesSome() {
        Block stone = new Block(SoundType.STONE, MapColor.STONE);
        BlockPos ground = new BlockPos(2300, 63, 300);
        LEVEL.setBlockAndUpdate(ground, stone.defaultBlockState());
        // The builder stands a couple of blocks from the target, close enough for the use to place
        // the block.
        ServerPlayer builder = Stage.player("Builder", 2300.5, 64, 302.5);
        ItemStack stack = new ItemStack(new BlockItem(stone), 4);
        // The stack carries a single mark; its values are only compared for equality afterwards.
        BloodStains blood = new BloodStains(List.of(new BloodStains.Mark(7, 0xA50315, 200)));
        stack.set(ModComponents.BLOOD.get(), blood);

        // The hit result names the ground block and its UP face, so the block goes to
        // ground.above().
        stack.useOn(new UseOnContext(LEVEL, builder, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(ground.getCenter(), Direction.UP, ground, false)));
        BlockPos placed = ground.above();
        assertTrue(LEVEL.getBlockState(placed).is(stone));
        // The payload must hold the stack's stains as they were before the use, not the reduced
        // copy.
        assertTrue(HOST.sent.stream().anyMatch(sent -> sent.payload() instanceof PlacedBloodPayload payload
                && payload.pos().equals(placed) && payload.stains().equals(blood)));
        // The stack keeps exactly what StackBlood.clean(blood, 1) returns from the original
        // stains.
        assertEquals(StackBlood.clean(blood, 1), stack.get(ModComponents.BLOOD.get()));
        // Placing one block takes the count from 4 to 3.
        assertEquals(3, stack.getCount());
    }
}
