/*
 * Wraps a vertex consumer so texture coordinates are remapped into a model texture region before
 * they reach the target, while every other attribute is forwarded unchanged. When copies are
 * given, each group of `corners` vertices shares one copy, chosen from the first vertex's UV and
 * used to map V; the corner and copy fields carry this between calls, and next() must run after
 * each UV is mapped. `of` returns the Sodium-specific consumer when BulkWriter finds its writer
 * API fully implemented, otherwise this plain wrapper. The static remapUv methods apply the same
 * mapping in place on raw vertex memory.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.geometry.ModelTextureCopies;
import dev.pridaria.flow.geometry.ModelTextureRegion;

import java.lang.reflect.Modifier;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.system.MemoryUtil;

public class CompositeTextureConsumer implements VertexConsumer {
    final VertexConsumer target;
    final ModelTextureRegion region;
    final ModelTextureCopies copies;
    final int corners;
    /**
     * corner counts vertices within the current primitive, from 0 to corners - 1; copy is only
     * meaningful once corner 0 of that primitive has been mapped.
     */
    int corner, copy;

    CompositeTextureConsumer(final VertexConsumer target, final ModelTextureRegion region) {
        // With no copies, v() only calls region.v and next() never moves the counter, so the 4 has
        // no effect here.
        this(target, region, null, 4);
    }

    CompositeTextureConsumer(final VertexConsumer target, final ModelTextureRegion region, final ModelTextureCopies copies, final int corners) {
        this.target = target;
        this.region = region;
        this.copies = copies;
        // A count of 0 would never satisfy ++corner == corners, so only one copy would ever be
        // chosen; clamping to 1 makes every vertex choose its own.
        this.corners = Math.max(1, corners);
    }

    // The copy is chosen once per primitive, from its first corner's UV
    final float v(final float u, final float v) {
        if (copies == null) return region.v(v);
        if (corner == 0) copy = copies.copy(u, v);
        return copies.v(region, v, copy);
    }

    /**
     * Runs once per vertex, after its UV. With corners 4, vertices 0 to 3 share the copy picked at
     * vertex 0, and vertex 4 picks a new one.
     */
    final void next() {
        if (copies != null && ++corner == corners) corner = 0;
    }

    static VertexConsumer of(final VertexConsumer target, final ModelTextureRegion region) {
        return of(target, region, null, 4);
    }

    static VertexConsumer of(final VertexConsumer target, final ModelTextureRegion region, final ModelTextureCopies copies, final int corners) {
        return BulkWriter.PRESENT ? SodiumCompositeTextureConsumer.create(target, region, copies, corners) : new CompositeTextureConsumer(target, region, copies, corners);
    }

    @Override public VertexConsumer addVertex(final float x, final float y, final float z) { target.addVertex(x, y, z); return this; }
    @Override public VertexConsumer setColor(final int r, final int g, final int b, final int a) { target.setColor(r, g, b, a); return this; }
    /**
     * v() reads corner before next() increments it, so the first vertex of each primitive picks
     * the copy.
     */
    @Override public VertexConsumer setUv(final float u, final float v) { target.setUv(region.u(u), v(u, v)); next(); return this; }
    @Override public VertexConsumer setUv1(final int u, final int v) { target.setUv1(u, v); return this; }
    @Override public VertexConsumer setUv2(final int u, final int v) { target.setUv2(u, v); return this; }
    @Override public VertexConsumer setNormal(final float x, final float y, final float z) { target.setNormal(x, y, z); return this; }

    @Override
    public void addVertex(final float x, final float y, final float z, final int color, final float u, final float v, final int overlay, final int light, final float nx, final float ny, final float nz) {
        // This full-vertex path does not go through this wrapper's setUv, so it advances the
        // corner itself.
        target.addVertex(x, y, z, color, region.u(u), v(u, v), overlay, light, nx, ny, nz);
        next();
    }

    // Remaps UVs in place in a raw vertex buffer; returns the corner index to continue from
    static int remapUv(final long ptr, final int count, final int stride, final int offset, final int middle, final ModelTextureRegion region,
        final ModelTextureCopies copies, final int corners, int corner, final int[] copy) {
        // The long cast keeps count * stride from overflowing int on large buffers.
        for (long p = ptr, end = ptr + (long)count * stride; p < end; p += stride) {
            final float u = MemoryUtil.memGetFloat(p + offset), v = MemoryUtil.memGetFloat(p + offset + 4);
            // The copy lives in a one-element array so that, together with the returned corner, a
            // primitive split across two calls keeps its copy; with corners 4, six vertices from
            // corner 0 return 2, and copy[0] still holds the copy chosen at vertex 4.
            if (corner == 0) copy[0] = copies.copy(u, v);
            MemoryUtil.memPutFloat(p + offset, region.u(u));
            MemoryUtil.memPutFloat(p + offset + 4, copies.v(region, v, copy[0]));
            // A negative middle means there is no second UV pair; when present, that pair reuses
            // the copy from the primary pair instead of choosing one.
            if (middle >= 0) {
                MemoryUtil.memPutFloat(p + middle, region.u(MemoryUtil.memGetFloat(p + middle)));
                MemoryUtil.memPutFloat(p + middle + 4, copies.v(region, MemoryUtil.memGetFloat(p + middle + 4), copy[0]));
            }
            if (++corner == corners) corner = 0;
        }
        return corner;
    }

    static void remapUv(final long ptr, final int count, final int stride, final int offset, final ModelTextureRegion region) {
        // When the region maps UVs to themselves, the buffer is left untouched.
        if (region.identity()) return;
        for (long p = ptr + offset, end = p + (long)count * stride; p < end; p += stride) {
            MemoryUtil.memPutFloat(p, region.u(MemoryUtil.memGetFloat(p)));
            MemoryUtil.memPutFloat(p + 4, region.v(MemoryUtil.memGetFloat(p + 4)));
        }
    }

    static final class BulkWriter {
        static final String API = "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter";
        static final String WRITER = "dev.pridaria.flow.client.scratch.SodiumCompositeTextureConsumer";
        /**
         * Detection runs once, when BulkWriter is first initialized.
         */
        static final boolean PRESENT = present(API, WRITER);

        private BulkWriter() { }

        // True only if the writer API exists and the implementation overrides every abstract method of it
        static boolean present(final String api, final String writer) {
            final var loader = CompositeTextureConsumer.class.getClassLoader();
            try {
                final Class<?> type = Class.forName(api, false, loader), implementation = Class.forName(writer, true, loader);
                if (!type.isInterface() || !type.isAssignableFrom(implementation)) return false;
                for (final var method : type.getMethods()) {
                    // A method the implementation lacks makes getMethod throw, and one it inherits
                    // still abstract fails this check; either result yields false.
                    if (Modifier.isAbstract(method.getModifiers()) && Modifier.isAbstract(implementation.getMethod(method.getName(), method.getParameterTypes()).getModifiers()))
                        return false;
                }
                LogManager.getLogger("pridaria_flow")
                    .info("Composite bodies pass whole-quad vertex writes on to Embeddium's vertex writer");
                return true;
            } catch (final ReflectiveOperationException | LinkageError absent) { return false; }
        }
    }
}
