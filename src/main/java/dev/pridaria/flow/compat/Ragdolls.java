package dev.pridaria.flow.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.Entity;

/**
 * Reads a ragdoll drawable's ragdoll and light through its field names, and finds the entity the
 * ragdoll was made from.
 */
public final class Ragdolls {
  private Ragdolls() {}

  /** Each ragdoll with the entity it was made from, once found. */
  private static final Map<Object, Entity> BODIES = new WeakHashMap<>();

  private static Field ragdoll, light;
  private static MethodHandle originalId;
  private static boolean known, present;

  /**
   * Fields are looked up once, on the class of the first drawable passed; that result, found or
   * not, holds for every later call.
   */
  private static synchronized boolean look(Object drawable) {
    if (known) return present;
    // Set before the lookup so a failed lookup is never retried.
    known = true;
    try {
      Class<?> type = drawable.getClass();
      ragdoll = type.getDeclaredField("ragdoll");
      ragdoll.setAccessible(true);
      light = type.getDeclaredField("light");
      light.setAccessible(true);
      originalId =
          MethodHandles.publicLookup()
              .findVirtual(ragdoll.getType(), "getOriginalEntityId", MethodType.methodType(int.class));
      present = true;
    } catch (ReflectiveOperationException | RuntimeException moved) {
      present = false;
    }
    return present;
  }

  /** The entity the drawn ragdoll was made from - null when it cannot be found. */
  public static Entity body(Object drawable) {
    if (!look(drawable)) return null;
    try {
      Object body = ragdoll.get(drawable);
      if (body == null) return null;
      // A found entity is reused; only a miss asks the level again.
      Entity known = BODIES.get(body);
      if (known != null) return known;
      ClientLevel level = Minecraft.getInstance().level;
      if (level == null) return null;
      Entity creature = level.getEntity((int) originalId.invoke(body));
      // A miss is not cached, so a later call looks again.
      if (creature != null) BODIES.put(body, creature);
      return creature;
    } catch (Throwable failure) {
      return null;
    }
  }

  /**
   * Falls back to full brightness when the field cannot be read, including before look() has found
   * it.
   */
  public static int light(Object drawable) {
    try {
      return light.getInt(drawable);
    } catch (ReflectiveOperationException | RuntimeException failure) {
      return LightTexture.FULL_BRIGHT;
    }
  }
}
