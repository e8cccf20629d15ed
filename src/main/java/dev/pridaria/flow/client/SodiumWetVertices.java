/*
 * Darkens vertex colours in place as bulk vertex writes pass through, then hands the same memory
 * on to the wrapped writer. For each vertex, the packed normal is decoded and turned into a
 * wetness factor through the shared buffers. That factor scales the red, green and blue bytes,
 * while alpha is left alone. Runs of vertices with an equal normal reuse the previous factor, so
 * they cost one lookup.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Variant of {@link WetBlockEntities.Vertices} for Sodium's direct-write buffers: vertices pushed
 * in bulk get their colour darkened by the wetness factor of their normal before being passed on.
 * Used only when Sodium is present.
 */
final class SodiumWetVertices extends WetBlockEntities.Vertices implements VertexBufferWriter {

    private SodiumWetVertices(VertexConsumer to, WetBlockEntities.Buffers buffers, boolean normals) {
        super(to, buffers, normals);
    }

    static WetBlockEntities.Vertices create(VertexConsumer to, WetBlockEntities.Buffers buffers, boolean normals) {
        return new SodiumWetVertices(to, buffers, normals);
    }

    @Override
    public boolean canUseIntrinsics() {
        return this.to instanceof VertexBufferWriter writer && writer.canUseIntrinsics();
    }

    @Override
    public boolean canUseIntrinsics(VertexFormat format) {
        return this.to instanceof VertexBufferWriter writer && writer.canUseIntrinsics(format);
    }

    @Override
    public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
        // Formats lacking either a colour or a normal are forwarded untouched.
        boolean walk = format.contains(VertexFormatElement.COLOR) && format.contains(VertexFormatElement.NORMAL);

        if (walk) {
            int stride = format.getVertexSize();
            int color = format.getOffset(VertexFormatElement.COLOR);
            int normal = format.getOffset(VertexFormatElement.NORMAL);

            // MIN_VALUE can never match a masked normal, which is non-negative, so the first
            // vertex always computes a factor; a scale of 256 means full brightness.
            int lastNormal = Integer.MIN_VALUE;
            int scale = 256;

            for (int i = 0; i < count; i++) {
                long vertex = ptr + (long) i * stride;

                // Only the three low bytes hold the x, y and z components; the fourth byte is
                // dropped so it cannot spoil the reuse check.
                int packed = MemoryUtil.memGetInt(vertex + normal) & 0x00FFFFFF;

                if (packed != lastNormal) {
                    lastNormal = packed;

                    float wet = buffers.factor(
                            (byte) packed / 127.0F,
                            (byte) (packed >> 8) / 127.0F,
                            (byte) (packed >> 16) / 127.0F,
                            scratch
                    );
                    scale = Math.round(wet * 256.0F);
                }

                if (scale < 256) {
                    long at = vertex + color;
                    // Each channel is scaled in fixed point: with wet 0.75 the scale is 192, and a
                    // byte of 200 becomes 200 * 192 >> 8 = 150.
                    MemoryUtil.memPutByte(at, (byte) ((MemoryUtil.memGetByte(at) & 0xFF) * scale >> 8));
                    MemoryUtil.memPutByte(at + 1, (byte) ((MemoryUtil.memGetByte(at + 1) & 0xFF) * scale >> 8));
                    MemoryUtil.memPutByte(at + 2, (byte) ((MemoryUtil.memGetByte(at + 2) & 0xFF) * scale >> 8));
                }
            }
        }

        ((VertexBufferWriter) this.to).push(stack, ptr, count, format);
    }
}
