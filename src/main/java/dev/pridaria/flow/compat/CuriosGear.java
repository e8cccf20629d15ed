package dev.pridaria.flow.compat;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.geometry.WornCoverage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reads the stacks worn in Curios slots. Curios is reached only through method handles looked up
 * at runtime, so this mod runs without it.
 */
public final class CuriosGear {
  private CuriosGear() {}

  /** A stack shown in a Curios slot, with the band of the body its slot sits on. */
  public record Piece(ItemStack stack, Band band) {}

  /** One worn stack with the share of the body its slot can reach. */
  public record Equipped(ItemStack stack, int coverage) {}

  /**
   * A stretch of body height, from and to both included, and the depth a hit must reach to get at
   * what is worn there.
   */
  public record Band(double from, double to, double reach) {
    public boolean covers(double height) {
      return height >= from && height <= to;
    }
  }

  /**
   * Bands overlap, but a slot gets only the one band that band() returns. Reach is the least hit
   * depth in covered(): feet at 0.02 are reached by almost any hit, the head only from 0.95. HEAD
   * runs a little past 1.0.
   */
  static final Band HEAD = new Band(0.75, 1.01, 0.95),
      NECK = new Band(0.62, 0.82, 0.82),
      BACK = new Band(0.40, 0.85, 0.85),
      BODY = new Band(0.45, 0.80, 0.80),
      WAIST = new Band(0.42, 0.56, 0.56),
      HANDS = new Band(0.35, 0.55, 0.55),
      LEGS = new Band(0.15, 0.45, 0.45),
      FEET = new Band(0.0, 0.15, 0.02);

  /**
   * Where the slot sits on the body, guessed from its name without namespace. Null for a name
   * that matches no band.
   */
  public static Band band(String identifier) {
    // Lowercased with Locale.ROOT so the matching does not change with the default locale.
    String name = identifier.toLowerCase(Locale.ROOT);
    int colon = name.indexOf(':');
    // Only the path is matched: "curios:head" becomes "head".
    if (colon >= 0) name = name.substring(colon + 1);
    // The first match wins, so the order of these tests decides overlaps: "earring" starts with
    // "ear" and is HEAD before "ring" can make it HANDS. "ear" is a prefix test so names like
    // "gear" do not count as head.
    if (any(name, "head", "hat", "helm", "face", "mask", "eye", "crown", "hair", "hood")
        || name.startsWith("ear")) return HEAD;
    if (any(name, "neck", "amulet", "pendant", "collar", "scarf")) return NECK;
    if (any(name, "back", "cape", "cloak", "wing", "quiver", "mantle")) return BACK;
    if (any(name, "body", "chest", "torso", "shirt", "vest", "robe")) return BODY;
    if (any(name, "belt", "waist", "pouch", "sash")) return WAIST;
    if (any(name, "hand", "ring", "bracelet", "glove", "gauntlet", "wrist", "bracer")) return HANDS;
    // FEET is tested before LEGS, so a name holding both "boot" and "leg" goes to FEET.
    if (any(name, "feet", "foot", "shoe", "boot", "ankle", "sock")) return FEET;
    if (any(name, "leg", "pant", "knee", "thigh")) return LEGS;
    return null;
  }

  private static boolean any(String name, String... parts) {
    for (String part : parts) if (name.contains(part)) return true;
    return false;
  }

  @FunctionalInterface
  private interface Slots {
    /**
     * cosmetics is null when the slot type has no cosmetic handler.
     */
    void accept(String identifier, IItemHandler stacks, IItemHandler cosmetics);
  }

  /**
   * Every shown stack, each with the band its slot covers; a cosmetic stack is shown in place of
   * the stack under it. Empty while Curios is absent.
   */
  public static List<Piece> worn(LivingEntity entity) {
    List<Piece> result = new ArrayList<>();
    each(
        entity,
        (identifier, stacks, cosmetics) -> {
          Band band = band(identifier);
          if (band == null) return;
          // Cosmetic slots past the count of regular slots are never shown.
          for (int slot = 0; slot < stacks.getSlots(); slot++) {
            ItemStack cosmetic =
                cosmetics != null && slot < cosmetics.getSlots()
                    ? cosmetics.getStackInSlot(slot)
                    : ItemStack.EMPTY;
            ItemStack stack = cosmetic.isEmpty() ? stacks.getStackInSlot(slot) : cosmetic;
            if (!stack.isEmpty()) result.add(new Piece(stack, band));
          }
        });
    return result;
  }

  /** Every worn stack, cosmetic ones included, with the share of the body its slot can reach. */
  public static List<Equipped> equipped(LivingEntity entity) {
    List<Equipped> result = new ArrayList<>();
    each(
        entity,
        (identifier, stacks, cosmetics) -> {
          int coverage = WornCoverage.accessory(identifier);
          // Both handlers are read. List.of rejects null elements, hence the two forms.
          for (IItemHandler handler : cosmetics == null ? List.of(stacks) : List.of(stacks, cosmetics)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
              ItemStack stack = handler.getStackInSlot(slot);
              if (!stack.isEmpty()) result.add(new Equipped(stack, coverage));
            }
          }
        });
    return result;
  }

  /**
   * Hands the action every stack a hit of the given depth reaches: at a depth of 1 or more all of
   * them, below that only those in slots whose band's reach is no deeper.
   */
  public static void covered(LivingEntity entity, double depth, Consumer<ItemStack> action) {
    each(
        entity,
        (identifier, stacks, cosmetics) -> {
          Band band = band(identifier);
          // At depth 1 or more, slots whose name matches no band are reached too; below that they
          // are skipped.
          if (depth < 1.0 && (band == null || depth < band.reach())) return;
          for (IItemHandler handler : cosmetics == null ? List.of(stacks) : List.of(stacks, cosmetics)) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
              ItemStack stack = handler.getStackInSlot(slot);
              if (!stack.isEmpty()) action.accept(stack);
            }
          }
        });
  }

  private static void each(LivingEntity entity, Slots action) {
    Api api = Api.get();
    if (api == null) return;
    try {
      // Empty when the entity has no Curios inventory.
      Optional<?> inventory = (Optional<?>) api.inventory.invoke(entity);
      if (inventory.isEmpty()) return;
      Map<?, ?> curios = (Map<?, ?>) api.curios.invoke(inventory.get());
      for (Map.Entry<?, ?> entry : curios.entrySet()) {
        // Entries with a non-String key or a null value are skipped.
        if (!(entry.getKey() instanceof String identifier) || entry.getValue() == null) continue;
        IItemHandler stacks = (IItemHandler) api.stacks.invoke(entry.getValue());
        if (stacks == null) continue;
        IItemHandler cosmetics = null;
        // Only a RuntimeException here is taken as "no cosmetics"; any other Throwable goes to the
        // outer catch.
        try {
          cosmetics = (IItemHandler) api.cosmetics.invoke(entry.getValue());
        } catch (RuntimeException ignored) {
          // No cosmetic handler: only the regular stacks are read.
        }
        action.accept(identifier, stacks, cosmetics);
      }
    } catch (Throwable failure) {
      Api.broken(failure);
    }
  }

  /**
   * The four Curios calls this file makes: the inventory of an entity, its slots, their stacks and
   * their cosmetic stacks. Looked up once; once a call throws, the handles are dropped and Curios
   * slots are no longer read.
   */
  private record Api(
      MethodHandle inventory, MethodHandle curios, MethodHandle stacks, MethodHandle cosmetics) {
    // The handles found, or null, and whether the lookup has run yet.
    private static volatile Api found;
    /**
     * Double-checked: found is written before looked, so a reader that sees looked as true also
     * sees found.
     */
    private static volatile boolean looked;

    /** The handles, or null when there is no usable Curios - looked up once, then remembered. */
    static Api get() {
      if (looked) return found;
      synchronized (Api.class) {
        if (!looked) {
          found = find();
          looked = true;
        }
      }
      return found;
    }

    private static Api find() {
      try {
        // ModList can be null this early; that counts as Curios absent.
        if (ModList.get() == null || !ModList.get().isLoaded("curios")) return null; // Curios absent
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
        Class<?> handler =
            Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
        Class<?> slots = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
        Class<?> dynamic = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        // asType widens the receivers to Object so each() can pass the untyped values it gets from
        // Curios.
        return new Api(
            lookup.findStatic(api, "getCuriosInventory", MethodType.methodType(Optional.class, LivingEntity.class)),
            lookup.findVirtual(handler, "getCurios", MethodType.methodType(java.util.Map.class))
                .asType(MethodType.methodType(java.util.Map.class, Object.class)),
            lookup.findVirtual(slots, "getStacks", MethodType.methodType(dynamic))
                .asType(MethodType.methodType(Object.class, Object.class)),
            lookup.findVirtual(slots, "getCosmeticStacks", MethodType.methodType(dynamic))
                .asType(MethodType.methodType(Object.class, Object.class)));
      } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
        PridaRiaFlow.LOGGER.warn(
            "Curios is installed, but its API is not the one Blood Bits: Flow knows; "
                + "Curios slots keep no blood or grime",
            failure);
        return null;
      }
    }

    /** A call threw: the handles are dropped for good and the failure logged once. */
    static void broken(Throwable failure) {
      synchronized (Api.class) {
        // Already null means absent or already dropped: nothing to log, so the warning appears
        // once.
        if (found == null) return;
        found = null;
        // Keeps get() from running the lookup again.
        looked = true;
      }
      PridaRiaFlow.LOGGER.warn(
          "Reading Curios slots failed; Curios slots keep no more blood or grime", failure);
    }
  }
}
