// Stand-in: a plain replacement for the Real Camera class of this name, written from the mod's callers.
package com.xtracr.realcamera.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Buffers that keep what is drawn into them, by render type, to draw it again later. */
public class MultiVertexCatcher implements MultiBufferSource {
    private final Map<RenderType, List<Consumer<VertexConsumer>>> caught = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return new Catching(caught.computeIfAbsent(type, ignored -> new ArrayList<>()));
    }

    public void forEachBuffer(Consumer<Caught> action) {
        caught.forEach((type, calls) -> action.accept(new Caught(type, calls)));
    }

    /** One render type's caught vertices. */
    public record Caught(RenderType type, List<Consumer<VertexConsumer>> calls) {
        public void drawInto(VertexConsumer target) {
            calls.forEach(call -> call.accept(target));
        }
    }

    private record Catching(List<Consumer<VertexConsumer>> calls) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            calls.add(target -> target.addVertex(x, y, z));
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            calls.add(target -> target.setColor(r, g, b, a));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            calls.add(target -> target.setUv(u, v));
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            calls.add(target -> target.setUv1(u, v));
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            calls.add(target -> target.setUv2(u, v));
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            calls.add(target -> target.setNormal(x, y, z));
            return this;
        }
    }
}
