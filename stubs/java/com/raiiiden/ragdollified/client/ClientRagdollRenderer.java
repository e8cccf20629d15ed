// Stand-in: a plain replacement for the Ragdollified class of this name, written from the mod's callers.
package com.raiiiden.ragdollified.client;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws the ragdolls a dead creature leaves: its model's parts where the physics put them. */
public final class ClientRagdollRenderer {
    private ClientRagdollRenderer() {
    }

    /** A ragdoll made from a creature. */
    public static class Ragdoll {
        private final int originalEntityId;
        final List<ModelPart> parts;

        public Ragdoll(int originalEntityId, List<ModelPart> parts) {
            this.originalEntityId = originalEntityId;
            this.parts = parts;
        }

        public int getOriginalEntityId() {
            return originalEntityId;
        }
    }

    /** One ragdoll to draw this frame, with its skin and light. */
    public static class Drawable {
        private final Ragdoll ragdoll;
        private final RenderType type;
        private final int light;

        public Drawable(Ragdoll ragdoll, RenderType type, int light) {
            this.ragdoll = ragdoll;
            this.type = type;
            this.light = light;
        }

        public void draw(PoseStack pose, MultiBufferSource buffers, float partialTick) {
            for (ModelPart part : ragdoll.parts) part.render(pose, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY);
        }
    }
}
