// Stand-in: a plain replacement for the game class net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener, written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads every .json file under a folder into a map keyed by the file's id without folder and extension. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final String EXTENSION = ".json";

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry
                : manager.listResources(directory, file -> file.getPath().endsWith(EXTENSION)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - EXTENSION.length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json != null && out.putIfAbsent(id, json) != null) {
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (IOException | JsonParseException | IllegalArgumentException e) {
                // A broken file is skipped, as the game does after logging it.
            }
        }
        return out;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
            ProfilerFiller profiler);

    @Override
    public CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor) {
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        // Unlike the game, no preparation barrier is waited on here, so apply starts as soon as
        // this listener's own prepare ends.
        return CompletableFuture.supplyAsync(() -> prepare(manager, profiler), backgroundExecutor)
                .thenAcceptAsync(files -> apply(files, manager, profiler), gameExecutor);
    }
}
