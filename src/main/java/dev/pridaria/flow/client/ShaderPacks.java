/*
 * Detects by reflection whether a shader pack is active, looking up the shader API class by name
 * only once and binding method handles to its singleton. active() caches the answer for 100 ms.
 * shadowPass() also needs the optional shadow-pass handle and gives false unless active() is true.
 * A handle whose call throws is set to null and stays null for the rest of the session.
 */
package dev.pridaria.flow.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Whether a shader pack is rendering, queried through reflection with a cached handle, so the
 * mod carries no hard dependency on Iris. */
public final class ShaderPacks {
    private ShaderPacks() {}

    /**
     * Bound to the API's singleton instance; null when no API class was found or after a call
     * failed.
     */
    private static MethodHandle inUse;
    private static MethodHandle shadow;
    /**
     * This makes the class lookup run only once, even when no API is found.
     */
    private static boolean looked;
    private static boolean active;
    /**
     * 0 means never checked, which forces the first query.
     */
    private static long checkedAt;

    // The shader state is re-queried at most this often.
    private static final long RECHECK_NANOS = 100_000_000L;

    /** Whether a shader pack is in use, cached between checks. */
    public static boolean active() {
        long now = System.nanoTime();
        // For example, if the last check was at 1_000_000_000 ns, a call at 1_050_000_000 reuses
        // the cached answer, and one at 1_150_000_000 queries again.
        if (now - checkedAt > RECHECK_NANOS || checkedAt == 0L) {
            checkedAt = now;
            active = query();
        }
        return active;
    }

    public static boolean shadowPass() {
        if (shadow == null || !active()) {
            return false;
        }
        try {
            // invokeExact requires the (boolean) cast to match the handle's bound ()boolean type
            // exactly.
            return (boolean) shadow.invokeExact();
        } catch (Throwable failure) {
            // The handle failed; stop using it.
            shadow = null;
            return false;
        }
    }

    private static boolean query() {
        if (!looked) {
            looked = true;
            // The two package names are tried in order, and the first that resolves ends the loop.
            for (String api : new String[]{"net.irisshaders.iris.api.v0.IrisApi",
                    "net.coderbot.iris.api.v0.IrisApi"}) {
                try {
                    var iris = Class.forName(api);
                    Object instance = iris.getMethod("getInstance").invoke(null);
                    inUse = MethodHandles.publicLookup()
                            .findVirtual(iris, "isShaderPackInUse", MethodType.methodType(boolean.class))
                            .bindTo(instance);
                    // The shadow method is looked up separately, so if it is missing, inUse still
                    // works.
                    try {
                        shadow = MethodHandles.publicLookup()
                                .findVirtual(iris, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                                .bindTo(instance);
                    } catch (ReflectiveOperationException | LinkageError | RuntimeException older) {
                        shadow = null;
                    }
                    break;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
                    // Clearing inUse leaves no handle from a candidate that failed partway before
                    // the next one is tried.
                    inUse = null;
                }
            }
        }
        if (inUse == null) {
            return false;
        }
        try {
            return (boolean) inUse.invokeExact();
        } catch (Throwable failure) {
            // Because looked stays true, query returns false from now on.
            inUse = null;
            return false;
        }
    }

}
