package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Particle billboard vertices written directly as bytes, instead of through {@link VertexConsumer}.
 *
 * <p>Vertices are staged in a native-order scratch buffer and handed to the builder in one {@code putBulkData} call
 * on {@link #flush}. This is only used when the particle vertex format has the known layout; otherwise
 * {@link #begin} opens no target and nothing is written here. Staged bytes are only ever poured into the builder the
 * frame was opened for.
 */
final class BillboardVertices {

    /** Position[3] + UV0[2] + colour[4] + lightmap[2]. */
    static final int VERTEX_BYTES = 28;

    /** Whether the live particle format has the layout above, by size and element list. */
    static final boolean SUPPORTED = DefaultVertexFormat.f_85813_.m_86020_() == VERTEX_BYTES
            && DefaultVertexFormat.f_85813_.m_86023_().equals(List.of(
                DefaultVertexFormat.f_85804_, DefaultVertexFormat.f_85806_,
                DefaultVertexFormat.f_85805_, DefaultVertexFormat.f_85808_));

    /** Initially room for 2048 quads; grows on demand. */
    private static ByteBuffer scratch = ByteBuffer.allocateDirect(2048 * 4 * VERTEX_BYTES)
            .order(ByteOrder.nativeOrder());
    /**
     * Null when no frame is open or the layout is unsupported; writes is then false for every
     * buffer.
     */
    private static BufferBuilder target;

    private BillboardVertices() {
    }

    /** Opens a frame for {@code buffer}, the only builder any vertex this frame can be written for. */
    static void begin(final BufferBuilder buffer) {
        scratch.clear();
        // With an unsupported layout no target is set, so nothing is staged this frame.
        target = SUPPORTED ? buffer : null;
    }

    /**
     * Whether this buffer's vertices are staged here: only true for the builder the current frame was opened for.
     */
    static boolean writes(final VertexConsumer buffer) {
        // The null check keeps a null buffer from matching the null target of a closed frame.
        return buffer == target && buffer != null;
    }

    static void vertex(final float x, final float y, final float z, final float u, final float v,
            final float red, final float green, final float blue, final float alpha, final int light) {
        // Grows before writing, so every vertex lands whole in one buffer.
        if (scratch.remaining() < VERTEX_BYTES) {
            grow();
        }
        // Absolute puts from the current position, then one position bump. At 28 bytes per vertex,
        // vertex n starts at n * 28.
        final int at = scratch.position();
        scratch
            .putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z)           // POSITION
            .putFloat(at + 12, u).putFloat(at + 16, v)                          // UV0
            .put(at + 20, (byte)(red * 255.0F))                                 // COLOR, scaled by 255
            .put(at + 21, (byte)(green * 255.0F))
            .put(at + 22, (byte)(blue * 255.0F))
            .put(at + 23, (byte)(alpha * 255.0F))
            .putShort(at + 24, (short)(light & 0xFFFF))                         // UV2 shorts, no conversion
            .putShort(at + 26, (short)(light >> 16 & 0xFFFF));
        scratch.position(at + VERTEX_BYTES);
    }

    private static void grow() {
        // Doubles capacity: 2048 quads × 4 vertices × 28 bytes = 229376 bytes at first, then
        // 458752.
        final ByteBuffer bigger = ByteBuffer.allocateDirect(scratch.capacity() * 2)
                .order(ByteOrder.nativeOrder());
        // Flip exposes only the staged bytes for the copy. The new buffer's position ends right
        // after them, so writing continues there.
        scratch.flip();
        bigger.put(scratch);
        scratch = bigger;
    }

    /** Pours the frame into the builder it was opened for and closes it. */
    static void flush() {
        // An empty frame skips putBulkData entirely.
        if (target != null && scratch.position() > 0) {
            // Flip limits the hand-off to the bytes staged this frame.
            scratch.flip();
            target.putBulkData(scratch);
        }
        // Cleared on every path, so the next frame starts empty and closed.
        scratch.clear();
        target = null;
    }

    /** Discards the frame's staged bytes and closes it without writing anything. */
    static void reset() {
        scratch.clear();
        target = null;
    }
}
