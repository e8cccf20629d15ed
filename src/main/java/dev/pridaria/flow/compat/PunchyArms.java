package dev.pridaria.flow.compat;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.geometry.ModelWearableKey;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Stains on the chest armor sleeves Punchy draws on the first-person arms. */
public final class PunchyArms {
  /**
   * Index 0 is the right sleeve, 1 the left; neither is cosmetic.
   */
  private static final ModelWearableKey.Slot RIGHT =
      new ModelWearableKey.Slot("punchy", "sleeve", 0, false);
  private static final ModelWearableKey.Slot LEFT =
      new ModelWearableKey.Slot("punchy", "sleeve", 1, false);

  private PunchyArms() {}

  /**
   * A buffer source that sends the render type drawing the given skin texture to the pass and
   * every other one to the regular buffers.
   */
  public static MultiBufferSource skinOnly(
      ModelBloodPass pass, MultiBufferSource buffers, ResourceLocation skin) {
    // With a null skin every type goes to the regular buffers; a null texture from textureOf never
    // matches.
    return type ->
        skin != null && skin.equals(ModelBloodPass.textureOf(type))
            ? pass.getBuffer(type)
            : buffers.getBuffer(type);
  }

  /** A pass for the sleeve of the worn chest armor on one arm, or null without armor there. */
  public static ModelBloodPass sleeve(
      LivingEntity player, boolean right, MultiBufferSource buffers, int light) {
    ItemStack stack = player.getItemBySlot(EquipmentSlot.CHEST);
    // Only ArmorItem chest stacks get a sleeve pass.
    if (!(stack.getItem() instanceof ArmorItem)) return null;
    ModelBloodPass pass = ModelBloodPass.beginWorn(stack, buffers, light);
    // beginWorn may give null; the layer is tied to the arm only when a pass exists.
    if (pass != null) pass.ownLayer(player, right ? RIGHT : LEFT);
    return pass;
  }
}
