// Stand-in: a plain replacement for the game interface of this name, written from the mod's callers.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with arms that hold items: moves a pose to the hand of one arm. */
public interface ArmedModel {
    void translateToHand(HumanoidArm arm, PoseStack pose);
}
