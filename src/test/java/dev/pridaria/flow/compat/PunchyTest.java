/*
 * Checks that Punchy's first-person hands ignore blood on a held item yet still draw it. In the
 * first test a player hits a zombie, which is expected to add the BLOOD component to the held
 * sword. Vanilla's component comparison then tells the sword from its earlier copy, but Punchy's
 * equip and mining state machines and its compat comparison must treat both as the same item. A
 * switch to a different item must still count as a change. The second test soaks the host player
 * and a chest armour piece, then checks that Punchy's arm and sleeve renderers both draw red.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.util.ItemStackCompat;
import standin.Host;

/** Punchy's first-person hands: drawn by its own arm renderer; their animations start over only when the held item really changes. */
class PunchyTest {
    private static final Host HOST = StartedHost.get();

    @Test
    void aSwordBloodiedByAHitIsStillTheSameItemToPunchy() {
        // A name-based UUID gives this striker the same identity on every run.
        ServerPlayer striker = HOST.join(new GameProfile(UUID.nameUUIDFromBytes("Boxer".getBytes(StandardCharsets.UTF_8)), "Boxer"));
        // The striker stands 1.2 blocks short of the zombie (z 298.8 against 300), close enough
        // for the blow.
        striker.setPos(3100, 64, 298.8);
        ItemStack sword = new ItemStack(new Item(1, null));
        striker.setItemSlot(EquipmentSlot.MAINHAND, sword);
        // Copied before the hit, so the comparisons below set the unbloodied stack against the
        // bloodied one.
        ItemStack before = sword.copy();
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        zombie.setPos(3100, 64, 300);
        // The damage source names the striker as both attacker and direct cause, so the blood is
        // expected to reach the sword in the striker's main hand.
        HOST.ticks.hurt(zombie, HOST.ticks.source("player_attack", striker, striker, null), 15F);
        assertTrue(sword.has(ModComponents.BLOOD.get()));
        assertFalse(ItemStack.isSameItemSameComponents(before, sword), "the game itself tells them apart");

        // Both state machines are checked, with the arguments in both orders (before, sword) and
        // (sword, before).
        assertFalse(new HandEquipStateMachine().hasItemChanged(before, sword));
        assertFalse(new MiningStateMachine().hasItemChanged(sword, before));
        assertTrue(ItemStackCompat.isSameItemSameComponents(before, sword));
        // A glass bottle really is a different item, so the change must still be detected.
        assertTrue(new HandEquipStateMachine().hasItemChanged(sword, new ItemStack(Items.GLASS_BOTTLE)));
    }

    @Test
    void itsFirstPersonArmDrawsTheArmsAndTheArmArmoursBlood() throws InterruptedException {
        ModAttachments.setStains(HOST.player, DrawnBlood.soaked());
        ItemStack chest = new ItemStack(new ArmorItem(EquipmentSlot.CHEST));
        // The chest piece gets its own stains, separate from the player's, so the sleeve drawing
        // has blood of its own to show.
        chest.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        HOST.player.setItemSlot(EquipmentSlot.CHEST, chest);
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            PlayerRenderer renderer = (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            assertTrue(DrawnBlood.red(() -> PunchyArmRenderer.renderArm(renderer.getModel(), player, HumanoidArm.RIGHT, new PoseStack(),
                    buffers, LightTexture.FULL_BRIGHT, renderer.getTextureLocation(player), false, 1F)) > 0, "the arm's blood");
            // Draws only the armour layer of the arm, which needs the chest piece set above.
            assertTrue(DrawnBlood.red(() -> PunchyArmRenderer.renderArmArmor(renderer.getModel(), player, HumanoidArm.RIGHT, new PoseStack(),
                    buffers, LightTexture.FULL_BRIGHT, false, 1F)) > 0, "the sleeve's blood");
        } finally {
            ModAttachments.setStains(HOST.player, BloodStains.EMPTY);
            // Removing the chest piece along with the stains restores the host player for later
            // tests.
            HOST.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }
}
