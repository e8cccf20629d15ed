/*
 * Lists every PNG under "textures" in the resource manager as entries sorted by a normalized key,
 * skipping any file whose key cannot be normalized. For one entry, preview reads the PNG's size
 * and its optional .mcmeta "animation" block to work out the frame size, whether it is animated
 * and which frame comes first. It then checks that the frames tile the image and that the first
 * frame exists.
 */
package dev.pridaria.flow.client;

import com.google.gson.JsonParser;

import dev.pridaria.flow.geometry.TextureRuleSet;
import dev.pridaria.flow.geometry.TextureSelection;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

final class SettingsTextures {
    private SettingsTextures(){}
    record Entry(String key, ResourceLocation file){}
    record Preview(TextureSelection.Size image, TextureSelection.Size frame, boolean animated, int firstFrame){}

    static List<Entry> catalog(ResourceManager resources) {
        // The TreeMap sorts entries by key; when two files normalize to the same key, the one
        // listed later replaces the earlier.
        TreeMap<String, Entry> entries = new TreeMap<>();
        for (ResourceLocation file : resources.listResources("textures", item -> item.getPath().endsWith(".png")).keySet()) {
            try {
                String key = TextureRuleSet.normalizeKey(file.toString());
                entries.put(key, new Entry(key, file));
            } catch (RuntimeException ignored) {
            }
        }
        return List.copyOf(entries.values());
    }

    /**
     * This throws if the file has gone (orElseThrow), cannot be read, or fails either frame check.
     */
    static Preview preview(ResourceManager resources, Entry entry) throws Exception {
        TextureSelection.Size source;
        try (var input = resources.getResource(entry.file()).orElseThrow().open()) {
            source = TextureSelection.png(input);
        }
        // The defaults treat the whole image as one still frame starting at index 0.
        int width = source.width(), height = source.height(), first = 0;
        boolean animated = false;
        var metaFile = ResourceLocation.parse(entry.file() + ".mcmeta");
        var metadata = resources.getResource(metaFile);
        if (metadata.isPresent()) try (var input = new InputStreamReader(metadata.get().open(), StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(input).getAsJsonObject();
            if (root.has("animation")) {
                animated = true;
                var animation = root.getAsJsonObject("animation");
                // -1 marks a missing field, and any non-positive value counts as absent.
                int animationWidth = animation.has("width") ? animation.get("width").getAsInt() : -1;
                int animationHeight = animation.has("height") ? animation.get("height").getAsInt() : -1;
                if (animationWidth > 0) {
                    width = animationWidth;
                    height = animationHeight > 0 ? animationHeight : source.height();
                } else if (animationHeight > 0) {
                    width = source.width();
                    height = animationHeight;
                } else {
                    // With neither size given, frames are squares: a 16×64 strip gives 16×16
                    // frames, four of them stacked.
                    width = height = Math.min(source.width(), source.height());
                }
                if (animation.has("frames") && animation.getAsJsonArray("frames").size() > 0) {
                    var frame = animation.getAsJsonArray("frames").get(0);
                    // A frames entry may be a bare index or an object with "index"; only the first
                    // entry is used.
                    first = frame.isJsonObject() ? frame.getAsJsonObject().get("index").getAsInt() : frame.getAsInt();
                }
            }
        }
        // Frames must fit the image and tile it exactly: a 16×48 image with 16×32 frames fails
        // because 48 % 32 is 16.
        if (width > source.width() || height > source.height() || source.width() % width != 0 || source.height() % height != 0) {
            throw new IllegalArgumentException("Invalid animation frame size");
        }
        // The frame count is columns times rows: 16×64 with 16×16 frames gives 1*4 = 4, so first
        // must be 0 to 3.
        if (first < 0 || first >= (source.width() / width) * (source.height() / height)) {
            throw new IllegalArgumentException("Invalid animation frame");
        }
        return new Preview(source, new TextureSelection.Size(width, height), animated, first);
    }
}
