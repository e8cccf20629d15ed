/*
 * Turns a Curios render context into a slot key by calling its public identifier, index and
 * cosmetic methods, found by name once per context class and cached, and passing their results to
 * ModelWearableKey.accessory; null when the class lacks them or a call fails.
 */
package dev.pridaria.flow.compat;

import dev.pridaria.flow.geometry.ModelWearableKey;

import java.lang.reflect.Method;

/**
 * The slot a Curios render context belongs to, read from the context by method name, never
 * through Curios's types.
 */
public final class CuriosRenderSlot {
  private CuriosRenderSlot() {}

  private record Access(Method name, Method index, Method cosmetic) {}

  private static final ClassValue<Access> ACCESS =
      new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
          try {
            return new Access(
                type.getMethod("identifier"), type.getMethod("index"), type.getMethod("cosmetic"));
          } catch (ReflectiveOperationException ignored) {
            // Any of the three methods missing gives an all-null Access, so read checks only name.
            return new Access(null, null, null);
          }
        }
      };

  public static ModelWearableKey.Slot read(Object context) {
    if (context == null) return null;
    Access access = ACCESS.get(context.getClass());
    if (access.name == null) return null;
    try {
      return ModelWearableKey.accessory(
          (String) access.name.invoke(context),
          (Integer) access.index.invoke(context),
          (Boolean) access.cosmetic.invoke(context));
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // A throwing getter or a result of another type (ClassCastException) gives null instead of
      // failing.
      return null;
    }
  }
}
