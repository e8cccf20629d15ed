package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.event.CauldronWash;
import dev.pridaria.flow.network.StrikePackets;
import net.minecraft.client.Minecraft;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import java.util.List;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.config.ClientConfig;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.api.client.camera.EpicFightCameraAPI;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

class EpicFightTest {
    private static Pose drawn(AbstractClientPlayerPatch<LocalPlayer> patch) {
        new PatchedEntityRenderer(null).render(patch.getOriginal(), patch, null, null, new PoseStack(), 0xF000F0, 0.5F);
        return patch.getArmature().getPose();
    }

    @Test
    void pouringAndWashingPoseThePatchedArmatureAndPouringKeepsTheBodysMotion() {
        LocalPlayer player = HOST.clientPlayer;
        AbstractClientPlayerPatch<LocalPlayer> patch = new AbstractClientPlayerPatch<>(player);
        assertTrue(drawn(patch).getJointTransformData().isEmpty(), "at rest");

        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        player.setShiftKeyDown(true);
        try {
            HOST.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            patch.updateMotion(false);
            assertTrue(player.isUsingItem());
            assertEquals(patch.currentLivingMotion, patch.currentCompositeMotion, "no item-use motion over the pour");
            assertTrue(drawn(patch).getJointTransformData().containsKey("Arm_R"), "the pour");
        } finally {
            player.stopUsingItem();
            player.setShiftKeyDown(false);
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }

        HOST.ticks.tick(12);
        HOST.client.tick(1);
        CauldronWash.told(player, player.level().getGameTime() - 12);
        try {
            assertTrue(drawn(patch).getJointTransformData().containsKey("Shoulder_R"), "the wash");
        } finally {
            CauldronWash.told(player, -1);
        }
    }

    private static VertexBuilder corner(int index) {
        return new VertexBuilder(index, index, 0);
    }

    /** A mesh of one sheet over the whole skin, bound to the root joint, with these four corners. */
    private static SkinnedMesh sheet(float... corners) {
        return new SkinnedMesh(corners, new float[] {0, 0, -1}, new float[] {0, 1, 1, 1, 1, 0, 0, 0}, new int[][] {{0}, {0}, {0}, {0}},
                new float[][] {{1}, {1}, {1}, {1}}, List.of(new SkinnedMesh.SkinnedMeshPart(
                        List.of(corner(0), corner(1), corner(2), corner(0), corner(2), corner(3)), new OpenMatrix4f(), false)));
    }

    @Test
    void theFirstPersonBodyShowsItsBlood() throws InterruptedException {
        Scene.hit(HOST.player, Scene.zombie(HOST.player.getX(), HOST.player.getY(), HOST.player.getZ() + 1.2));
        LocalPlayer player = HOST.clientPlayer;
        HOST.client.tick(1);
        RenderEngine.setFirstPersonRenderer(new FirstPersonRenderer(sheet(-0.3F, -0.6F, -0.5F, 0.3F, -0.6F, -0.5F, 0.3F, 0, -0.5F, -0.3F, 0, -0.5F)));
        EpicFightCapabilities.attach(player, new LocalPlayerPatch(player));
        try {
            assertTrue(DrawnBlood.redInHands() > 0);
        } finally {
            EpicFightCapabilities.attach(player, null);
            RenderEngine.setFirstPersonRenderer(null);
            ModAttachments.setStains(HOST.player, BloodStains.EMPTY);
        }
    }

    @Test
    void aBloodyBodyDrawnThroughItsSkinnedMeshShowsItsBlood() throws InterruptedException {
        // Epic Fight skins its meshes with its compute shader, on the GPU: no vertex of the body reaches a buffer.
        ClientConfig.activateComputeShader = true;
        try {
            // Epic Fight's mesh for zombies: a sheet over the whole skin standing where the body is, bound to the root joint.
            SkinnedMesh mesh = sheet(-0.3F, 0, 0, 0.3F, 0, 0, 0.3F, 1.8F, 0, -0.3F, 1.8F, 0);
            RenderEngine.registerRenderer(StartedHost.zombie(), new PatchedEntityRenderer(mesh));
            Zombie zombie = Scene.zombie(820.5, 64, 303.5);
            HOST.ticks.hurt(zombie, HOST.ticks.source("mob_attack", zombie, zombie, null), 6F);
            Zombie seen = HOST.client.copyOf(zombie);
            EpicFightCapabilities.attach(seen, new LivingEntityPatch<>(seen, new Armature(new Joint(new OpenMatrix4f()))));
            assertFalse(Scene.framesUntilBloodOver(seen, 820.5, 300.5).isEmpty());
        } finally {
            ClientConfig.activateComputeShader = false;
        }
    }

    @Test
    void theAimFollowsEpicFightsCrosshairInItsThirdPersonCamera() {
        LocalPlayer player = HOST.clientPlayer;
        player.setPos(800.5, 64, 300.5);
        player.setYRot(0F);
        player.setXRot(0F);
        Zombie target = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), Scene.LEVEL, 20F));
        target.setPos(800.5, 64, 302.5);
        HOST.client.copyOf(target);
        Minecraft.getInstance().hitResult = null;
        EpicFightCameraAPI.getInstance().setTPSMode(true);
        try {
            HOST.client.tick(1);
            HOST.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        } finally {
            EpicFightCameraAPI.getInstance().setTPSMode(false);
        }
        assertTrue(HOST.sent.stream().anyMatch(sent -> sent.payload() instanceof StrikePackets.Aim aim && aim.target() == target.getId()));
    }
}
