package dev.pridaria.flow.compat;

import dev.pridaria.flow.registry.ModComponents;

import net.minecraft.world.item.ItemStack;

/** Keeps stains from counting as a difference when Punchy compares and shows worn stacks. */
public final class PunchyStacks {
  private PunchyStacks() {}

  /** What the comparison is asked with: the piece with its stains taken out. */
  public static ItemStack compared(ItemStack stack) {
    // A null stack passes through as null.
    return stack == null ? null : ModComponents.withoutStains(stack);
  }

  /**
   * What is shown: the held stack when it differs from the shown one only by stains, otherwise
   * the shown one.
   */
  public static ItemStack shown(ItemStack shown, ItemStack held) {
    // Same instance or a missing side: the shown stack is kept without comparing.
    if (shown == held || shown == null || held == null) return shown;
    return ModComponents.alikeButStains(shown, held) ? held : shown;
  }
}
