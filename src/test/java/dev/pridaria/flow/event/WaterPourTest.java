/*
 * Checks pouring a water bucket over oneself. A sneaking player who looks straight down and was
 * bloodied by a zombie hit starts using the bucket. Once the use ends, the stains are gone and an
 * empty bucket is in hand. A second player, with a solid block placed right below, gets PASS and
 * never starts using the bucket.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.Test;

class WaterPourTest {
    /**
     * Pitch 90 looks straight down, so a block directly below decides what the use targets. z
     * 300.5 centres the player on block column 300.
     */
    private static ServerPlayer sneakingWithABucket(String name, double x) {
        ServerPlayer player = Stage.player(name, x, 64, 300.5);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        player.setShiftKeyDown(true);
        player.setXRot(90F);
        return player;
    }

    @Test
    void aFinishedPourWashesThePourerAndHandsBackTheBucketButNotWhileABlockIsAimedAt() {
        ServerPlayer pourer = sneakingWithABucket("BucketPourer", 2100.5);
        Stage.hit(pourer, Stage.zombie(2100.5, 64, 301.7), 4F);
        assertFalse(pourer.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
        assertEquals(InteractionResult.CONSUME, HOST.ticks.use(pourer, InteractionHand.MAIN_HAND));
        HOST.ticks.tick(32);
        assertFalse(pourer.isUsingItem());
        assertTrue(pourer.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
        assertTrue(pourer.getMainHandItem().is(Items.BUCKET));

        ServerPlayer aimer = sneakingWithABucket("BucketAimer", 2110.5);
        // Block (2110, 63, 300) is the one under the aimer's feet at x 2110.5, y 64, z 300.5, and
        // it is nowhere near the pourer at x 2100.5.
        LEVEL.setBlockAndUpdate(new BlockPos(2110, 63, 300), new Block(SoundType.STONE, MapColor.STONE).defaultBlockState());
        assertEquals(InteractionResult.PASS, HOST.ticks.use(aimer, InteractionHand.MAIN_HAND));
        assertFalse(aimer.isUsingItem());
    }
}
