/*
 * Checks that an encased fan blowing east through water washes a bloodied zombie and a soaked
 * dropped sword standing in its stream. It also checks that the fan leaves both alone while
 * BloodMarksConfig.FAN_WASHING is false. The test runs 100 ticks with the setting off and then 100
 * with it on. Blood must survive the first run and be gone after the second.
 */
package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static dev.pridaria.flow.compat.Scene.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.kinetics.fan.EncasedFanBlock;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Create's washing fans wash the bodies and dropped items in their spray. */
class CreateFanTest {
    @Test
    void aFanBlowingOverWaterWashesABodyAndADroppedSwordUnlessFanWashingIsOff() {
        LEVEL.setBlockAndUpdate(new BlockPos(3400, 64, 400), new EncasedFanBlock(Direction.EAST).defaultBlockState());
        LEVEL.setBlockAndUpdate(new BlockPos(3401, 64, 400), Blocks.WATER.defaultBlockState());
        Zombie zombie = Scene.zombie(3403.5, 64, 400.5);
        Scene.hit(zombie, Scene.zombie(3403.5, 64, 401.7));
        ItemStack sword = new ItemStack(StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:iron_sword", new Item(1, null)));
        sword.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        ItemEntity dropped = HOST.ticks.spawn(new ItemEntity(LEVEL, 3404.5, 64, 400.5, sword));
        assertFalse(zombie.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());

        BloodMarksConfig.FAN_WASHING.set(false);
        // The finally restores the shared config value even if ticking throws, so a failure here
        // cannot leave fan washing off for later tests.
        try {
            HOST.ticks.tick(100);
        } finally {
            BloodMarksConfig.FAN_WASHING.set(true);
        }
        assertFalse(zombie.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty(), "fanWashing off: the body keeps its blood");
        assertTrue(dropped.getItem().has(ModComponents.BLOOD.get()));

        // With washing back on, the zombie at x 3403.5 and the item at 3404.5, two and three
        // blocks past the water at 3401, must both come out clean.
        HOST.ticks.tick(100);
        assertTrue(zombie.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
        assertFalse(dropped.getItem().has(ModComponents.BLOOD.get()));
    }
}
