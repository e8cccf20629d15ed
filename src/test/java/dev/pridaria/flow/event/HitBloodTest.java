/*
 * Tests for blood from hits: where a blow's blood lands (the victim's body, its worn armour, the
 * striker's weapon or body, items and the ground behind), which damage leaves none, and where the
 * wound sits on the body. Each test spawns entities through Stage and deals damage with
 * HOST.ticks.hurt, directly or through Stage.hit. It then reads the BLOOD_STAINS attachment, the
 * BLOOD item component, the sounds the level recorded and the spatter particles.
 */
package dev.pridaria.flow.event;

import static dev.pridaria.flow.event.Stage.HOST;
import static dev.pridaria.flow.event.Stage.LEVEL;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.registry.ModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class HitBloodTest {
    /**
     * Reads the body's blood through getData, so the tests always get stains back, empty when the
     * entity never bled.
     */
    private static BloodStains body(LivingEntity entity) {
        return entity.getData(ModAttachments.BLOOD_STAINS.get());
    }

    @Test
    void aSwordBlowBleedsOnTheZombieItsHelmetAndWhatLiesBehindIt() {
        Zombie zombie = Stage.zombie(300, 64, 300);
        ItemStack helmet = new ItemStack(new ArmorItem(EquipmentSlot.HEAD));
        zombie.setItemSlot(EquipmentSlot.HEAD, helmet);
        // The swordsman stands 1.2 blocks in front of the zombie on the z axis, so "behind" means
        // larger z.
        ServerPlayer striker = Stage.player("Swordsman", 300, 64, 298.8);
        striker.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item(1, null)));
        List<ItemEntity> behind = new ArrayList<>();
        // The fifteen bottles form a 5 × 3 grid: x runs 299 to 301 in half steps (i % 5 × 0.5),
        // and z runs 300.5, 301 and 301.5 (i / 5 × 0.5). The grid lies just behind the zombie at z
        // 300.
        for (int i = 0; i < 15; i++) {
            behind.add(HOST.ticks.spawn(new ItemEntity(LEVEL, 299 + i % 5 * 0.5, 64, 300.5 + i / 5 * 0.5, new ItemStack(Items.GLASS_BOTTLE))));
        }
        Stage.hit(zombie, striker, 4F);

        assertTrue(body(zombie).marks().stream().anyMatch(BloodStains.Mark::wound));
        assertEquals(0x8A0303, body(zombie).marks().get(0).color(), "the data pack's \"*\" blood type");
        assertTrue(helmet.has(ModComponents.BLOOD.get()));
        assertEquals(ModSounds.BLOOD_SPRAY.get(), LEVEL.sounds.getLast().sound());
        assertFalse(Stage.spatters(zombie.getBoundingBox().inflate(1)).isEmpty());
        // Blood reaches the items by chance, so the test only asks that at least one of the
        // fifteen is stained.
        assertTrue(behind.stream().anyMatch(item -> item.getItem().has(ModComponents.BLOOD.get())));
    }

    /** Weapons keep about a third of a hit's marks, drawn at random: hits of 15 keep some almost surely. */
    @Test
    void swordsFistsThrownItemsAndTridentsTakeTheirShare() {
        ServerPlayer striker = Stage.player("Brawler", 310, 64, 298.8);
        ItemStack sword = new ItemStack(new Item(1, null));
        striker.setItemSlot(EquipmentSlot.MAINHAND, sword);
        Stage.hit(Stage.zombie(310, 64, 300), striker, 15F);
        assertTrue(sword.has(ModComponents.BLOOD.get()));

        // With an empty main hand the blow is a fist, so the blood lands on the striker's own body
        // and chest armour.
        striker.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ItemStack chest = new ItemStack(new ArmorItem(EquipmentSlot.CHEST));
        striker.setItemSlot(EquipmentSlot.CHEST, chest);
        Stage.hit(Stage.zombie(310, 64, 300), striker, 4F);
        assertTrue(body(striker).marks().stream().anyMatch(BloodStains.Mark::wound), "a bare fist's blood");
        assertTrue(chest.has(ModComponents.BLOOD.get()));

        ItemEntity thrown = HOST.ticks.spawn(new ItemEntity(LEVEL, 320, 65, 299.5, new ItemStack(Items.GLASS_BOTTLE)));
        // The thrown bottle is the direct source of the damage and the brawler is the causing
        // entity.
        HOST.ticks.hurt(Stage.zombie(320, 64, 300), HOST.ticks.source("thrown", thrown, striker, null), 15F);
        assertTrue(thrown.getItem().has(ModComponents.BLOOD.get()));

        ThrownTrident trident = HOST.ticks.spawn(new ThrownTrident(LEVEL, new ItemStack(new Item(1, null))));
        trident.setPos(330, 65, 299.5);
        HOST.ticks.hurt(Stage.zombie(330, 64, 300), HOST.ticks.source("trident", trident, striker, null), 15F);
        // The trident's pickup stack carries the blood, and the entity's attachment mirrors that
        // same value.
        BloodStains onTrident = trident.getPickupItemStackOrigin().get(ModComponents.BLOOD.get());
        assertNotNull(onTrident);
        assertEquals(onTrident, trident.getData(ModAttachments.BLOOD_STAINS.get()));

        ItemStack bloody = new ItemStack(new Item(1, null));
        bloody.set(ModComponents.BLOOD.get(), onTrident);
        // A trident spawned from an already bloody stack shows the stack's blood on its attachment
        // at once, without a hit.
        ThrownTrident loaded = HOST.ticks.spawn(new ThrownTrident(LEVEL, bloody));
        assertEquals(onTrident, loaded.getData(ModAttachments.BLOOD_STAINS.get()), "shown from the start");

        // The trident sits at (330, 65, 299.5), inside this water block, so one tick washes both
        // the stack and the attachment.
        LEVEL.setBlockAndUpdate(new BlockPos(330, 65, 299), Blocks.WATER.defaultBlockState());
        HOST.ticks.tick(1);
        assertFalse(trident.getPickupItemStackOrigin().has(ModComponents.BLOOD.get()));
        assertTrue(trident.getData(ModAttachments.BLOOD_STAINS.get()).isEmpty());
    }

    @Test
    void noBloodDamageAndPlayersWhoMayNotBleedLeaveNone() {
        Zombie drowning = Stage.zombie(340, 64, 300);
        // Drowning leaves neither body blood nor spatters, while generic damage does, as the
        // message after it says.
        HOST.ticks.hurt(drowning, HOST.ticks.source("drown", null, null, null), 4F);
        assertTrue(body(drowning).isEmpty());
        assertTrue(Stage.spatters(drowning.getBoundingBox().inflate(1)).isEmpty());
        HOST.ticks.hurt(drowning, HOST.ticks.source("generic", null, null, null), 4F);
        assertFalse(body(drowning).isEmpty(), "damage outside #bloodmarks:no_blood bleeds");

        ServerPlayer player = Stage.player("Bloodless", 350, 64, 300);
        // Player bleeding is switched off only for the one hit and is switched back on in finally.
        BloodMarksConfig.PLAYERS_CAN_BLEED.set(false);
        try {
            Stage.hit(player, Stage.zombie(350, 64, 298.8), 4F);
        } finally {
            BloodMarksConfig.PLAYERS_CAN_BLEED.set(true);
        }
        assertTrue(body(player).isEmpty());
        assertTrue(Stage.spatters(player.getBoundingBox().inflate(1)).isEmpty());
    }

    @Test
    void aBlowWoundsWhereThePlayerAimed() {
        Zombie zombie = Stage.zombie(360, 64, 300);
        ServerPlayer player = HOST.player;
        player.setPos(360, 64, 298.8);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item(1, null)));
        // The aim reported for this zombie carries a place whose y is 0.2, and the next blow's
        // wound uses it.
        BloodNetwork.aim(zombie.getId(), BloodStains.place(0.0, 0.2, 0.0));
        Stage.hit(zombie, player, 4F);
        assertEquals(0.2, BloodStains.placeY(body(zombie).marks().get(0).place()), 0.01);

        Zombie unaimed = Stage.zombie(370, 64, 300);
        player.setPos(370, 64, 298.8);
        Stage.hit(unaimed, player, 4F);
        // Without an aim the wound sits at eye height over body height: 1.62 / 1.95 is about 0.83.
        assertEquals(1.62 / 1.95, BloodStains.placeY(body(unaimed).marks().get(0).place()), 0.01, "at the eyes' line");
    }
}
