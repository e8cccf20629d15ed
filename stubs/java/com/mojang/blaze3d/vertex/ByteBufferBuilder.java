// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int nextResultOffset;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 16)).order(ByteOrder.nativeOrder());
    }

    int grow(int bytes) {
        if (writeOffset + bytes > buffer.capacity()) {
            int size = Math.max(buffer.capacity() * 2, writeOffset + bytes);
            ByteBuffer bigger = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            bigger.put(0, buffer, 0, writeOffset);
            buffer = bigger;
        }
        int at = writeOffset;
        writeOffset += bytes;
        return at;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    public long reserve(int bytes) {
        int at = grow(bytes);
        return MemoryUtil.memAddress(buffer, at);
    }

    public Result build() {
        if (writeOffset == nextResultOffset) return null;
        Result result = new Result(nextResultOffset, writeOffset - nextResultOffset);
        nextResultOffset = writeOffset;
        return result;
    }

    public void clear() {
        writeOffset = 0;
        nextResultOffset = 0;
    }

    @Override
    public void close() {
        clear();
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;

        Result(int offset, int capacity) {
            this.offset = offset;
            this.capacity = capacity;
        }

        public ByteBuffer byteBuffer() {
            return buffer.slice(offset, capacity).order(ByteOrder.nativeOrder());
        }

        /**
         * This does nothing here, while the game's Result hands its space back to the builder when
         * closed. Here space comes back only through the builder's clear or close.
         */
        @Override
        public void close() {
        }
    }
}
