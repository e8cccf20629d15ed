// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer each block entity type is drawn with, as the game and other mods register them. */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, Supplier<? extends BlockEntityRenderer<?>>> PROVIDERS = new ConcurrentHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, Supplier<? extends BlockEntityRenderer<T>> provider) {
        PROVIDERS.put(type, provider);
    }

    static BlockEntityRenderer<?> create(BlockEntityType<?> type) {
        Supplier<? extends BlockEntityRenderer<?>> provider = type == null ? null : PROVIDERS.get(type);
        return provider == null ? null : provider.get();
    }
}
