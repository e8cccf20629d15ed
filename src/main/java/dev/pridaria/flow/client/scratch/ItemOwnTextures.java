/*
 * Creates one DynamicTexture per sprite of an item composite entry, registers each under a unique
 * location, and counts their pixel bytes against a 128 MiB budget. make turns away entries that
 * are not own, are overlays, have a copy count other than one, or have sprites outside 1 to 2048
 * pixels per side. Set.upload copies each sprite's pixels out of the baked sheet, and Set.type
 * caches render types bound to a sprite's texture. Retiring a set queues it, and frame closes
 * queued sets two frames later, while clear closes every queued set at once.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Dedicated dynamic textures backing item composites, one per sprite,
 * kept within a total memory budget.
 */
final class ItemOwnTextures {
    private ItemOwnTextures() {
    }

    private static final long BUDGET = 128L << 20; // 128 MiB across all live sets

    private static final int MAX_SIDE = 2048;

    /**
     * Total size of the sets made and not yet closed, checked by make and lowered only in close.
     */
    private static long bytes;
    /**
     * Raised once per created set so that each set's locations differ from every other set's.
     */
    private static long sequence;

    // retired sets with the frame they were retired on; each is closed once
    // two frames have passed
    private static final ArrayDeque<Object[]> RETIRED = new ArrayDeque<>();

    static final class Set {
        private final ResourceLocation[] locations;
        private final DynamicTexture[] textures;
        private final long size;
        // per sprite, cached replacement render types
        private final List<Map<RenderType, RenderType>> types;
        private boolean retired;

        private Set(ResourceLocation[] locations, DynamicTexture[] textures, long size) {
            this.locations = locations;
            this.textures = textures;
            this.size = size;
            this.types = new ArrayList<>(locations.length);
            for (int i = 0; i < locations.length; i++) {
                types.add(new IdentityHashMap<>());
            }
        }

        RenderType type(int sprite, RenderType type) {
            if (retired || sprite < 0 || sprite >= locations.length) {
                return null;
            }
            var map = types.get(sprite);
            var known = map.get(type);
            // The containsKey check tells a cached null apart from a missing entry, so a null
            // result from replace is stored and not computed again.
            if (known == null && !map.containsKey(type)) {
                known = CompositeBodyMaterials.replace(type, locations[sprite]);
                map.put(type, known);
            }
            return known;
        }

        void upload(ItemComposites.Entry entry, int[] baked) {
            if (retired) {
                return;
            }
            for (int t = 0; t < textures.length; t++) {
                // in the baked sheet each sprite sits one pixel in from its slot
                var s = entry.sprites[t];
                var image = textures[t].m_117991_();
                if (image == null) {
                    continue;
                }
                for (int y = 0; y < s.height(); y++) {
                    // With a sheet width of 64 and a sprite at slot (10, 4), row y=0 starts at
                    // index (4+1+0)*64+10+1 = 331.
                    int row = (s.y() + 1 + y) * entry.width + s.x() + 1;
                    for (int x = 0; x < s.width(); x++) {
                        image.m_84988_(x, y, baked[row + x]);
                    }
                }
                textures[t].m_117985_();
            }
        }

        void retire() {
            if (retired) {
                return;
            }
            retired = true;
            // Stores the current frame count with the set, which frame later compares against.
            RETIRED.add(new Object[] { ModelCompositeTextures.FRAMES, this });
        }

        private void close() {
            var manager = Minecraft.m_91087_().m_91097_();
            for (var location : locations) {
                manager.m_118513_(location);
            }
            bytes -= size;
        }
    }

    static Set make(ItemComposites.Entry entry) {
        if (!entry.own || entry.overlay || entry.copies != 1 || entry.sprites.length == 0) {
            return null;
        }

        long size = 0;
        for (var s : entry.sprites) {
            if (s.width() < 1 || s.height() < 1 || s.width() > MAX_SIDE || s.height() > MAX_SIDE) {
                return null;
            }
            // Four bytes per pixel, so a 16x16 sprite adds 1024 bytes.
            size += 4L * s.width() * s.height();
        }
        // The check runs before any texture is created, so a refused entry leaves bytes and
        // sequence unchanged.
        if (bytes + size > BUDGET) {
            return null;
        }

        var locations = new ResourceLocation[entry.sprites.length];
        var textures = new DynamicTexture[entry.sprites.length];
        var manager = Minecraft.m_91087_().m_91097_();
        long id = ++sequence;

        for (int t = 0; t < locations.length; t++) {
            var s = entry.sprites[t];
            textures[t] = new DynamicTexture(new NativeImage(s.width(), s.height(), false));
            locations[t] = new ResourceLocation("bloodmarks", "item_own/" + id + "_" + t);
            manager.m_118495_(locations[t], textures[t]);
        }

        bytes += size;
        return new Set(locations, textures, size);
    }

    static void frame() {
        // A set retired at frame 10 stays open through frame 11 and closes on the first call at
        // frame 12 or later. The loop stops at the first set that is too young, because sets are
        // queued in the order they were retired.
        while (!RETIRED.isEmpty() && ModelCompositeTextures.FRAMES - (long) RETIRED.peekFirst()[0] >= 2) {
            ((Set) RETIRED.removeFirst()[1]).close();
        }
    }

    static void clear() {
        // Closes every queued set regardless of age; sets that were never retired stay registered.
        while (!RETIRED.isEmpty()) {
            ((Set) RETIRED.removeFirst()[1]).close();
        }
    }
}
