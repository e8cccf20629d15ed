/*
 * Tests for grime (mud and water picked up by bodies, boots and dropped items) and for the
 * bleeding that drops blood spatters while a mob is hurt. Each test builds its scene on the shared
 * host world through Stage, advances the server with HOST.ticks.tick, and counts spatter particles
 * inside a box before and after. Tests that switch a config value restore it in a finally block,
 * because the host and config are shared by every test that runs after.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class GrimeTest {
    /** The game's mud block, listed in the data pack's bloodmarks:grime/mud block tag. */
    static final Block MUD = StartedHost.registered(BuiltInRegistries.BLOCK, "minecraft:mud", new Block(SoundType.MUD, MapColor.DIRT));

    @Test
    void aWoundedZombieBleedsWhenLowOnHealthAndDripsOnlyWhileItWalks() {
        // A 17-point blow from a zombie 1.2 blocks away leaves this one low enough to bleed on its
        // own while standing still.
        Zombie low = Stage.zombie(400, 64, 300);
        Stage.hit(low, Stage.zombie(400, 64, 298.8), 17F);
        AABB around = low.getBoundingBox().inflate(2);
        // Spatters from the blow itself are counted first, so the later assertion only counts
        // drops made while the ticks run.
        int hit = Stage.spatters(around).size();
        HOST.ticks.tick(100);
        assertTrue(Stage.spatters(around).size() > hit, "low-health bleeding");

        // The onlooker stands about ten blocks from the walking zombie, so the mob's bleeding is
        // followed.
        Stage.player("Onlooker", 410, 64, 310);
        Zombie hurt = Stage.zombie(410, 64, 300);
        // A 10-point blow leaves the zombie hurt but above the low-health threshold, so it only
        // drips while moving.
        Stage.hit(hurt, Stage.zombie(410, 64, 298.8), 10F);
        AABB path = new AABB(408, 62, 298, 422, 68, 302);
        int wounded = Stage.spatters(path).size();
        HOST.ticks.tick(60);
        assertEquals(wounded, Stage.spatters(path).size(), "a wound above the threshold only drips while walking");
        // Moving 0.1 block per tick for 100 ticks carries the zombie from x 410 to about 420,
        // still inside the path box that spans x 408 to 422.
        for (int i = 0; i < 100; i++) {
            hurt.setPos(hurt.getX() + 0.1, 64, 300);
            HOST.ticks.tick(1);
        }
        assertTrue(Stage.spatters(path).size() > wounded, "mobs are followed only with a player near");
    }

    @Test
    void aWoundedZombieDripsWhileItWalksWithGrimeOff() {
        Zombie hurt = Stage.zombie(430, 64, 360);
        Stage.hit(hurt, Stage.zombie(430, 64, 358.8), 10F);
        AABB path = new AABB(428, 62, 358, 442, 68, 362);
        int wounded = Stage.spatters(path).size();
        // Grime is switched off only around the walk, and the finally block turns it back on even
        // if a tick throws.
        BloodMarksConfig.GRIME_ENABLED.set(false);
        try {
            for (int i = 0; i < 100; i++) {
                hurt.setPos(hurt.getX() + 0.1, 64, 360);
                HOST.ticks.tick(1);
            }
        } finally {
            BloodMarksConfig.GRIME_ENABLED.set(true);
        }
        assertTrue(Stage.spatters(path).size() > wounded, "bleeding runs whether or not grime is enabled");
    }

    @Test
    void walkingOnMudGrimesThePlayerAndBootsAndWaterWetsADroppedItem() {
        Stage.fill(MUD.defaultBlockState(), new BlockPos(400, 63, 320), new BlockPos(420, 63, 320));
        ServerPlayer walker = Stage.player("Walker", 400.5, 64, 320.5);
        ItemStack boots = new ItemStack(new ArmorItem(EquipmentSlot.FEET));
        walker.setItemSlot(EquipmentSlot.FEET, boots);
        // Mud is picked up by chance: the walker goes to and fro over it until the body and the boots show it.
        for (int i = 0; i < 600 && (walker.getData(ModAttachments.GRIME.get()).layers().isEmpty()
                || ModComponents.grime(boots).layers().isEmpty()); i++) {
            // The walker's x follows a triangle wave: at i = 0 it is 400.5, at i = 60 it is 400.5
            // + 0.3 × 60 = 418.5, and at i = 120 it is back at 400.5. This keeps it over the mud
            // strip from x 400 to 420 for the whole loop.
            walker.setPos(400.5 + 0.3 * (60 - Math.abs(i % 120 - 60)), 64, 320.5);
            HOST.ticks.tick(1);
        }
        Grime grime = walker.getData(ModAttachments.GRIME.get());
        assertEquals(Grime.MUD, grime.layers().get(0).kind());
        assertEquals(Grime.MUD, ModComponents.grime(boots).layers().get(0).kind());

        // The water block and the dropped bottle share the block at (400, 64, 330), so the item
        // sits in water for the ten ticks.
        LEVEL.setBlockAndUpdate(new BlockPos(400, 64, 330), Blocks.WATER.defaultBlockState());
        ItemEntity dropped = HOST.ticks.spawn(new ItemEntity(LEVEL, 400.5, 64, 330.5, new ItemStack(Items.GLASS_BOTTLE)));
        HOST.ticks.tick(10);
        assertTrue(ModComponents.grime(dropped.getItem()).wet() > 0);
    }

    @Test
    void aWaterDripReportedOnAZombiesHeadGrimesItAndItsChestArmour() {
        Zombie zombie = Stage.zombie(420.5, 64, 340.5);
        ItemStack chest = new ItemStack(new ArmorItem(EquipmentSlot.CHEST));
        zombie.setItemSlot(EquipmentSlot.CHEST, chest);
        // Stone at y 70 with water above it gives the spot over the zombie's head a water source
        // for the reported drip.
        LEVEL.setBlockAndUpdate(new BlockPos(420, 70, 340), new Block(SoundType.STONE, MapColor.STONE).defaultBlockState());
        LEVEL.setBlockAndUpdate(new BlockPos(420, 71, 340), Blocks.WATER.defaultBlockState());
        // The host player is moved about ten blocks from the zombie before the drip reports
        // arrive.
        HOST.player.setPos(420, 64, 330);
        // The drip lands at y 65.9, near the top of a zombie standing at y 64. The first report
        // passes true, which the assertion message ties to lava, and no grime attachment is
        // created.
        BloodNetwork.dripHit(zombie.getId(), 420.5, 65.9, 340.5, true, 0, 0);
        assertNull(zombie.getExistingDataOrNull(ModAttachments.GRIME.get()), "no lava drips there");
        // The same drip reported with false grimes both the zombie and the chestplate it wears.
        BloodNetwork.dripHit(zombie.getId(), 420.5, 65.9, 340.5, false, 0, 0);
        assertFalse(zombie.getData(ModAttachments.GRIME.get()).clean());
        assertFalse(ModComponents.grime(chest).clean());
    }
}
