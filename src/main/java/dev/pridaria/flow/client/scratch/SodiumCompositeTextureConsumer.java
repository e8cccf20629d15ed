/*
 * Wraps a vertex consumer so that vertex blocks pushed in bulk through Sodium's writer interface
 * also get their texture coordinates remapped into a model texture region before being forwarded.
 * UV0 is always remapped when present, and Iris's mid-texture element is remapped too when it can
 * be found by reflection. With copies supplied, remapping follows a copy and corner sequence that
 * carries over from one block to the next through the inherited copy and corner fields; without
 * copies, only the region is applied. Intrinsic support is reported from the target, not from this
 * wrapper.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.pridaria.flow.geometry.ModelTextureCopies;
import dev.pridaria.flow.geometry.ModelTextureRegion;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;

/** The Sodium-targeted sibling of {@link CompositeTextureConsumer}: it also remaps UVs of vertex blocks pushed
 *  through Sodium's {@link VertexBufferWriter} before forwarding them to the target. */
final class SodiumCompositeTextureConsumer extends CompositeTextureConsumer implements VertexBufferWriter {
    private SodiumCompositeTextureConsumer(

        VertexConsumer target, ModelTextureRegion region,
        ModelTextureCopies copies, int corners

    ) {
        super(target, region, copies, corners);
    }
    /**
     * Defaults to no copies and four corners per primitive.
     */
    static VertexConsumer create(VertexConsumer target, ModelTextureRegion region) {
        return create(target, region, null, 4);
    }
    static VertexConsumer create(

        VertexConsumer target, ModelTextureRegion region, ModelTextureCopies copies, int corners

    ) {
        return new SodiumCompositeTextureConsumer(
            target, region, copies, corners);
    }

    /**
     * One-element holder through which remapUv hands back the updated copy index while its return
     * value carries the corner.
     */
    private final int[] blockCopy = new int[1];

    /**
     * False unless the target is itself a Sodium writer that supports intrinsics.
     */
    @Override public boolean canUseIntrinsics() {
        return target instanceof VertexBufferWriter writer && writer.canUseIntrinsics();
    }

    @Override public boolean canUseIntrinsics(VertexFormat format) {
        return target instanceof VertexBufferWriter writer
            && writer.canUseIntrinsics(format);
    }

    @Override public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
        int stride = format.getVertexSize();
        VertexFormatElement middle = ShaderFormats.MID_TEXTURE;
        if (copies != null && format.contains(VertexFormatElement.UV0)) {
            // copy and corner are saved after each block, so the next push continues the same
            // copy sequence.
            blockCopy[0] = copy;
            corner = remapUv(ptr, count, stride, format.getOffset(VertexFormatElement.UV0),
                middle != null && format.contains(middle)
                    ? format.getOffset(middle) : -1, region, copies, corners, corner, blockCopy);
            copy = blockCopy[0];
        } else {
            // Without copies, each coordinate set is remapped against the region alone, with no
            // corner or copy tracking.
            if (format.contains(VertexFormatElement.UV0))
                remapUv(ptr, count, stride, format.getOffset(VertexFormatElement.UV0), region);
            if (middle != null && format.contains(middle))
                remapUv(ptr, count, stride, format.getOffset(middle), region);
        }
        ((VertexBufferWriter) target).push(stack, ptr, count, format);
    }

    /** Iris's mid-texture element, remapped like UV0 when present. Null when Iris or the field is absent, or when
     *  the element is not a 2-float element. */
    private static final class ShaderFormats {
        /**
         * Resolved once, when this holder class is first used during a push, rather than when the
         * outer class loads.
         */
        static final VertexFormatElement MID_TEXTURE = middle();

        /**
         * Any failure to find or read the Iris field, including linkage errors, is reported as
         * null so the consumer still works without Iris.
         */
        private static VertexFormatElement middle() {
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", true,
                    SodiumCompositeTextureConsumer.class.getClassLoader());

                return iris.getField("MID_TEXTURE_ELEMENT").get(null) instanceof
                    VertexFormatElement middle
                    && middle.type() == VertexFormatElement.Type.FLOAT
                    && middle.count() == 2 ? middle : null;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
                return null;
            }
        }
    }
}
