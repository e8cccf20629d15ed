/*
 * Checks how Real Camera replays its caught vertices into Iris-style batching buffers. Batching
 * records each group start, draw and group end it sees. At the start of a group it also records
 * whether the vertex catcher currently counts as the compat's finder. The test catches one vertex,
 * checks the catcher is the finder, renders the camera entity through Batching, and expects one
 * group with the finder off. Afterwards the catcher must count as the finder again.
 */
package dev.pridaria.flow.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.xtracr.realcamera.RealCameraCore;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.RealCameraCompat;
import net.irisshaders.batchedentityrendering.impl.Groupable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Real Camera draws the camera entity from what its vertex catcher caught, into Iris's batching buffers. */
class RealCameraTest {
    /** Iris's batching buffers, telling what is asked of them. */
    private record Batching(List<String> calls) implements MultiBufferSource, Groupable {
        @Override
        public boolean maybeStartGroup() {
            // The finder state is read at the moment the group opens, which is the state the
            // replay runs in.
            calls.add("group, catcher is the finder: " + RealCameraCompat.finder(RealCameraCore.vertexCatcher));
            // Returning true reports that a group was started, so the renderer is expected to
            // close it with endGroup.
            return true;
        }

        @Override
        public void endGroup() {
            calls.add("end group");
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            calls.add("draw");
            // Hands back a consumer over a fresh 256-byte buffer, so the replayed vertices have
            // somewhere to go without touching the game's own buffers.
            return new MultiBufferSource.BufferSource(new com.mojang.blaze3d.vertex.ByteBufferBuilder(256), new java.util.LinkedHashMap<>()).getBuffer(type);
        }
    }

    @Test
    void eachCaughtBufferIsDrawnInItsOwnGroupWhileTheCatcherIsNotTheFinder() {
        // Starts the host before RealCameraCore's static catcher is used.
        StartedHost.get();
        // One full vertex in one render type, so there is exactly one caught buffer to replay.
        RealCameraCore.vertexCatcher.getBuffer(RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png")))
                .addVertex(0, 1, 0).setColor(255, 255, 255, 255).setUv(0, 0).setUv1(0, 10).setUv2(240, 240).setNormal(0, 1, 0);
        assertTrue(RealCameraCompat.finder(RealCameraCore.vertexCatcher));

        List<String> calls = new ArrayList<>();
        RealCameraCore.renderCameraEntity(Minecraft.getInstance(), 1F, new Batching(calls), new Matrix4f());
        // The exact sequence is one group opened with the finder off, one draw, and one group end.
        assertEquals(List.of("group, catcher is the finder: false", "draw", "end group"), calls);
        // The finder state must be back to true after rendering.
        assertTrue(RealCameraCompat.finder(RealCameraCore.vertexCatcher));
    }
}
