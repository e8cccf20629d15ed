/*
 * Checks that Iron's Artifice's first-person gun-hand renderer draws the blood on the player's
 * arm. The test soaks the host player with stains, then draws the right arm with the player's skin
 * as a translucent entity render type. DrawnBlood.red must count some red. The stains are cleared
 * in a finally block so other tests see a clean player.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;
import io.redspace.irons_artifice.client.gun.GunInHandRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Iron's Artifice draws the player's arms holding a gun in first person. */
class IronsArtificeTest {
    private static final Host HOST = StartedHost.get();

    @Test
    void theGunInHandRendererDrawsTheArmsBlood() throws InterruptedException {
        // Sets the stains on the server-side player. The render below reads the client's player,
        // so the test expects the stains to be visible from there.
        ModAttachments.setStains(HOST.player, DrawnBlood.soaked());
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            PlayerRenderer renderer = (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
            // Uses the same skin texture the player renderer uses, in a translucent entity render
            // type, as the gun renderer is handed it.
            RenderType skin = RenderType.entityTranslucent(renderer.getTextureLocation(player));
            assertTrue(DrawnBlood.red(() -> new GunInHandRenderer().renderFirstPersonHand(Minecraft.getInstance().renderBuffers().bufferSource(),
                    skin, renderer.getModel().rightArm, new PoseStack(), LightTexture.FULL_BRIGHT)) > 0);
        } finally {
            // Clearing the stains in finally keeps them from leaking into later tests even when
            // the assertion fails.
            ModAttachments.setStains(HOST.player, BloodStains.EMPTY);
        }
    }
}
