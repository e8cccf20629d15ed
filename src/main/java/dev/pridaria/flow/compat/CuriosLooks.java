package dev.pridaria.flow.compat;

import dev.pridaria.flow.util.EquipmentUpdates;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.item.ItemStack;

/**
 * Tells whether a Curios slot change only changed stains. The event is named by string and read
 * by reflection, so nothing links against Curios and the mod runs without it.
 */
public final class CuriosLooks {
  /**
   * Matched by exact class name, so a subclass of the event is not read.
   */
  static final String CHANGE = "top.theillusivec4.curios.api.event.CurioChangeEvent";

  // The two stacks of the last event that only changed stains, and the handles for the event
  // class last seen.
  private static ItemStack from;
  private static ItemStack to;
  private static Class<?> known;
  private static MethodHandle getFrom, getTo;

  private CuriosLooks() {}

  /** Whether the event only changed stains; remembers its stacks for {@link #skips}. */
  public static boolean looksOnly(Object event) {
    // Cleared first so stacks from an earlier event are never skipped after this one.
    to = null;
    from = null;
    ItemStack[] stacks = stacks(event);
    if (stacks != null && EquipmentUpdates.stainsOnly(stacks[0], stacks[1])) {
      from = stacks[0];
      to = stacks[1];
      return true;
    }
    return false;
  }

  /**
   * Identity, not equality: only the very instances of the last stains-only event are skipped.
   */
  public static boolean skips(ItemStack stack) {
    return stack != null && (stack == from || stack == to);
  }

  private static ItemStack[] stacks(Object event) {
    if (event == null) return null;
    try {
      Class<?> type = event.getClass();
      // Handles are cached for one class; a different event class redoes the lookup.
      if (type != known) {
        // Only the Curios change event carries the stacks.
        if (!type.getName().equals(CHANGE)) return null;
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        getFrom = lookup.findVirtual(type, "getFrom", MethodType.methodType(ItemStack.class));
        getTo = lookup.findVirtual(type, "getTo", MethodType.methodType(ItemStack.class));
        known = type;
      }
      return new ItemStack[] {
        (ItemStack) getFrom.invoke(event),
        (ItemStack) getTo.invoke(event)
      };
    } catch (Throwable unknown) {
      // Any failure counts as "not stains only".
      return null;
    }
  }
}
