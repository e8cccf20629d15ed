/*
 * Keeps baked model images on GPU pages and hands out render type variants bound to those pages.
 * Each image lives in a slot of a page: on shared pages slots sit in a grid with a one-texel
 * margin, and direct pages hold one image at its own size. `publish` turns bake results into a
 * `Textures` set, reusing, updating in place or allocating handles and evicting idle ones when
 * budgets run out. Vertex UVs are remapped into the slot region either by deferred edits applied
 * in `beforeBuild` or by a wrapping consumer. Pins from draws, frame holds and leases keep a
 * retired handle alive until its last pin is released, and `frame` resets per-frame work and
 * holds.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.FrameShare;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelTextureCopies;
import dev.pridaria.flow.geometry.ModelTexturePageLayout;
import dev.pridaria.flow.geometry.ModelTextureRegion;
import dev.pridaria.flow.geometry.UvRemap;
import dev.pridaria.flow.mixin.BufferBuilderVertexAccessor;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * Packs baked model textures into shared or dedicated GL pages and hands out render type
 * variants bound to those pages.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class ModelCompositeTextures {
    /**
     * Caps on the number of live pages and live image handles; reaching either sends `allocate`
     * into eviction.
     */
    private static final int MAX_PAGES = 1024;
    private static final int MAX_IMAGES = 1024;
    /**
     * Budget for all page storage (256 MiB), checked against `gpuBytes`, the summed `bytes` of
     * every live page.
     */
    private static final long MAX_GPU_BYTES = 256L * 1024L * 1024L;
    /**
     * Budget (128 MiB) for the summed `bytes()` of every live image, tracked in `imageBytes`; one
     * image above it is refused outright.
     */
    private static final long MAX_IMAGE_BYTES = 128L * 1024L * 1024L;
    private static long gpuBytes;
    private static long imageBytes;
    /**
     * Largest reusable staging buffer in ints (1,048,576 words, 4 MiB); bigger uploads allocate
     * and free their own buffer.
     */
    private static final int MAX_STAGING_WORDS = 1024 * 1024;
    private static IntBuffer staging;

    /**
     * Default per-frame upload work budget (2.5 ms), also the value `frameBudget` holds before the
     * first frame event.
     */
    private static final long FRAME_WORK_NANOS = 2_500_000L;

    private static final FrameShare FRAME_SHARE =
            new FrameShare(800_000L, FRAME_WORK_NANOS, 4);

    /**
     * Budget for the current frame, compared with `frameWork` by `budget()`.
     */
    private static long frameBudget = FRAME_WORK_NANOS;

    /**
     * Access-ordered map (third argument true), so each `get` moves a handle to the end and
     * iteration runs from least to most recently touched; eviction relies on this order.
     */
    private static final LinkedHashMap<Long, Handle> images = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Live pages in creation order; `allocate` scans it for a page with a matching slot size and a
     * free slot.
     */
    private static final ArrayList<Page> pages = new ArrayList<>();

    /**
     * Handles pinned per render type by `keep`, all unpinned when `drawn` is called for that type.
     */
    private static final IdentityHashMap<RenderType, Set<Handle>> submitted =
            new IdentityHashMap<>();

    /**
     * Shared counter for both page texture names and handle ids, so neither repeats while the
     * class is loaded.
     */
    private static long sequence;

    // Estimated bake/upload cost spent this frame; see `frame`.
    private static long frameWork;

    // Diagnostic counters, reported periodically from `publish`.
    private static long uploads;
    private static long draws, reused, directDraws;
    private static long inPlaceUpdates;
    private static long reportedAt;
    private static long movedConsumers, straightRanges;
    /**
     * Frame counter advanced by `frame`; `Handle.usedFrame` is compared with it so touch work runs
     * once per frame.
     */
    static long FRAMES;

    /**
     * One image placed in one page slot. `alive` goes false only in `destroy`; `retired` marks a
     * handle to be destroyed once `pins` reaches zero.
     */
    static final class Handle {
        final long id;
        final Page page;
        final int slot;
        ModelTextureBake.Image image;
        final ModelTextureRegion region;
        boolean alive = true;
        boolean retired;
        /**
         * Count of outstanding pins from `keep`, `holdForFrame`, `directLease` and `publish`
         * reservations; eviction only takes handles at zero.
         */
        int pins;
        /**
         * Time of last use for eviction; a handle untouched for `KEEP_NANOS` (2 s) and unpinned
         * may be evicted.
         */
        long usedAt = System.nanoTime();
        long usedFrame = -1;

        Handle(long id, Page page, int slot, ModelTextureBake.Image image) {
            this.id = id;
            this.page = page;
            this.slot = slot;
            this.image = image;
            // Shared slots start one texel in to skip the margin. With 6 columns of 302-wide,
            // 302-tall slots, slot 7 gets x = (7 % 6) * 302 + 1 = 303 and y = (7 / 6) * 302 + 1 =
            // 303; the region height is the image's copy height.
            this.region = page.direct
                    ? ModelTextureRegion.identity(image.width(), image.height())
                    : new ModelTextureRegion(
                            (slot % page.columns) * page.slotWidth + 1,
                            (slot / page.columns) * page.slotHeight + 1,
                            image.width(), image.copyHeight(), page.width, page.height);
        }
    }

    /**
     * A GL texture registered with the texture manager and split into `capacity` equal slots laid
     * out by `layout`.
     */
    private static final class Page extends AbstractTexture {
        final ResourceLocation texture;
        final int width, height, slotWidth, slotHeight, columns, capacity;
        final boolean direct;
        final long bytes;
        /**
         * Bit per slot set while a handle holds it; an empty set makes `destroy` release the page.
         */
        final BitSet occupied = new BitSet();

        // Render type variants bound to this page's texture, cleared when the page is released.
        final IdentityHashMap<RenderType, RenderType> variants = new IdentityHashMap<>();

        Page(int sourceWidth, int sourceHeight, boolean direct) {
            this.direct = direct;
            ModelTexturePageLayout layout = layout(sourceWidth, sourceHeight, direct);
            this.width = layout.width();
            this.height = layout.height();
            this.bytes = layout.bytes();
            this.slotWidth = layout.slotWidth();
            this.slotHeight = layout.slotHeight();
            this.columns = layout.columns();
            this.capacity = layout.capacity();
            // Each page gets a fresh path from `sequence`, so registering never replaces an
            // existing page texture.
            this.texture = ResourceLocation.fromNamespaceAndPath(
                    "bloodmarks", "dynamic/composite_page/" + (++sequence));
        }

        @Override
        public void load(ResourceManager ignored) {
            // Allocates storage of the page size under the page's GL id; pixels come later through
            // `uploadPacked`. Filtering is set with blur and mipmaps off.
            TextureUtil.prepareImage(getId(), width, height);
            setFilter(false, false);
        }

        int free() {
            // Lowest unused slot, or -1 when every slot below `capacity` is taken.
            int slot = occupied.nextClearBit(0);
            return slot < capacity ? slot : -1;
        }
    }

    /** Immutable material map plus a small identity cache for repeated dynamic material lookups. */
    static final class Textures {
        /**
         * Immutable map from a texture name to its handle; `get` looks it up by the location's
         * string form.
         */
        final Map<String, Handle> materials;
        private final IdentityHashMap<ResourceLocation, Handle> byLocation =
                new IdentityHashMap<>();
        private final Handle[] handles;

        Textures(Map<String, Handle> materials) {
            // `Map.copyOf` makes the set immutable and rejects null keys or values; the array copy
            // lets `valid` loop without an iterator.
            this.materials = Map.copyOf(materials);
            this.handles = this.materials.values().toArray(Handle[]::new);
        }

        /**
         * False once any handle was destroyed or retired, signalling that the set must be
         * published again.
         */
        boolean valid() {
            for (Handle h : handles) if (!h.alive || h.retired) return false;
            return true;
        }

        Handle get(ResourceLocation original) {
            if (original == null) return null;
            Handle known = byLocation.get(original);
            // Misses are cached as null entries, so `containsKey` separates a cached miss from an
            // unseen location.
            if (known != null || byLocation.containsKey(original)) return known;
            known = materials.get(original.toString());
            // Only the first 64 distinct location objects are cached; later ones are looked up by
            // string every time.
            if (byLocation.size() < 64) byLocation.put(original, known);
            return known;
        }
    }

    private ModelCompositeTextures() {}

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        frameWork = 0L;
        frameStarted = System.nanoTime();
        // The new frame number makes every handle's `usedFrame` stale, so `variant` touches it
        // again once.
        FRAMES++;
        // Derive this frame's work budget from the frame share.
        frameBudget = FRAME_SHARE.frame(frameStarted);
        // The previous frame has fully submitted now, so last frame's vertex-remap records
        // are spent; start the next frame from a known-empty state.
        REMAPS.clear();
        // Handles held through `holdForFrame` during the previous frame lose that pin here.
        releaseFrame();
    }

    static long frameStarted = System.nanoTime();

    /** Whether this frame still has upload work budget left. */
    static boolean budget() {
        return frameWork < frameBudget;
    }

    /** Adds externally measured work to this frame's total. */
    static void captureCost(long nanos) {
        // Negative measurements are clamped to zero so they cannot give budget back.
        frameWork += Math.max(0L, nanos);
    }

    static boolean supported(RenderType type) {
        return CompositeBodyMaterials.supports(type);
    }

    static boolean variantSupported(RenderType original) {
        return CompositeBodyMaterials.supportsItem(original);
    }

    static RenderType variant(Handle handle, RenderType original) {
        if (handle == null || !handle.alive || handle.retired) return null;
        // LRU order and `usedAt` are refreshed at most once per frame per handle; the frame start
        // time is used so all touches in a frame share one timestamp.
        if (handle.usedFrame != FRAMES) {
            handle.usedFrame = FRAMES;
            // The result is ignored: the lookup only moves the handle to the recent end of the
            // access-ordered map.
            images.get(handle.id);
            handle.usedAt = frameStarted;
        }
        IdentityHashMap<RenderType, RenderType> variants = handle.page.variants;
        RenderType old = variants.get(original);
        if (old != null) return old;
        // A page caches at most 32 variants; past that, uncached types get null instead of a new
        // variant.
        if (variants.size() >= 32) return null;

        RenderType added = CompositeBodyMaterials.replace(original, handle.page.texture);
        // A null from `replace` is not cached, so the same type is tried again on the next call.
        if (added != null) variants.put(original, added);
        return added;
    }

    /**
     * Pending UV remaps per buffer builder. The actual edit is deferred to
     * {@link #beforeBuild}.
     */
    private static final IdentityHashMap<BufferBuilder, UvRemap> REMAPS =
            new IdentityHashMap<>();

    /** Returns a consumer whose UV0 coordinates are remapped into the handle's region. */
    static VertexConsumer consumer(
            MultiBufferSource source, VertexConsumer nativeConsumer, Handle handle,
            List<Object> opened) {
        return consumer(source, nativeConsumer, handle, opened, 4);
    }

    /** Vertices per primitive for the type's draw mode. */
    static int corners(RenderType type) {
        return type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4;
    }

    /** {@code corners} is the vertex count per primitive; copies are only applied to quads. */
    static VertexConsumer consumer(
            MultiBufferSource source, VertexConsumer nativeConsumer, Handle handle,
            List<Object> opened, int corners) {
        // Identity regions (direct pages) already match the image UVs, so no remap is needed.
        if (handle.region.identity()) return nativeConsumer;
        // Copies only apply to quads; triangle primitives get none.
        ModelTextureCopies copies = corners == 4 ? handle.image.copies() : null;

        // Exact class checks, not instanceof, so only a plain buffer source feeding a plain
        // builder takes the deferred path where vertex counts can be read.
        if (source != null
                && source.getClass() == MultiBufferSource.BufferSource.class
                && nativeConsumer.getClass() == BufferBuilder.class) {
            BufferBuilder builder = (BufferBuilder) nativeConsumer;
            straightRanges++;
            // The range opens at the builder's current vertex count; the remap is kept per builder
            // and applied in `beforeBuild`.
            UvRemap.Range range = REMAPS
                    .computeIfAbsent(builder, ignored -> new UvRemap())
                    .open(((BufferBuilderVertexAccessor) builder).bloodmarks$vertices(),
                            handle.region, copies, corners);
            // `opened` holds builder and range pairs in order, which `reopen` and `closeRanges`
            // read two entries at a time.
            opened.add(builder);
            opened.add(range);
            return builder;
        }

        // Other sources provide no begin/end ownership, so map each emitted vertex directly.
        movedConsumers++;
        return CompositeTextureConsumer.of(nativeConsumer, handle.region, copies, corners);
    }

    /**
     * Keeps using the newest open range when the consumer is the same builder; otherwise
     * opens a new one.
     */
    static VertexConsumer reopen(
            MultiBufferSource source, VertexConsumer nativeConsumer, Handle handle,
            List<Object> opened) {
        return reopen(source, nativeConsumer, handle, opened, 4);
    }

    static VertexConsumer reopen(
            MultiBufferSource source, VertexConsumer nativeConsumer, Handle handle,
            List<Object> opened, int corners) {
        int n = opened.size();
        // Only the last pair is checked: if it belongs to this same builder and its range is still
        // the builder's newest, vertices keep going into that range.
        if (n >= 2 && opened.get(n - 2) == nativeConsumer) {
            UvRemap remap = REMAPS.get(nativeConsumer);
            if (remap != null && remap.isLast((UvRemap.Range) opened.get(n - 1))) {
                return nativeConsumer;
            }
        }
        return consumer(source, nativeConsumer, handle, opened, corners);
    }

    static void closeRanges(List<Object> opened) {
        // Each range closes at the builder's current vertex count; the `i + 1` bound skips a
        // trailing unpaired entry.
        for (int i = 0; i + 1 < opened.size(); i += 2) {
            BufferBuilder builder = (BufferBuilder) opened.get(i);
            UvRemap.close((UvRemap.Range) opened.get(i + 1),
                    ((BufferBuilderVertexAccessor) builder).bloodmarks$vertices());
        }
        opened.clear();
    }

    /** Applies the builder's pending UV remap to its vertices before it is built. */
    public static void beforeBuild(BufferBuilder builder) {
        // Cheap exit for the common case of no pending remaps this frame.
        if (REMAPS.isEmpty()) return;
        // Removed before applying so each remap is used at most once per builder.
        UvRemap remap = REMAPS.remove(builder);
        if (remap == null || remap.isEmpty()) return;
        BufferBuilderVertexAccessor access = (BufferBuilderVertexAccessor) builder;
        int vertices = access.bloodmarks$vertices();
        VertexFormat format = access.bloodmarks$format();
        // Nothing is edited for an empty builder or a format without UV0.
        if (vertices <= 0 || format == null || !format.contains(VertexFormatElement.UV0)) return;
        int stride = format.getVertexSize();
        // The pointer is at the last vertex, so the start lies `vertices - 1` strides back; with 4
        // vertices of 32 bytes, first = pointer - 96 and the edited span is 128 bytes.
        long first = access.bloodmarks$vertexPointer() - (long) (vertices - 1) * stride;
        remap.apply(MemoryUtil.memByteBuffer(first, vertices * stride), vertices, stride,
                format.getOffset(VertexFormatElement.UV0));
    }

    /** Pins the handle until the render type is drawn. */
    static void pin(RenderType type, Handle handle) {
        keep(type, handle);
        draws++;
    }

    static void keep(RenderType type, Handle handle) {
        // The set makes repeat pins of one handle for one type count once, balanced by one unpin
        // in `drawn`.
        if (submitted.computeIfAbsent(type, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                .add(handle)) handle.pins++;
    }

    private static final Set<Handle> FRAME_HELD =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Idle time (2 s) an unpinned handle must exceed before `allocate` may evict it.
     */
    private static final long KEEP_NANOS = 2_000_000_000L;

    static void holdForFrame(Handle handle, boolean counted) {
        // Held at most once per frame; `releaseFrame` removes the pin at the next frame start.
        if (FRAME_HELD.add(handle)) handle.pins++;
        if (counted) draws++;
    }

    /** Releases the handles held for the previous frame. */
    private static void releaseFrame() {
        if (FRAME_HELD.isEmpty()) return;
        // The set is copied and emptied before unpinning, so it starts the new frame empty even if
        // an unpin destroys handles.
        ArrayList<Handle> held = new ArrayList<>(FRAME_HELD);
        FRAME_HELD.clear();
        for (Handle handle : held) unpin(handle);
    }

    public static void drawn(RenderType type) {
        // Removing the entry ensures a second `drawn` for the same type unpins nothing.
        Set<Handle> handles = submitted.remove(type);
        if (handles != null) for (Handle handle : handles) unpin(handle);
    }

    /** Pins the handle until the returned lease is closed. */
    static AutoCloseable directLease(Handle handle) {
        // Each lease must be closed exactly once; an extra close drives the count negative and
        // throws in `unpin`.
        handle.pins++;
        directDraws++;
        return () -> unpin(handle);
    }

    private static void unpin(Handle handle) {
        if (--handle.pins < 0) {
            throw new IllegalStateException("Unbalanced composite texture lease");
        }
        // Releasing the last pin of a retired handle completes its deferred destruction.
        if (handle.retired && handle.pins == 0) destroy(handle);
    }

    /**
     * Whether the most recent allocation was refused because no unpinned, idle image could be
     * evicted to make room.
     */
    static boolean refusedForSpace() {
        return refusedForSpace;
    }

    private static boolean refusedForSpace;

    /**
     * Publishes baked images as a texture set, reusing or updating the old set where possible.
     * Returns null when the work is refused.
     */
    static Textures publish(Textures old, ModelTextureBake.Result result, boolean direct) {
        // The flag only reports the current call; it is set again by `allocate` when eviction
        // finds no idle handle.
        refusedForSpace = false;
        // A null result or a spent frame budget refuses the work before any GL state is touched.
        if (result == null || !budget()) return null;
        RenderSystem.assertOnRenderThread();
        long start = System.nanoTime();
        LinkedHashMap<String, Handle> next = new LinkedHashMap<>();
        ArrayList<Handle> created = new ArrayList<>();
        ArrayList<Handle> reserved = new ArrayList<>();
        boolean complete = false;
        try {
            // Images bound for a direct page keep only their first copy.
            ArrayList<ModelTextureBake.Image> baked = new ArrayList<>(result.images().size());
            // An image counts as direct when the caller asks for direct or it is too large for
            // shared pages; such images are reduced to their first copy.
            for (ModelTextureBake.Image image : result.images())
                baked.add(image.copies() != null && direct(image, direct)
                        ? image.firstCopy() : image);
            // Fast path for one material replaced by one image: the old set is kept and, if the
            // pixels changed, rewritten in place in the same slot.
            if (old != null && old.materials.size() == 1 && baked.size() == 1) {
                ModelTextureBake.Image image = baked.get(0);
                Handle previous = old.materials.get(image.texture());
                // A pinned handle may still be drawn, so only an unpinned one of the same shape
                // is updated in place.
                if (previous == null || !previous.alive || previous.retired
                        || previous.pins != 0
                        || previous.page.direct != direct(image, direct)
                        || previous.image.width() != image.width()
                        || previous.image.height() != image.height()
                        || previous.image.copyHeight() != image.copyHeight()) {
                    // ordinary allocation path below
                } else {
                    // Equal pixels need no upload; the handle is only touched in the LRU order
                    // below.
                    if (same(previous.image, image)) {
                        reused++;
                    } else {
                        upload(previous, image);
                        previous.image = image;
                        uploads++;
                        inPlaceUpdates++;
                    }
                    images.get(previous.id);
                    complete = true;
                    return old;
                }
            }
            for (ModelTextureBake.Image image : baked) {
                Handle previous = old == null ? null : old.materials.get(image.texture());
                if (previous != null && previous.alive && !previous.retired
                        && previous.page.direct == direct(image, direct)
                        && same(previous.image, image)) {
                    // Reused handles are pinned during the call so that eviction while allocating
                    // a later image cannot destroy them; the pin is dropped in the finally block.
                    previous.pins++;
                    reserved.add(previous);
                    next.put(image.texture(), previous);
                    reused++;
                    continue;
                }

                // New handles are pinned for the same reason; any allocation failure refuses the
                // whole publish and the finally block retires what was created.
                Handle handle = allocate(image, direct(image, direct));
                if (handle == null) return null;
                created.add(handle);
                handle.pins++;
                reserved.add(handle);
                next.put(image.texture(), handle);
                upload(handle);
                uploads++;
            }
            // Old handles not carried over are retired; pinned ones stay until their last pin is
            // released.
            if (old != null) for (Handle h : old.materials.values()) if (!next.containsValue(h)) retire(h);
            complete = true;
            return new Textures(next);
        } finally {
            // On refusal or an exception, new handles are retired before their reservation pins
            // are dropped, so they are destroyed at once.
            if (!complete) for (Handle h : created) retire(h);
            for (Handle h : reserved) unpin(h);
            // Elapsed time is charged to the frame even when the publish was refused.
            frameWork += System.nanoTime() - start;
            long now = System.nanoTime();
            // Counters are logged at most once every 10 seconds.
            if (now - reportedAt > 10_000_000_000L) {
                reportedAt = now;
                int directPages = 0;
                for (Page page : pages) {
                    if (page.direct) directPages++;
                }
                LogUtils.getLogger().info(
                        "[Blood Bits texture renderer] images={} pages={} direct_pages={} "
                                + "moved_uv_consumers={} straight_uv_ranges={} gpu_bytes={} uploads={} reused={} material_draws={} direct_draws={} in_place_updates={}",
                        images.size(), pages.size(), directPages, movedConsumers, straightRanges,
                        gpuBytes, uploads, reused, draws, directDraws, inPlaceUpdates);
            }
        }
    }

    private static boolean direct(ModelTextureBake.Image image, boolean direct) {
        // Images wider than 512 or with a copy height above 512 always get a direct page.
        return direct || image.width() > 512 || image.copyHeight() > 512;
    }

    /**
     * Shared pages add a one-texel margin around each slot; a direct page holds a single image
     * at its own size.
     */
    private static ModelTexturePageLayout layout(int width, int height, boolean direct) {
        // Direct pages are one image-sized slot: one column, capacity one.
        if (direct) return new ModelTexturePageLayout(width, height, width, height, 1, 1);
        if (width > 256 || height > 256) {
            // Images up to 512 wide and 1026 tall get a 2048-square page. A 300 by 600 image has
            // 302 by 602 slots, 2048 / 302 = 6 columns, 2048 / 602 = 3 rows, so capacity 18.
            if (width <= 512 && height <= 1026) {
                int slotWidth = width + 2;
                int slotHeight = height + 2;
                int columns = 2048 / slotWidth;
                return new ModelTexturePageLayout(2048, 2048, slotWidth, slotHeight, columns,
                        columns * (2048 / slotHeight));
            }
        }
        return ModelTexturePageLayout.of(width, height);
    }

    private static Handle allocate(ModelTextureBake.Image image, boolean direct) {
        ModelTexturePageLayout layout = layout(image.width(), image.height(), direct);
        // An image that can never fit either budget is refused without eviction, and
        // `refusedForSpace` stays false.
        if (layout.bytes() > MAX_GPU_BYTES || image.bytes() > MAX_IMAGE_BYTES) return null;
        Page page = null;
        while (true) {
            for (Page candidate : pages) {
                // A page matches only when its slot equals the image size plus the two-texel
                // margin (exact size for direct pages) and it has a free slot.
                if (candidate.direct == direct
                        && candidate.slotWidth == image.width() + (direct ? 0 : 2)
                        && candidate.slotHeight == image.height() + (direct ? 0 : 2)
                        && candidate.free() >= 0) {
                    page = candidate;
                    break;
                }
            }
            // Besides a page, there must be room for one more image in both the count cap and the
            // image-byte budget.
            boolean capacity = images.size() < MAX_IMAGES
                    && imageBytes + image.bytes() <= MAX_IMAGE_BYTES;
            if (capacity && (page != null
                    || (pages.size() < MAX_PAGES && gpuBytes + layout.bytes() <= MAX_GPU_BYTES))) {
                break;
            }

            Handle victim = null;
            long now = System.nanoTime();
            // Scans from least recently touched, so the victim is the oldest unpinned handle idle
            // for more than 2 s.
            for (Handle h : images.values())
                if (h.pins == 0 && now - h.usedAt > KEEP_NANOS) { victim = h; break; }
            if (victim == null) {
                refusedForSpace = true;
                return null;
            }
            // An unpinned victim is destroyed at once, which can release a page, so the page
            // search restarts from scratch.
            retire(victim);
            page = null;
        }

        if (page == null) {
            // A page larger than the GPU's texture size limit is refused after eviction has
            // already run.
            if (RenderSystem.maxSupportedTextureSize() < Math.max(layout.width(), layout.height()))
                return null;
            page = new Page(image.width(), image.height(), direct);
            // Registering the page runs its `load`, which binds textures; the active unit and
            // binding on unit 0 are saved and restored around it.
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try {
                Minecraft.getInstance().getTextureManager().register(page.texture, page);
                pages.add(page);
                gpuBytes += page.bytes;
            } finally {
                RenderSystem.bindTexture(bound);
                RenderSystem.activeTexture(active);
            }
        }

        // A matched page has a free slot by the search condition, and a new page has none taken,
        // so `slot` is not -1 here.
        int slot = page.free();
        page.occupied.set(slot);
        Handle handle = new Handle(++sequence, page, slot, image);
        images.put(handle.id, handle);
        imageBytes += image.bytes();
        return handle;
    }

    private static void upload(Handle handle) {
        upload(handle, handle.image);
    }

    /** Reuses one native staging buffer up to MAX_STAGING_WORDS; larger uploads get a temporary one. */
    private static IntBuffer staging(int words) {
        // Oversized requests get a temporary buffer that `upload` frees afterwards.
        if (words > MAX_STAGING_WORDS) return MemoryUtil.memAllocInt(words);
        if (staging == null || staging.capacity() < words) {
            IntBuffer grown = MemoryUtil.memAllocInt(Math.min(MAX_STAGING_WORDS,
                    Math.max(1, Integer.highestOneBit(words - 1) << 1)));
            MemoryUtil.memFree(staging);
            staging = grown;
        }
        // The returned view is limited to the requested words.
        return staging.clear().limit(words);
    }

    private static void upload(Handle handle, ModelTextureBake.Image image) {
        RenderSystem.assertOnRenderThread();
        // Shared pages upload the image with its one-texel margin; direct pages upload just the
        // image.
        boolean guard = !handle.page.direct;
        int words = image.uploadWords(guard);
        IntBuffer pixels = staging(words);

        try {
            image.copyUpload(pixels, guard);
            // Limit to the words written and rewind for the upload.
            pixels.flip();
            uploadPacked(handle, pixels, guard ? 1 : 0);
        } finally {
            // Only a temporary oversized buffer is freed; the reusable staging buffer stays.
            if (pixels != staging) MemoryUtil.memFree(pixels);
        }
    }

    private static void uploadPacked(Handle handle, IntBuffer pixels, int guard) {
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int swap = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
        // With a pixel unpack buffer bound, GL reads the pointer as an offset into it, so it is
        // unbound for this upload and rebound afterwards.
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Rows are read tightly packed with the upload width, no skipped rows or pixels, and
            // no byte swapping; each caller setting is restored in the finally block.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);

            handle.page.bind();
            // Nearest filtering on both axes, so sampling does not blend texels.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Edge clamping is set only on shared pages.
            if (guard != 0) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            }

            // The margin starts one texel before the region, so the upload covers the whole slot;
            // direct pages upload at the region origin.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                    handle.region.x() - guard, handle.region.y() - guard,
                    handle.page.slotWidth, handle.page.slotHeight,
                    GL11.GL_RGBA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        } finally {
            // Restores every captured unpack setting, buffer binding, texture binding and active
            // unit, even if the upload threw.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, swap);
            if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            RenderSystem.bindTexture(bound);
            RenderSystem.activeTexture(active);
        }
    }

    private static boolean same(ModelTextureBake.Image a, ModelTextureBake.Image b) {
        return a.samePixels(b);
    }

    static void release(Textures textures) {
        // Retiring defers destruction of pinned handles until their pins are released.
        if (textures != null) for (Handle h : textures.materials.values()) retire(h);
    }

    private static void retire(Handle h) {
        if (!h.alive) return;
        // Marked first so that a later `unpin` to zero destroys it.
        h.retired = true;
        if (h.pins == 0) destroy(h);
    }

    private static void destroy(Handle h) {
        if (!h.alive) return;
        h.alive = false;
        // Frees the handle's slot and budget; when the slot was the page's last one the page is
        // released and its cached variants dropped.
        images.remove(h.id);
        imageBytes -= h.image.bytes();
        h.page.occupied.clear(h.slot);
        if (h.page.occupied.isEmpty()) {
            pages.remove(h.page);
            gpuBytes -= h.page.bytes;
            Minecraft.getInstance().getTextureManager().release(h.page.texture);
            // Drop the variants bound to the released page.
            h.page.variants.clear();
        }
    }

    /** Releases every image and page and resets the bookkeeping. */
    static void clear() {
        // Pins in `submitted` and `FRAME_HELD` are dropped without unpinning, so each handle's
        // count is zeroed directly before it is destroyed.
        submitted.clear();
        FRAME_HELD.clear();
        // Destroying every handle empties every page, so each page is released too; the copy
        // avoids changing `images` while iterating it.
        for (Handle h : new ArrayList<>(images.values())) {
            h.pins = 0;
            destroy(h);
        }
        // The staging buffer is freed and recreated on the next upload.
        MemoryUtil.memFree(staging);
        staging = null;
        images.clear();
        imageBytes = 0L;
        gpuBytes = 0L;
        reportedAt = uploads = inPlaceUpdates = directDraws = reused = draws = 0L;
        frameWork = 0L;
    }
}
