package dev.pridaria.flow.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Marks sprites active in Sodium's sprite tracker, or Embeddium's when Sodium's is absent,
 * reached by reflection so neither is needed at runtime.
 */
public final class SodiumSprites {

    private SodiumSprites() {}

    /**
     * Resolved once when the class loads. It is null when neither tracker is found, and every call
     * is then a no-op.
     */
    private static final MethodHandle MARK = find();

    private static MethodHandle find() {
        MethodType type = MethodType.methodType(void.class, TextureAtlasSprite.class);

        try {
            Class<?> api = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            // Sodium's method is an instance method on INSTANCE. Binding it gives the same
            // (sprite) -> void shape as Embeddium's static one.
            Object instance = api.getField("INSTANCE").get(null);

            if (instance != null) {
                return MethodHandles.publicLookup().findVirtual(api, "markSpriteActive", type).bindTo(instance);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Not Sodium, or not the API shape assumed; fall through.
        }

        try {
            // Tried only when the Sodium lookup failed or INSTANCE was null.
            Class<?> api = Class.forName("org.embeddedt.embeddium.api.render.texture.SpriteUtil");

            return MethodHandles.publicLookup().findStatic(api, "markSpriteActive", type);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    public static boolean tracking() {
        return MARK != null;
    }

    public static void active(TextureAtlasSprite sprite) {
        if (MARK == null || sprite == null) {
            return;
        }

        try {
            MARK.invoke(sprite);
        } catch (Throwable ignored) {
            // Failures to mark are ignored.
        }
    }
}
