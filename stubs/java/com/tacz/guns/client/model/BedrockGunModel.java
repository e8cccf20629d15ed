// Stand-in: a plain replacement for the TACZ class of this name, written from the mod's callers.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A gun's model from its gun pack's bedrock geometry; it draws its bones into the game's buffers. */
public class BedrockGunModel {
    private final ModelPart bones;

    public BedrockGunModel(ModelPart bones) {
        this.bones = bones;
    }

    public void render(PoseStack pose, ItemStack stack, ItemDisplayContext context, RenderType type, int light, int overlay) {
        bones.render(pose, Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(type), light, overlay);
    }
}
