/*
 * Draws short looping clips from sprite sheets, driven by a JSON index in the resources that maps
 * each key to a clip description. The index is read once on first use, and each clip's JPEG sheet
 * is loaded on first draw. The sheet is decoded through STB into a NativeImage, registered as a
 * dynamic texture and cached by clip name. Names that fail to load go into MISSING and are never
 * retried. release drops the textures and the cache so the next draw reloads them; MISSING and the
 * index stay as they are.
 */
package dev.pridaria.flow.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.PridaRiaFlow;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** The clips on the settings' help dialogs, played from JPEG sprite sheets in the resources. */
public final class SettingClips {
    private SettingClips() {}

    /**
     * width and height are the size of one frame in sheet pixels, columns is the number of frames
     * per sheet row, and sheetWidth/sheetHeight come from the decoded image so the blit can scale
     * texture coordinates to it.
     */
    private record Clip(ResourceLocation texture, int frames, int columns,
                        int width, int height, int fps, boolean split, int sheetWidth, int sheetHeight) {}

    /**
     * Null until the first index() call; after that it is never re-read, even if it ended up
     * empty.
     */
    private static Map<String, JsonObject> index;
    private static final Map<String, Clip> LOADED = new HashMap<>();
    /**
     * release does not clear this set, so a name that failed once keeps drawing as an empty box.
     */
    private static final Set<String> MISSING = new HashSet<>();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("bloodmarks", path);
    }

    private static Map<String, JsonObject> index() {
        if (index != null) {
            return index;
        }
        // The map is assigned before reading, so an exception still leaves a non-null map and the
        // read is not retried; entries parsed before the failure stay in it.
        index = new HashMap<>();
        try {
            var resource = Minecraft.getInstance().getResourceManager().getResource(id("clips/index.json"));
            if (resource.isPresent()) {
                try (var reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                    var root = JsonParser.parseReader(reader).getAsJsonObject();
                    for (var entry : root.entrySet()) {
                        if (entry.getValue().isJsonObject()) {
                            index.put(entry.getKey(), entry.getValue().getAsJsonObject());
                        }
                    }
                }
            }
        } catch (Exception error) {
            PridaRiaFlow.LOGGER.warn("Blood Bits could not read its settings' clips", error);
        }
        return index;
    }

    public static boolean has(String key) {
        return index().containsKey(key);
    }

    /** Draws the keyed clip inside the given box; false (and nothing) when there is none. */
    static boolean draw(GuiGraphics graphics, Font font,
                        String key, int left, int top, int width, int height) {
        var entry = index().get(key);
        if (entry == null) {
            return false;
        }
        var clip = load(entry);
        // The black border is drawn one pixel outside the box, and it is drawn even when the clip
        // failed to load, so a missing clip shows as a black frame.
        graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1, 0xFF000000);
        if (clip == null) {
            // The result is true because the key exists: the caller still gets a clip slot, just
            // an empty one.
            return true;
        }
        // The frame follows the wall clock, looping over the sheet.
        int frame = (int) (Util.getMillis() * clip.fps() / 1000L % clip.frames());
        int column = frame % clip.columns();
        int row = frame / clip.columns();
        // The frame-sized source region at (column*width, row*height) is stretched to fill the
        // box.
        graphics.blit(clip.texture(), left, top, width, height,
                column * clip.width(), row * clip.height(), clip.width(), clip.height(),
                clip.sheetWidth(), clip.sheetHeight());
        if (clip.split()) {
            graphics.drawString(font, Component.translatable("bloodmarks.help.clip.on"), left + 4, top + 4, 0xFFFFFF);
            var off = Component.translatable("bloodmarks.help.clip.off");
            // Right-aligned: the text starts its own width plus 4 pixels of padding in from the
            // box's right edge.
            graphics.drawString(font, off, left + width - 4 - font.width(off), top + 4, 0xFFFFFF);
            graphics.fill(left + width / 2, top, left + width / 2 + 1, top + height, 0x80FFFFFF);
        }
        return true;
    }

    /**
     * Clips are cached by their "clip" name, not by key, so several keys that name the same sheet
     * share one texture.
     */
    private static Clip load(JsonObject entry) {
        var name = entry.get("clip").getAsString();
        var loaded = LOADED.get(name);
        // This returns the cached clip, or null for a name already known to be missing, without
        // touching resources again.
        if (loaded != null || MISSING.contains(name)) {
            return loaded;
        }
        try {
            var resource = Minecraft.getInstance().getResourceManager().getResource(id("clips/" + name + ".jpg"));
            if (resource.isEmpty()) {
                MISSING.add(name);
                return null;
            }
            byte[] bytes;
            try (var input = resource.get().open()) {
                bytes = input.readAllBytes();
            }
            var image = decode(bytes);
            var texture = id("dynamic/clip_" + name);
            Clip clip;
            // Until the texture owns the image, a missing or mistyped JSON field would leak it;
            // this closes the image before rethrowing to the outer catch.
            try {
                clip = new Clip(texture, entry.get("frames").getAsInt(),
                        entry.get("columns").getAsInt(),
                        entry.get("width").getAsInt(), entry.get("height").getAsInt(),
                        Math.max(1, entry.get("fps").getAsInt()),
                        entry.has("split") && entry.get("split").getAsBoolean(),
                        image.getWidth(), image.getHeight());
            } catch (RuntimeException error) {
                image.close();
                throw error;
            }
            // From here on the registered DynamicTexture holds the image.
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
            LOADED.put(name, clip);
            return clip;
        } catch (Exception error) {
            // Any failure, decoding included, marks the name missing so it is not re-read on every
            // frame.
            MISSING.add(name);
            PridaRiaFlow.LOGGER.warn("Blood Bits could not read the clip {}", name, error);
            return null;
        }
    }

    // stbi gives RGBA bytes; NativeImage takes 0xAABBGGRR ints.
    private static NativeImage decode(byte[] bytes) {
        // STB reads from an off-heap buffer; the outer finally frees it on every path.
        var input = MemoryUtil.memAlloc(bytes.length);
        try (var stack = MemoryStack.stackPush()) {
            input.put(bytes).flip();
            var width = stack.mallocInt(1);
            var height = stack.mallocInt(1);
            var channels = stack.mallocInt(1);
            // Four channels are requested, so every pixel takes four bytes whatever the JPEG
            // holds; the fourth byte is not read.
            var pixels = STBImage.stbi_load_from_memory(input, width, height, channels, 4);
            if (pixels == null) {
                throw new IllegalStateException("Could not decode a clip: " + STBImage.stbi_failure_reason());
            }
            try {
                int w = width.get(0), h = height.get(0);
                var image = new NativeImage(w, h, false);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // For example, with w 256, pixel (3, 2) starts at byte (2*256+3)*4 = 2060.
                        int i = (y * w + x) * 4;
                        int r = pixels.get(i) & 255, g = pixels.get(i + 1) & 255, b = pixels.get(i + 2) & 255;
                        // Alpha is forced opaque. For example, R 0x11, G 0x22, B 0x33 become
                        // 0xFF332211.
                        image.setPixelRGBA(x, y, 0xFF000000 | b << 16 | g << 8 | r);
                    }
                }
                return image;
            } finally {
                // The STB pixels can be freed before returning because every pixel has already
                // been copied into the image.
                STBImage.stbi_image_free(pixels);
            }
        } finally {
            MemoryUtil.memFree(input);
        }
    }

    /** Frees the registered clips; they re-create on demand. */
    static void release() {
        for (var clip : LOADED.values()) {
            Minecraft.getInstance().getTextureManager().release(clip.texture());
        }
        LOADED.clear();
    }
}
