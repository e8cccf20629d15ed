// Stand-in: a plain replacement for the game interface net.minecraft.server.packs.resources.PreparableReloadListener, written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Reloads in two steps: preparing on the background executor, applying on the game executor. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);
}
