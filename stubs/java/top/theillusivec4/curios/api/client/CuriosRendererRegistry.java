// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The renderer each curio item is drawn with on the body, if any. */
public final class CuriosRendererRegistry {
    private static final Map<Item, ICurioRenderer> RENDERERS = new ConcurrentHashMap<>();

    private CuriosRendererRegistry() {
    }

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer.get());
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        return Optional.ofNullable(RENDERERS.get(item));
    }
}
