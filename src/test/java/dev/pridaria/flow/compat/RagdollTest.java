/*
 * Checks that a Ragdollified ragdoll draws the blood of the body it was made from. A named player
 * hits a zombie, which is copied to the client, and one frame is drawn. A ragdoll is then built
 * from the six limb and body parts of the client zombie's humanoid model, tied to its entity id.
 * Drawing that ragdoll with the zombie's own texture must make DrawnBlood.red count some red.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.raiiiden.ragdollified.client.ClientRagdollRenderer;
import dev.pridaria.flow.StartedHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Ragdollified draws a ragdoll in place of a creature's body. */
class RagdollTest {
    private static final Host HOST = StartedHost.get();

    @Test
    @SuppressWarnings("unchecked")
    void aRagdollDrawsTheBloodOfTheBodyItWasMadeFrom() throws InterruptedException {
        // Puts the local player two blocks from the zombie, with the spot set apart from other
        // tests' x coordinates.
        HOST.player.setPos(3400, 64, 298);
        Zombie zombie = HOST.ticks.spawn(new Zombie(StartedHost.zombie(), HOST.level, 20F));
        zombie.setPos(3400, 64, 300);
        ServerPlayer striker = HOST.join(new GameProfile(UUID.nameUUIDFromBytes("Ragdoller".getBytes(StandardCharsets.UTF_8)), "Ragdoller"));
        // The striker stands 1.2 blocks behind the zombie on the far side from the local player.
        striker.setPos(3400, 64, 301.2);
        HOST.ticks.hurt(zombie, HOST.ticks.source("player_attack", striker, striker, null), 6F);
        // The ragdoll must be built from the client's copy, since that copy's id and model are
        // what the client draws.
        Zombie seen = HOST.client.copyOf(zombie);
        // One frame runs before the ragdoll is drawn, so the client has already drawn the bloodied
        // zombie once.
        HOST.client.frame(1F);

        var renderer = (LivingEntityRenderer<Zombie, HumanoidModel<Zombie>>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(seen);
        HumanoidModel<Zombie> model = renderer.getModel();
        // The six parts are listed in the model's own order: head, body, right arm, left arm,
        // right leg, left leg.
        var ragdoll = new ClientRagdollRenderer.Ragdoll(seen.getId(), List.of(model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg));
        var drawable = new ClientRagdollRenderer.Drawable(ragdoll, RenderType.entityCutout(renderer.getTextureLocation(seen)), LightTexture.FULL_BRIGHT);
        // FULL_BRIGHT lighting keeps the drawn colour independent of the scene's light.
        assertTrue(DrawnBlood.red(() -> drawable.draw(new PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 1F)) > 0);
    }
}
