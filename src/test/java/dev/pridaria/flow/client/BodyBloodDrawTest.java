/*
 * Draws client frames and reads the vertices the blood pass produced, to check that blood and
 * grime show on hit bodies and the first-person hand. It also checks worn armour, horse and wolf
 * armour, elytra, held swords and item icons. Damage is dealt through HOST.ticks.hurt, and
 * vertices are then selected by the bounding box of the entity returned by HOST.client.copyOf. The
 * pass prepares patterns off the render thread, so helpers repeat frames with short sleeps until
 * something shows or a limit is reached. Each test moves the local player to its own spot with
 * lookFrom, puts it back in finally, and restores any config or world settings it changed.
 */
package dev.pridaria.flow.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.ClientWorld.BloodVertex;
import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.ImpactDirection;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Blood and grime drawn by the client's frames: bodies, worn gear and items. */
class BodyBloodDrawTest {
    private static final Host HOST = StartedHost.get();

    /** The blood-pass vertices the frame's buffers drew. */
    private static List<BloodVertex> overlay() {
        // Reads the buffer source's record of what was drawn and keeps only the blood-pass
        // vertices.
        return ClientWorld.overlay(Minecraft.getInstance().renderBuffers().bufferSource().drawn);
    }

    /** The blood-pass vertices over this entity's body in the last frame. */
    private static List<BloodVertex> over(Entity entity) {
        // The box is widened by 0.35 on every side, so vertices drawn just outside the hitbox
        // still count.
        AABB box = entity.getBoundingBox().inflate(0.35);
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Vertex positions are relative to the camera, so the eye position is added before the box
        // test.
        return overlay().stream().filter(v -> box.contains(v.at().x + eye.x, v.at().y + eye.y, v.at().z + eye.z)).toList();
    }

    /** Frames until the entity shows blood (the pass prepares its pattern off the render thread), at most ten seconds. */
    private static List<BloodVertex> framesUntilShown(Entity entity) throws InterruptedException {
        // 200 tries with a 50 ms sleep after each empty one make the ten-second limit.
        for (int i = 0; i < 200; i++) {
            HOST.client.frame(1.0F);
            if (!over(entity).isEmpty()) break;
            Thread.sleep(50);
        }
        // Returns the last selection, which is empty if time ran out, so the caller's assertion
        // reports the failure.
        return over(entity);
    }

    private static ServerPlayer player(String name, double x, double z) {
        // The UUID is derived from the name's bytes, so the same name gives the same id on every
        // run.
        ServerPlayer player = HOST.join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, 64, z);
        return player;
    }

    private static Zombie zombie(double x, double z) {
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        zombie.setPos(x, 64, z);
        return zombie;
    }

    private static void hit(LivingEntity victim, ServerPlayer striker) {
        // Deals 6 damage as a player attack, with the striker as both the direct and the causing
        // entity.
        HOST.ticks.hurt(victim, HOST.ticks.source("player_attack", striker, striker, null), 6F);
    }

    /** The local player, whose eyes are the camera, put at this place facing south; its old place comes back after. */
    private static Vec3 lookFrom(double x, double z) {
        // Only the position is returned for restoring; the yaw stays at 0 afterwards.
        Vec3 old = HOST.player.position();
        HOST.player.setPos(x, 64, z);
        HOST.player.setYRot(0F);
        return old;
    }

    /** A stack with the marks three blows leave on a body (one blow's few marks may all miss a small piece). */
    private static ItemStack bloody(Item item) {
        Zombie victim = zombie(900, 900);
        // The smith stands 1.2 blocks toward lower z from the victim, so every blow comes from the
        // same side.
        ServerPlayer smith = player("Smith", 900, 898.8);
        for (int i = 0; i < 3; i++) hit(victim, smith);
        ItemStack stack = new ItemStack(item);
        // Copies the victim's stains attachment into the stack's blood component, giving the item
        // a body's marks.
        stack.set(ModComponents.BLOOD.get(), victim.getData(ModAttachments.BLOOD_STAINS.get()));
        // Discarded so the victim does not show up in later frames.
        victim.discard();
        return stack;
    }

    @Test
    void hitBodiesShowTheirBloodAndGrimeAndTheHandItsBlood() throws InterruptedException {
        Vec3 old = lookFrom(1000, 1000);
        ServerPlayer striker = player("Striker", 1000, 1010);
        try {
            Zombie zombie = zombie(1000, 1003);
            Zombie clean = zombie(1002, 1003);
            hit(zombie, striker);
            PridaRiaApi.addGrime(zombie, 2, PridaRiaApi.GRIME_MUD, 0.8F);
            // The equality check confirms the stains reached the client's entity before the frames
            // look for them.
            Zombie seen = HOST.client.copyOf(zombie);
            assertEquals(zombie.getData(ModAttachments.BLOOD_STAINS.get()), seen.getData(ModAttachments.BLOOD_STAINS.get()));
            List<BloodVertex> shown = framesUntilShown(seen);
            assertTrue(shown.stream().anyMatch(BloodVertex::isRed), "blood on the zombie's faces");
            // A vertex that is not red comes from the mud added above.
            assertTrue(shown.stream().anyMatch(v -> !v.isRed()), "mud on the zombie's faces");
            // The clean zombie stands two blocks away, and no blood is expected within its box.
            assertEquals(List.of(), over(HOST.client.copyOf(clean)), "a clean zombie shows none");

            ServerPlayer bleeder = player("Bleeder", 998, 1003);
            hit(bleeder, striker);
            assertTrue(framesUntilShown(HOST.client.copyOf(bleeder)).stream().anyMatch(BloodVertex::isRed));

            // An empty main hand makes the local player's blow bloody the bare hand.
            HOST.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            hit(zombie, HOST.player);
            List<BloodVertex> hand = List.of();
            for (int i = 0; i < 200 && hand.isEmpty(); i++, Thread.sleep(50)) {
                HOST.client.frame(1.0F);
                // Vertices within 1.5 blocks of the camera are taken as the first-person hand's.
                hand = overlay().stream().filter(v -> v.at().length() < 1.5).toList();
            }
            assertTrue(hand.stream().anyMatch(BloodVertex::isRed), "the first-person hand's blood");
        } finally {
            // Clears the local player's stains so a bloody hand does not carry into other tests.
            ModAttachments.setStains(HOST.player, BloodStains.EMPTY);
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    @Test
    void bloodyArmourHorseArmourWolfArmourAndElytraShowTheirBlood() throws InterruptedException {
        Vec3 old = lookFrom(1100, 1100);
        try {
            Zombie wearer = zombie(1100, 1103);
            // StartedHost.registered puts the armour item under the vanilla id; bloody() gives it
            // three blows' marks.
            wearer.setItemSlot(EquipmentSlot.CHEST, bloody(StartedHost.registered(BuiltInRegistries.ITEM,
                    "minecraft:iron_chestplate", new ArmorItem(EquipmentSlot.CHEST))));
            assertTrue(framesUntilShown(HOST.client.copyOf(wearer)).stream().anyMatch(BloodVertex::isRed), "the chestplate's blood");

            Horse horse = HOST.ticks.spawn(new Horse(StartedHost.type("minecraft:horse", (type, level) -> new Horse(type, level, 30F)), HOST.level, 30F));
            horse.setPos(1097, 64, 1103);
            // The horse armour is a plain Item registered under the vanilla id and worn in the
            // body slot.
            horse.setItemSlot(EquipmentSlot.BODY, bloody(StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:iron_horse_armor", new Item(1, null))));
            assertTrue(framesUntilShown(HOST.client.copyOf(horse)).stream().anyMatch(BloodVertex::isRed), "the horse armour's blood");

            Wolf wolf = HOST.ticks.spawn(new Wolf(StartedHost.type("minecraft:wolf", (type, level) -> new Wolf(type, level, 8F)), HOST.level, 8F));
            wolf.setPos(1103, 64, 1103);
            wolf.setItemSlot(EquipmentSlot.BODY, bloody(StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:wolf_armor", new Item(1, null))));
            assertTrue(framesUntilShown(HOST.client.copyOf(wolf)).stream().anyMatch(BloodVertex::isRed), "the wolf armour's blood");

            Zombie flier = zombie(1100, 1106);
            flier.setItemSlot(EquipmentSlot.CHEST, bloody(Items.ELYTRA));
            assertTrue(framesUntilShown(HOST.client.copyOf(flier)).stream().anyMatch(BloodVertex::isRed), "the elytra's blood");
        } finally {
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    @Test
    void aBloodySwordShowsItsBloodInHandAndAsAnIconUnlessIconsAreOff() throws InterruptedException {
        Vec3 old = lookFrom(1200, 1200);
        ItemStack sword = new ItemStack(StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:iron_sword", new Item(1, null)));
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        try {
            // A 15-point blow from the local player, holding the sword, at a zombie 1.2 blocks
            // away.
            HOST.ticks.hurt(zombie(1200, 1201.2), HOST.ticks.source("player_attack", HOST.player, HOST.player, null), 15F);
            // The blow itself must add the blood component to the held stack.
            assertTrue(sword.has(ModComponents.BLOOD.get()), "the blow bloodied the sword");
            List<BloodVertex> held = List.of();
            for (int i = 0; i < 200 && held.isEmpty(); i++, Thread.sleep(50)) {
                HOST.client.frame(1.0F);
                held = overlay().stream().filter(v -> v.at().length() < 1.5).toList();
            }
            assertTrue(held.stream().anyMatch(BloodVertex::isRed), "the sword's blood in the first-person hand");

            // The icon is drawn from the client player's stack, the copy the client renders.
            ItemStack shown = HOST.clientPlayer.getMainHandItem();
            assertTrue(icon(shown).stream().anyMatch(BloodVertex::isRed), "the icon's blood");
            // The same stack drawn with the option off must give no blood vertices; finally turns
            // the option back on.
            BloodMarksConfig.BLOOD_ON_ITEM_ICONS.set(false);
            assertEquals(List.of(), icon(shown), "no blood on icons when they are off");
        } finally {
            BloodMarksConfig.BLOOD_ON_ITEM_ICONS.set(true);
            HOST.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    /** The stack drawn as a GUI icon, as the GUI draws items; the blood-pass vertices it gave. */
    private static List<BloodVertex> icon(ItemStack stack) throws InterruptedException {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (int i = 0; i < 20; i++, Thread.sleep(50)) {
            // Cleared before each try so overlay() sees only this icon's vertices.
            buffers.drawn.clear();
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, 0xF000F0, 0,
                    new PoseStack(), buffers, Minecraft.getInstance().level, 0);
            // Ends the batch so the buffered vertices are flushed into the drawn record.
            buffers.endBatch();
            // Up to 20 tries at 50 ms, about one second.
            if (!overlay().isEmpty()) break;
        }
        return overlay();
    }

    /** Blood on the body of a type the world's blood settings turn off is not drawn; turned back on, it is. */
    @Test
    void aTypeTurnedOffShowsNoBodyBlood() throws InterruptedException {
        Vec3 old = lookFrom(1300, 1300);
        String zombies = "minecraft:zombie";
        try {
            Zombie zombie = zombie(1300, 1303);
            hit(zombie, player("Offender", 1300, 1301.8));
            // Each edit carries the current revision taken from a fresh snapshot.
            WorldBloodSettings.edit(new BloodSettings.EntityEdit(WorldBloodSettings.snapshot().revision(), zombies, BloodSettings.Mode.OFF, null, false));
            // One client tick before drawing, so the change reaches the client.
            HOST.client.tick(1);
            // Ten frames over half a second, after which no blood may show over the zombie.
            for (int i = 0; i < 10; i++, Thread.sleep(50)) HOST.client.frame(1.0F);
            assertEquals(List.of(), over(HOST.client.copyOf(zombie)));
            WorldBloodSettings.edit(new BloodSettings.EntityEdit(WorldBloodSettings.snapshot().revision(), zombies, BloodSettings.Mode.AUTO, null, true));
            HOST.client.tick(1);
            assertFalse(framesUntilShown(HOST.client.copyOf(zombie)).isEmpty());
        } finally {
            // Restores AUTO only when the test left zombies in another mode.
            if (WorldBloodSettings.clientMode(zombies) != BloodSettings.Mode.AUTO) {
                WorldBloodSettings.edit(new BloodSettings.EntityEdit(WorldBloodSettings.snapshot().revision(), zombies, BloodSettings.Mode.AUTO, null, true));
                HOST.client.tick(1);
            }
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    /** Worn blood is anchored to its cube's faces, not to the texture masks a change of the world's texture rules replaces. */
    @Test
    void aWornPiecesBloodOutlastsATextureRulesChange() throws InterruptedException {
        Vec3 old = lookFrom(1400, 1400);
        String elsewhere = "hosttest:entity/elsewhere";
        try {
            Wolf wolf = HOST.ticks.spawn(new Wolf(StartedHost.type("minecraft:wolf", (type, level) -> new Wolf(type, level, 8F)), HOST.level, 8F));
            wolf.setPos(1400, 64, 1403);
            PridaRiaApi.addGrime(wolf, 2, PridaRiaApi.GRIME_MUD, 0.8F);
            ItemStack armour = new ItemStack(StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:wolf_armor", new Item(1, null)));
            // A single mark is built directly onto the armour rather than left by a hit.
            armour.set(ModComponents.BLOOD.get(), new BloodStains(List.of(new BloodStains.Mark(7L, 0xAA0000, 255,
                    BloodStains.place(0, 1, 0), 1L, ImpactDirection.pack(0, -1, 0)))));
            wolf.setItemSlot(EquipmentSlot.BODY, armour);
            Wolf seen = HOST.client.copyOf(wolf);
            assertTrue(framesUntilRed(seen), "the wolf armour's blood");
            // Adds a rule for a texture unrelated to the wolf armour; what matters is that the
            // rule set changes.
            WorldBloodSettings.edit(new BloodSettings.TextureEdit(WorldBloodSettings.snapshot().revision(), elsewhere + "|BLOCK|0.0,0.0,0.5,0.5", false, false));
            HOST.client.tick(1);
            assertTrue(framesUntilRed(seen), "the wolf armour's blood once the texture rules changed");
        } finally {
            // Removes the added rule so later tests see the earlier texture rules.
            WorldBloodSettings.edit(new BloodSettings.TextureClearEdit(WorldBloodSettings.snapshot().revision(), List.of(elsewhere), false));
            HOST.client.tick(1);
            HOST.player.setPos(old.x, old.y, old.z);
        }
    }

    /** Frames until blood shows over the entity, at most ten seconds. */
    private static boolean framesUntilRed(Entity entity) throws InterruptedException {
        // Returns true at the first red vertex; false after 200 tries, about ten seconds.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            HOST.client.frame(1.0F);
            if (over(entity).stream().anyMatch(BloodVertex::isRed)) return true;
        }
        return false;
    }
}
