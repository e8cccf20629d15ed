/*
 * Checks how the client poses players who pour a bucket or wash at a cauldron. posed builds a
 * humanoid model from empty parts and runs setupAnim at the entity's current tick, so only the
 * resulting rotations are compared. heldItemDrawn draws a frame and gathers, in world coordinates,
 * the item vertices near a shown entity. Other players join through the host and are seen through
 * their client copies, which are what the assertions read.
 */
package dev.pridaria.flow.client;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.network.ActionPackets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class PosesTest {
    /**
     * Seven named parts with no cubes are enough for setupAnim to set rotations while drawing
     * nothing.
     */
    private static HumanoidModel<LivingEntity> model() {
        Map<String, ModelPart> parts = new java.util.HashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) parts.put(name, new ModelPart(List.of(), Map.of()));
        return new HumanoidModel<>(new ModelPart(List.of(), parts));
    }

    private static HumanoidModel<LivingEntity> posed(LivingEntity entity) {
        HumanoidModel<LivingEntity> model = model();
        // Limb swing, head turn and pitch are zero; the age is tickCount plus half a tick.
        model.setupAnim(entity, 0F, 0F, entity.tickCount + 0.5F, 0F, 0F);
        return model;
    }

    @Test
    void aSneakingPourRaisesTheArmAndTipsTheFirstPersonBucket() {
        HOST.player.setPos(1500, 64, 1500);
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        HOST.player.setShiftKeyDown(true);
        HOST.client.tick(1);
        var self = Minecraft.getInstance().player;
        // While sneaking with a water bucket but not yet using it, the arm stays at rest with no
        // pitch.
        assertEquals(0F, posed(self).rightArm.xRot, 1e-6F);
        // The use key: the client posts the click for its own player, as the game's client does.
        HOST.ticks.use(self, InteractionHand.MAIN_HAND);
        HOST.client.tick(12);
        assertTrue(posed(self).rightArm.xRot < -1F, "the pouring arm is raised over the head");

        // The anonymous renderer only records the display context that each renderItem call is
        // given and draws nothing, so the list shows which pose the hand renderer chose.
        List<ItemDisplayContext> drawn = new ArrayList<>();
        new ItemInHandRenderer() {
            @Override
            public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                    PoseStack pose, MultiBufferSource buffers, int light) {
                drawn.add(context);
            }
        }.renderHandsWithItems(0.5F, new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), self, 0);
        assertEquals(List.of(ItemDisplayContext.NONE), drawn, "the pour draws the bucket in its own turned pose");
        // Undoes the use, the sneak and the held item so that later tests start with a plain
        // player.
        self.stopUsingItem();
        HOST.player.setShiftKeyDown(false);
        HOST.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    /** The item vertices a frame drew within a block and a half of this client copy. */
    private static List<Vec3> heldItemDrawn(Entity shown) {
        HOST.client.frame(1.0F);
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Vertex positions are relative to the camera, so adding the camera position gives world
        // points before the distance filter is applied.
        return ClientWorld.drawn(Minecraft.getInstance().renderBuffers().bufferSource().drawn,
                        type -> type == RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)).stream()
                .map(vertex -> vertex.at().add(eye)).filter(at -> at.distanceTo(shown.position()) < 2.5).toList();
    }

    @Test
    void anotherPlayerPouringIsDrawnWithTheBucketTurningInItsRaisedArm() {
        // The local player stands 3.5 blocks from where the pourer will be.
        HOST.player.setPos(1540.5, 64, 1497);
        ServerPlayer pourer = HOST.join(new GameProfile(UUID.nameUUIDFromBytes("Douser".getBytes(StandardCharsets.UTF_8)), "Douser"));
        pourer.setPos(1540.5, 64, 1500.5);
        pourer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
        pourer.setShiftKeyDown(true);
        // A pitch of 90 has the pourer looking straight down.
        pourer.setXRot(90F);
        HOST.client.tick(1);
        Entity shown = HOST.client.copyOf(pourer);
        List<Vec3> held = heldItemDrawn(shown);
        assertFalse(held.isEmpty(), "the bucket is drawn in its hand");
        // A sneaking use of the bucket is consumed instead of placing water, which starts the
        // pour.
        assertEquals(InteractionResult.CONSUME, HOST.ticks.use(pourer, InteractionHand.MAIN_HAND));
        // Lifted fully from the eighth tick: the arm stays raised while the bucket tips over.
        HOST.client.tick(8);
        List<Vec3> lifted = heldItemDrawn(shown);
        // Four more ticks, twelve in all, so that the bucket has tipped while the arm stays
        // raised.
        HOST.client.tick(4);
        List<Vec3> tipped = heldItemDrawn(shown);
        assertNotEquals(held, lifted, "the pouring arm carries the bucket up");
        assertNotEquals(lifted, tipped, "the bucket turns within the raised arm as it tips");
        // Ends the pour and removes the joined player so that it does not carry over into other
        // tests.
        pourer.stopUsingItem();
        pourer.discard();
    }

    @Test
    void aPlayerWashingAtACauldronIsShownWashingAndAStateForNobodyIsIgnored() {
        BlockPos cauldron = new BlockPos(1520, 64, 1500);
        // A cauldron filled to level 3.
        HOST.level.setBlockAndUpdate(cauldron, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        HOST.player.setPos(1520.5, 64, 1497);
        ServerPlayer washer = HOST.join(new GameProfile(UUID.nameUUIDFromBytes("Rinser".getBytes(StandardCharsets.UTF_8)), "Rinser"));
        washer.setPos(1520.5, 64, 1501.5);
        washer.setShiftKeyDown(true);
        HOST.client.tick(1);
        LivingEntity shown = HOST.client.copyOf(washer);
        float rest = posed(shown).rightArm.xRot;
        // The washer uses its hand on the cauldron; one server tick and then eight client ticks
        // bring the washing state to the client copy.
        HOST.ticks.useOn(washer, InteractionHand.MAIN_HAND, cauldron);
        HOST.ticks.tick(1);
        HOST.client.tick(8);
        assertNotEquals(rest, posed(shown).rightArm.xRot, "its copy's arms reach into the basin");

        int sent = HOST.sent.size();
        // The state names an entity id that the client has no entity for; the check reads the
        // packet at the index the sent list had just before the send.
        PacketDistributor.sendToPlayer(HOST.player, new ActionPackets.CauldronWashState(Integer.MAX_VALUE - 7, 5L));
        assertTrue(HOST.sent.get(sent).delivered(), "a state for an entity the client does not know arrives and is let go");
    }
}
