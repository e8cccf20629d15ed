// Stand-in: a plain replacement for the Sodium API type of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    boolean canUseIntrinsics();

    boolean canUseIntrinsics(VertexFormat format);
}
