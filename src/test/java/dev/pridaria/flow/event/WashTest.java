/*
 * Tests for what removes blood: deep and shallow water, rain, fading of undried blood, cauldron
 * and water-bottle washing, death and wet surfaces. Most tests start from bloodied, which stains a
 * zombie's body and one armour slot. They then change blocks, weather or config and advance ticks.
 * Config changes are reverted in finally blocks to the values the other tests expect.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.network.ActionPackets;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import org.junit.jupiter.api.Test;

class WashTest {
    private static BloodStains body(Entity entity) {
        return entity.getData(ModAttachments.BLOOD_STAINS.get());
    }

    /**
     * Matches a recorded sound by identity and by an x within one block, so sounds from other
     * tests' coordinates are not counted.
     */
    private static boolean played(SoundEvent sound, double x) {
        synchronized (LEVEL.sounds) {
            return LEVEL.sounds.stream().anyMatch(played -> played.sound() == sound && Math.abs(played.x() - x) < 1);
        }
    }

    /**
     * The zombie wears armour in the given slot, is hit by a player 1.2 blocks in front, then
     * takes 2 fall damage. The check makes sure the armour is bloody before any wash is tested.
     */
    private static Zombie bloodied(double x, double z, EquipmentSlot worn) {
        Zombie zombie = Stage.zombie(x, 64, z);
        zombie.setItemSlot(worn, new ItemStack(new ArmorItem(worn)));
        // Putting x in the striker's name gives each call its own player and UUID.
        Stage.hit(zombie, Stage.player("Striker" + x, x, 64, z - 1.2), 4F);
        HOST.ticks.hurt(zombie, HOST.ticks.source("fall", null, null, null), 2F);
        assertTrue(zombie.getItemBySlot(worn).has(ModComponents.BLOOD.get()));
        return zombie;
    }

    @Test
    void wadingIntoDeepWaterWashesTheBodyAndItsGear() {
        Zombie zombie = bloodied(500.5, 300.5, EquipmentSlot.HEAD);
        // Two water blocks cover the zombie from its feet to its head, so body and helmet are both
        // washed.
        Stage.fill(Blocks.WATER.defaultBlockState(), new BlockPos(500, 64, 300), new BlockPos(500, 65, 300));
        HOST.ticks.tick(100);
        assertTrue(body(zombie).isEmpty());
        assertFalse(zombie.getItemBySlot(EquipmentSlot.HEAD).has(ModComponents.BLOOD.get()));
    }

    @Test
    void waterWashesOnlyAsHighAsItReachesAndAsFastAsTheSettingSays() {
        Zombie zombie = bloodied(510.5, 300.5, EquipmentSlot.FEET);
        // One water block reaches only to the knees: marks whose place is above 0.45 stay, and the
        // boots are washed.
        LEVEL.setBlockAndUpdate(new BlockPos(510, 64, 300), Blocks.WATER.defaultBlockState());
        HOST.ticks.tick(100);
        List<BloodStains.Mark> left = body(zombie).marks();
        assertTrue(left.stream().allMatch(mark -> BloodStains.placeY(mark.place()) > 0.45), "knee-deep water leaves the head");
        assertFalse(left.isEmpty());
        assertFalse(zombie.getItemBySlot(EquipmentSlot.FEET).has(ModComponents.BLOOD.get()));

        Zombie slow = bloodied(512.5, 300.5, EquipmentSlot.FEET);
        // With the body wash time raised to 30 seconds, 100 ticks of full water are not enough to
        // clean the second zombie.
        BloodMarksConfig.BODY_WATER_WASH_SECONDS.set(30);
        try {
            Stage.fill(Blocks.WATER.defaultBlockState(), new BlockPos(512, 64, 300), new BlockPos(512, 65, 300));
            HOST.ticks.tick(100);
        } finally {
            BloodMarksConfig.BODY_WATER_WASH_SECONDS.set(3);
        }
        assertFalse(body(slow).isEmpty(), "30 seconds to wash");
    }

    @Test
    void rainRinsesBloodAndUndriedBloodFadesAway() {
        Zombie rinsed = bloodied(514.5, 310.5, EquipmentSlot.HEAD);
        int marks = body(rinsed).marks().size();
        // Full rain for 20 ticks removes some marks, not necessarily all of them.
        LEVEL.setRainLevel(1F);
        try {
            HOST.ticks.tick(20);
        } finally {
            LEVEL.setRainLevel(0F);
        }
        assertTrue(body(rinsed).marks().size() < marks);

        Zombie fading = bloodied(516.5, 310.5, EquipmentSlot.HEAD);
        // With drying off, marks fade after 5 seconds plus a 1-second fade. 300 ticks are 15
        // seconds at 20 ticks per second, enough for body and helmet to clear.
        BloodMarksConfig.BLOOD_DRIES.set(false);
        BloodMarksConfig.MODEL_BLOOD_DRYING_SECONDS.set(5);
        BloodMarksConfig.BLOOD_FADE_OUT_SECONDS.set(1);
        try {
            HOST.ticks.tick(300);
        } finally {
            BloodMarksConfig.BLOOD_DRIES.set(true);
            BloodMarksConfig.MODEL_BLOOD_DRYING_SECONDS.set(60);
            BloodMarksConfig.BLOOD_FADE_OUT_SECONDS.set(10);
        }
        assertTrue(body(fading).isEmpty());
        assertFalse(fading.getItemBySlot(EquipmentSlot.HEAD).has(ModComponents.BLOOD.get()));
    }

    @Test
    void sneakUsingAWaterCauldronWashesThePlayerAndTakesALevel() {
        BlockPos cauldron = new BlockPos(520, 64, 300);
        // The cauldron starts full at level 3.
        LEVEL.setBlockAndUpdate(cauldron, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        ServerPlayer player = Stage.player("Washer", 520.5, 64, 301.5);
        Stage.hit(player, Stage.zombie(520.5, 64, 302.7), 4F);
        assertFalse(body(player).isEmpty());
        player.setShiftKeyDown(true);
        // The player reuses the cauldron every fourth tick for 40 ticks, and each use must be
        // consumed.
        for (int tick = 0; tick < 40; tick++) {
            if (tick % 4 == 0) assertEquals(InteractionResult.CONSUME, HOST.ticks.useOn(player, InteractionHand.MAIN_HAND, cauldron));
            HOST.ticks.tick(1);
        }
        assertTrue(body(player).isEmpty());
        // One wash takes a single level, 3 to 2.
        assertEquals(2, LEVEL.getBlockState(cauldron).getValue(LayeredCauldronBlock.LEVEL));
        assertTrue(played(SoundEvents.GENERIC_SPLASH, 520.5) && played(SoundEvents.PLAYER_SPLASH, 520.5));
        // Two CauldronWashState packets go out for the player: first a start tick of 0 or more,
        // then -1 when the wash ends.
        List<Long> told = HOST.sent.stream().map(sent -> sent.payload())
                .filter(p -> p instanceof ActionPackets.CauldronWashState state && state.entity() == player.getId())
                .map(p -> ((ActionPackets.CauldronWashState) p).start()).toList();
        assertEquals(2, told.size());
        assertTrue(told.get(0) >= 0);
        assertEquals(-1L, told.get(1));
    }

    @Test
    void sneakUsingAWaterBottleStartsAPourThatLettingGoOfSneakStops() {
        ServerPlayer player = Stage.player("Pourer", 530, 64, 300);
        ItemStack water = new ItemStack(Items.POTION);
        water.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(Potions.WATER), 0));
        player.setItemSlot(EquipmentSlot.MAINHAND, water);
        // Without sneaking the use goes to the normal bottle behaviour and no pour starts.
        HOST.ticks.use(player, InteractionHand.MAIN_HAND);
        assertFalse(WaterPour.pouring(player), "without sneaking the bottle is the game's");

        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.CONSUME, HOST.ticks.use(player, InteractionHand.MAIN_HAND));
        // A sneaking use starts an item use of 32 ticks, and the pour counts ticks alongside it.
        assertEquals(32, player.getUseItemRemainingTicks());
        HOST.ticks.tick(10);
        assertTrue(WaterPour.pouring(player));
        assertEquals(10, WaterPour.ticks(player));
        assertTrue(played(SoundEvents.BOTTLE_EMPTY, 530));
        // Letting go of sneak ends the item use on the next tick.
        player.setShiftKeyDown(false);
        HOST.ticks.tick(1);
        assertFalse(player.isUsingItem());
    }

    @Test
    void deathClearsAPlayersBodyBloodButNotItsGear() {
        ServerPlayer player = Stage.player("Doomed", 540, 64, 300);
        ItemStack helmet = new ItemStack(new ArmorItem(EquipmentSlot.HEAD));
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        Zombie zombie = Stage.zombie(540, 64, 301.2);
        Stage.hit(player, zombie, 4F);
        assertTrue(helmet.has(ModComponents.BLOOD.get()));
        // The 30-point blow kills the player: body blood is cleared and the helmet keeps its
        // blood.
        Stage.hit(player, zombie, 30F);
        assertTrue(body(player).isEmpty());
        assertTrue(helmet.has(ModComponents.BLOOD.get()));
        // The respawned player also starts with a clean body.
        assertTrue(body(HOST.ticks.respawn(player, true)).isEmpty());

        // A killed zombie keeps its body blood.
        Stage.hit(zombie, player, 30F);
        assertFalse(body(zombie).isEmpty(), "a mob's corpse keeps its blood");
    }

    @Test
    void dropsStainABoatBehindTheVictimAndWaterWashesItOff() {
        // A plain entity registered as the oak boat type, 1.375 wide and 0.5625 tall, stands in
        // for the boat.
        EntityType<Entity> type = StartedHost.registered(BuiltInRegistries.ENTITY_TYPE, "minecraft:oak_boat",
                new EntityType<>(Entity::new, "entity.minecraft.oak_boat", 1.375F, 0.5625F, Set.of()));
        Entity boat = HOST.ticks.spawn(new Entity(type, LEVEL));
        // The boat sits 1.2 blocks behind the zombie on the side away from the striker, where the
        // blow's drops fly.
        boat.setPos(550, 64, 301.2);
        LivingEntity zombie = Stage.zombie(550, 64, 300);
        Stage.hit(zombie, Stage.player("Boatman", 550, 64, 298.8), 4F);
        assertFalse(body(boat).isEmpty());

        // Water in the boat's block washes its blood off within 100 ticks.
        LEVEL.setBlockAndUpdate(new BlockPos(550, 64, 301), Blocks.WATER.defaultBlockState());
        HOST.ticks.tick(100);
        assertTrue(body(boat).isEmpty());
    }
}
