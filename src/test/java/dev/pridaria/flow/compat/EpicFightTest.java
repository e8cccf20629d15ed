/*
 * Checks the mod against Epic Fight's patched rendering. Pouring a water bucket and washing at a
 * cauldron must show as joint transforms on the patched armature and move the first-person arm,
 * while an empty bucket moves nothing. Blood must show on the first-person body, on a body skinned
 * by the compute shader and on a chestplate drawn through WearableItemLayer. A click in Epic
 * Fight's third-person camera must send an Aim at the zombie ahead. sheet builds a one-quad
 * SkinnedMesh bound to one joint so each test fixes where the geometry sits, and inFirstPerson
 * with firstPersonArm installs a first-person body and reads its drawn vertices back.
 */
package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.ClientWorld;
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
import java.util.Map;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorItem;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;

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
        // Renders the patch once with a fresh PoseStack, full-bright packed light 0xF000F0 and
        // partial tick 0.5, then returns the armature's pose that this render left.
        new PatchedEntityRenderer(null).render(patch.getOriginal(), patch, null, null, new PoseStack(), 0xF000F0, 0.5F);
        return patch.getArmature().getPose();
    }

    @Test
    void pouringAndWashingPoseThePatchedArmatureAndPouringKeepsTheBodysMotion() {
        LocalPlayer player = HOST.clientPlayer;
        AbstractClientPlayerPatch<LocalPlayer> patch = new AbstractClientPlayerPatch<>(player);
        // An empty joint transform map means no joint is posed while nothing is used.
        assertTrue(drawn(patch).getJointTransformData().isEmpty(), "at rest");

        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        player.setShiftKeyDown(true);
        try {
            // Sneaking with a water bucket and right-clicking starts the pour, which isUsingItem
            // must then report.
            HOST.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            // updateMotion recomputes the motions after the use begins. Equal living and composite
            // motions mean no separate item-use motion is layered over the pour.
            patch.updateMotion(false);
            assertTrue(player.isUsingItem());
            assertEquals(patch.currentLivingMotion, patch.currentCompositeMotion, "no item-use motion over the pour");
            assertTrue(drawn(patch).getJointTransformData().containsKey("Arm_R"), "the pour");
        } finally {
            // The finally ends the use and empties the hand even when an assertion fails, so the
            // wash check below starts from rest.
            player.stopUsingItem();
            player.setShiftKeyDown(false);
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }

        HOST.ticks.tick(12);
        HOST.client.tick(1);
        // The wash is reported as started 12 game ticks ago, after the server and client have both
        // advanced; the finally resets it with -1.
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

    /** A mesh of one sheet over the whole skin, bound to this joint (0 is the root), with these four corners. */
    private static SkinnedMesh sheet(int joint, float... corners) {
        // corners holds four x, y, z triples. The part splits the quad into triangles 0-1-2 and
        // 0-2-3, and every vertex is bound to the one joint with weight 1.
        return new SkinnedMesh(corners, new float[] {0, 0, -1}, new float[] {0, 1, 1, 1, 1, 0, 0, 0}, new int[][] {{joint}, {joint}, {joint}, {joint}},
                new float[][] {{1}, {1}, {1}, {1}}, List.of(new SkinnedMesh.SkinnedMeshPart(
                        List.of(corner(0), corner(1), corner(2), corner(0), corner(2), corner(3)), new OpenMatrix4f(), false)));
    }

    @Test
    void theFirstPersonBodyShowsItsBlood() throws InterruptedException {
        // The zombie 1.2 blocks south hits the server player so the player's body carries stains
        // to draw.
        Scene.hit(HOST.player, Scene.zombie(HOST.player.getX(), HOST.player.getY(), HOST.player.getZ() + 1.2));
        LocalPlayer player = HOST.clientPlayer;
        HOST.client.tick(1);
        // This sheet spans x −0.3 to 0.3 and y −0.6 to 0 at z −0.5, in front of the view and bound
        // to the root joint.
        RenderEngine.setFirstPersonRenderer(new FirstPersonRenderer(sheet(0, -0.3F, -0.6F, -0.5F, 0.3F, -0.6F, -0.5F, 0.3F, 0, -0.5F, -0.3F, 0, -0.5F)));
        EpicFightCapabilities.attach(player, new LocalPlayerPatch(player));
        try {
            assertTrue(DrawnBlood.redInHands() > 0);
        } finally {
            // The cleanup detaches the patch, drops the first-person renderer and clears the
            // player's stains, so later tests on the shared host start from a clean player.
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
            SkinnedMesh mesh = sheet(0, -0.3F, 0, 0, 0.3F, 0, 0, 0.3F, 1.8F, 0, -0.3F, 1.8F, 0);
            RenderEngine.registerRenderer(StartedHost.zombie(), new PatchedEntityRenderer(mesh));
            Zombie zombie = Scene.zombie(820.5, 64, 303.5);
            HOST.ticks.hurt(zombie, HOST.ticks.source("mob_attack", zombie, zombie, null), 6F);
            Zombie seen = HOST.client.copyOf(zombie);
            // The client copy gets a patch whose armature has the single root joint the sheet is
            // bound to.
            EpicFightCapabilities.attach(seen, new LivingEntityPatch<>(seen, new Armature(new Joint(new OpenMatrix4f()))));
            assertFalse(Scene.framesUntilBloodOver(seen, 820.5, 300.5).isEmpty());
        } finally {
            // The compute-shader flag is global Epic Fight config, so it is reset whatever the
            // outcome.
            ClientConfig.activateComputeShader = false;
        }
    }

    @Test
    void theAimFollowsEpicFightsCrosshairInItsThirdPersonCamera() {
        LocalPlayer player = HOST.clientPlayer;
        player.setPos(800.5, 64, 300.5);
        // Yaw 0 faces south (+z), so the target placed two blocks south at z 302.5 stands straight
        // ahead.
        player.setYRot(0F);
        player.setXRot(0F);
        Zombie target = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), Scene.LEVEL, 20F));
        target.setPos(800.5, 64, 302.5);
        HOST.client.copyOf(target);
        // Clearing the vanilla hit result leaves Epic Fight's third-person camera as the only
        // source of a target for the click.
        Minecraft.getInstance().hitResult = null;
        EpicFightCameraAPI.getInstance().setTPSMode(true);
        try {
            HOST.client.tick(1);
            HOST.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        } finally {
            EpicFightCameraAPI.getInstance().setTPSMode(false);
        }
        // Any sent Aim whose target id equals the server zombie's id passes; the check scans all
        // sent packets, not just the last.
        assertTrue(HOST.sent.stream().anyMatch(sent -> sent.payload() instanceof StrikePackets.Aim aim && aim.target() == target.getId()));
    }

    @Test
    void aBloodyChestplateWornUnderEpicFightShowsItsBloodThroughTheWearableLayer() throws InterruptedException {
        // Epic Fight's armour mesh for the chest: a sheet over the front of the body, bound to the root joint.
        SkinnedMesh chest = sheet(0, -0.35F, 0.8F, -0.2F, 0.35F, 0.8F, -0.2F, 0.35F, 1.5F, -0.2F, -0.35F, 1.5F, -0.2F);
        // The renderer has no body mesh, only a wearable layer with a chest mesh, so any blood
        // seen must come from the armour layer.
        RenderEngine.registerRenderer(StartedHost.zombie(), new PatchedEntityRenderer(null, new WearableItemLayer(Map.of(EquipmentSlot.CHEST, chest))));
        ArmorItem plate = StartedHost.registered(BuiltInRegistries.ITEM, "minecraft:iron_chestplate", new ArmorItem(EquipmentSlot.CHEST));
        ItemStack stained = new ItemStack(plate);
        stained.set(ModComponents.BLOOD.get(), DrawnBlood.soaked());
        Zombie bloody = Scene.zombie(840.5, 64, 303.5);
        // The clean zombie three blocks east is the control. Its plate is identical but has no
        // stains, so an empty bloodOver shows the blood comes from the component and not from the
        // plate.
        Zombie clean = Scene.zombie(843.5, 64, 303.5);
        bloody.setItemSlot(EquipmentSlot.CHEST, stained);
        clean.setItemSlot(EquipmentSlot.CHEST, new ItemStack(plate));
        Zombie seen = HOST.client.copyOf(bloody);
        Zombie seenClean = HOST.client.copyOf(clean);
        EpicFightCapabilities.attach(seen, new LivingEntityPatch<>(seen, new Armature(new Joint(new OpenMatrix4f()))));
        EpicFightCapabilities.attach(seenClean, new LivingEntityPatch<>(seenClean, new Armature(new Joint(new OpenMatrix4f()))));
        assertFalse(Scene.framesUntilBloodOver(seen, 841.5, 300.5).isEmpty(), "the bloody chestplate's blood");
        assertEquals(List.of(), Scene.bloodOver(seenClean), "a clean chestplate shows none");
    }

    /** Where the first frame drew the patched local player's first-person body: a sheet on the right arm (Arm_R, joint 5). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Vec3> firstPersonArm() {
        LocalPlayer player = HOST.clientPlayer;
        // A frame at partial tick 1 fills the buffer source's drawn batches that are read below.
        HOST.client.frame(1F);
        // Only vertices drawn in Epic Fight's triangle type with the player's skin texture are
        // kept, so blood passes and other draws are left out.
        RenderType skin = EpicFightRenderTypes.entityTriangles(
                ((LivingEntityRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)).getTextureLocation(player));
        return ClientWorld.drawn(Minecraft.getInstance().renderBuffers().bufferSource().drawn, type -> type == skin).stream()
                .map(ClientWorld.BloodVertex::at).toList();
    }

    /** Runs the check with Epic Fight drawing the local player's first-person body, its right arm a sheet before the view. */
    private static void inFirstPerson(Runnable check) {
        LocalPlayer player = HOST.clientPlayer;
        // The arm sheet spans x 0.2 to 0.5 and y −0.6 to −0.2 at z −0.5 and is bound to joint 5. A
        // pose on that joint moves exactly these four corners.
        RenderEngine.setFirstPersonRenderer(new FirstPersonRenderer(sheet(5, 0.2F, -0.6F, -0.5F, 0.5F, -0.6F, -0.5F, 0.5F, -0.2F, -0.5F, 0.2F, -0.2F, -0.5F)));
        EpicFightCapabilities.attach(player, new LocalPlayerPatch(player));
        try {
            check.run();
        } finally {
            EpicFightCapabilities.attach(player, null);
            RenderEngine.setFirstPersonRenderer(null);
            // The cleanup also undoes any pour the check left running, since a check may fail
            // midway.
            player.stopUsingItem();
            player.setShiftKeyDown(false);
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    @Test
    void pouringAndWashingPoseEpicFightsFirstPersonArms() {
        LocalPlayer player = HOST.clientPlayer;
        inFirstPerson(() -> {
            List<Vec3> rest = firstPersonArm();
            assertFalse(rest.isEmpty());
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
            player.setShiftKeyDown(true);
            HOST.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            List<Vec3> poured = firstPersonArm();
            // Equal counts with different positions show the arm moved rather than the drawn mesh
            // changing.
            assertTrue(poured.size() == rest.size() && !poured.equals(rest), "pouring");
            player.stopUsingItem();
            player.setShiftKeyDown(false);
            player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // Once the pour stops, the arm must return to exactly its resting positions.
            assertEquals(rest, firstPersonArm(), "not pouring");

            HOST.ticks.tick(12);
            HOST.client.tick(1);
            CauldronWash.told(player, player.level().getGameTime() - 12);
            try {
                List<Vec3> washing = firstPersonArm();
                // Washing, like pouring, must move the same vertices away from rest.
                assertTrue(washing.size() == rest.size() && !washing.equals(rest), "washing");
            } finally {
                CauldronWash.told(player, -1);
            }
        });
    }

    @Test
    void anEmptyBucketPosesNoFirstPersonArm() {
        LocalPlayer player = HOST.clientPlayer;
        inFirstPerson(() -> {
            List<Vec3> rest = firstPersonArm();
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
            player.setShiftKeyDown(true);
            HOST.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
            // An empty bucket leaves the arm at rest: the same positions as before the
            // right-click.
            assertEquals(rest, firstPersonArm());
        });
    }
}
