// Stand-in: a plain replacement for the Simple Bedrock Model class of this name, written from the mod's callers.
package com.github.mcmodderanchor.simplebedrockmodel.v1.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

/** A first-person animation playing for a held item; it draws the item's bedrock model as it goes. */
public interface IFPAnimationInstance {
    ItemStack currentItem();

    void render(PoseStack pose, MultiBufferSource buffers, int light);
}
