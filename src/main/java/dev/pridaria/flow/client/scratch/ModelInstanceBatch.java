/*
 * Replaces the CPU vertices of queued blood-paint passes with a single instanced GPU draw. enqueue
 * checks limits, prepares each pass's primitives and files it in a pending queue per BufferSource.
 * flush moves that queue onto the source's fixed scratch BufferBuilder. begin sorts every
 * primitive by a distance key, uploads through ModelInstanceGPU, opens a Scope and writes a
 * four-vertex placeholder quad; drawElements turns that quad's draw into an instanced one, and end
 * logs and closes the Scope. When a step cannot proceed, fallback makes each pass draw itself, and
 * the static writing flag keeps these nested calls out of the queues.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.ModelAtlasNativeKeys;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelInstanceDistanceCache;
import dev.pridaria.flow.geometry.ModelPigmentDomainInstances;
import dev.pridaria.flow.mixin.PigmentBufferBuilderAccessor;
import dev.pridaria.flow.mixin.PigmentBufferSourceAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

public final class ModelInstanceBatch {

    /**
     * Queues still gathering passes, keyed by the identity of the buffer source that enqueue saw.
     */
    private static final IdentityHashMap<MultiBufferSource.BufferSource, Queue> pending =
            new IdentityHashMap<>();
    /**
     * Queues flushed onto a fixed scratch BufferBuilder and waiting for begin; enqueue and flush
     * both refuse a builder that already has one.
     */
    private static final IdentityHashMap<BufferBuilder, Queue> ready = new IdentityHashMap<>();
    private static final ModelAtlasNativeKeys KEYS = new ModelAtlasNativeKeys();
    private static final ModelInstanceDistanceCache DISTANCES =
            new ModelInstanceDistanceCache();
    /**
     * Scratch arrays indexed by global primitive position: distances holds each sort key, while
     * passAt and localAt map that position back to its pass index and its primitive index inside
     * the pass. They only grow, and clear empties them.
     */
    private static float[] distances = new float[0];
    private static int[] passAt = new int[0], localAt = new int[0];
    /**
     * Access-ordered map from an exact primitive count to a reusable order array, so iteration
     * starts at the least recently used entry.
     */
    private static final LinkedHashMap<Integer,int[]> orders =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Total bytes, at 4 per int, held by the arrays in orders; kept in step on insert and
     * eviction.
     */
    private static long orderBytes;
    /**
     * writing marks calls made by this class itself so the hooks ignore them; diagnosticReplay
     * lets a draw run without the instanced substitution.
     */
    private static boolean writing, diagnosticReplay;
    /**
     * Scope opened by begin and closed by end, clear or a failed begin; while it is set, enqueue
     * refuses new work.
     */
    private static Scope active;
    /**
     * nanoTime of the last statistics report, which limits end's logging to once per ten seconds.
     */
    private static long lastReport;

    private ModelInstanceBatch() {}

    public static net.minecraft.client.renderer.ShaderInstance shaderOrLegacy() {
        // The instance shader is chosen while a Scope is open, otherwise GameRenderer's m_172679_
        // shader.
        return active == null ? GameRenderer.m_172679_() : ModelInstanceShader.get();
    }

    /** Encodes primitive geometry now and owns the quad-pattern reference only while queued. */
    static boolean enqueue(ModelBloodPass pass, List<ModelBloodMesh.Quad> paint) {
        // Refuses during a nested write or open scope, when the instance shader is not ready, or
        // when the pass's pigment buffers are not a BufferSource; false leaves the pass to its
        // caller.
        if (writing || active != null || !ModelInstanceShader.ready()
                || !(pass.pigmentBuffers() instanceof MultiBufferSource.BufferSource source)) {
            return false;
        }
        BufferBuilder buffer = fixed(source);
        // The fixed scratch builder must exist, be empty and have no ready queue, because begin
        // only draws from an empty builder.
        if (buffer == null || vertices(buffer) != 0 || ready.containsKey(buffer)) return false;
        Queue queue = pending.get(source);
        // Caps of 32 passes per queue and one million quads per paint list are checked before any
        // preparation work.
        if ((queue != null && queue.passes.size() >= 32)
                || paint.size() > 1000000) return false;
        ModelPigmentDomainInstances.Snapshot prepared = pass.pigmentInstances(paint);
        if (prepared == null) return false;
        // The limit applies to emitted primitives and to the queue total, summed in long; for
        // example 999000 queued plus 2000 emitted gives 1001000, which is refused.
        int emitted = prepared.primitiveCount();
        if (emitted > 1000000
                || queue != null && (long) queue.quads + emitted > 1000000L) {
            return false;
        }
        // Requesting the scratch type's buffer must return the same fixed builder. The writing
        // flag keeps beforeBufferAccess from treating this request as outside access.
        writing = true;
        try {
            if (source.m_6299_(ScratchRenderType.TYPE) != buffer) return false;
        } finally { writing = false; }
        // The queue is created only after every check passes, so a refused enqueue leaves no empty
        // queue behind.
        if (queue == null) {
            queue = new Queue();
            pending.put(source, queue);
        }
        // The pass holds the prepared snapshot until begin reads it back through
        // pigmentHeldInstances.
        pass.pigmentHoldInstances(prepared);
        queue.passes.add(pass);
        queue.paints.add(paint);
        queue.quads += emitted;
        return true;
    }

    static void beforeBufferAccess(MultiBufferSource.BufferSource source, RenderType type) {
        // A request for the scratch type's buffer from outside this class falls back everything
        // queued for that source.
        if (!writing && type == ScratchRenderType.TYPE) flushLegacy(source);
    }

    static void flushLegacy(MultiBufferSource buffers) {
        // Drains both the source's pending queue and any ready queue on its fixed builder, drawing
        // them through fallback.
        if (writing || !(buffers instanceof MultiBufferSource.BufferSource source)) return;
        Queue pendingQueue = pending.remove(source);
        BufferBuilder buffer = fixed(source);
        if (buffer != null) fallback(ready.remove(buffer));
        fallback(pendingQueue);
    }

    /** Hands the pending queue to its fixed buffer, or falls back when that buffer is unusable. */
    static void flush(MultiBufferSource.BufferSource source, RenderType type) {
        // A null type flushes too; any other render type leaves the queue pending.
        if (writing || type != null && type != ScratchRenderType.TYPE) return;
        Queue queue = pending.remove(source);
        if (queue == null) return;
        BufferBuilder buffer = fixed(source);
        // If the builder has gained vertices or already holds a ready queue, this queue cannot be
        // attached and falls back now.
        if (buffer == null || vertices(buffer) != 0 || ready.containsKey(buffer)) {
            fallback(queue);
            return;
        }
        ready.put(buffer, queue);
    }

    /** Lets Minecraft draw the empty four-point format; the native override draws all instances. */
    public static void begin(RenderType type, BufferBuilder buffer, VertexSorting sorting) {
        if (type != ScratchRenderType.TYPE) return;
        Queue queue = ready.remove(buffer);
        if (queue == null) return;
        // Instancing also needs no open scope, sorting equal to VertexSorting.f_276450_, an empty
        // builder and a ready shader; otherwise the queue falls back.
        if (active != null || sorting != VertexSorting.f_276450_
                || vertices(buffer) != 0 || !ModelInstanceShader.ready()) {
            fallback(queue);
            return;
        }
        // owned turns true only after every step succeeds. Any early return or exception leaves it
        // false, and the finally block then undoes the work and falls back.
        boolean owned = false;
        long started = System.nanoTime();
        // GPU upload counters taken before this frame, so end can report this draw's uploads as
        // differences.
        long uploadBytes = ModelInstanceGPU.uploadBytes();
        long uploads = ModelInstanceGPU.uploads();
        ModelInstanceGPU.Entry[] leases = new ModelInstanceGPU.Entry[queue.passes.size()];
        try {
            int count = queue.quads;
            if (!ModelInstanceGPU.beginFrame()) return;
            if (distances.length < count) {
                // Rounds count up to a power of two: 5 gives highestOneBit(4) << 1 = 8, 8 gives
                // highestOneBit(7) << 1 = 8, and 0 or 1 gives 1.
                int size = count <= 1 ? 1 : Integer.highestOneBit(count - 1) << 1;
                distances = new float[size];
                passAt = new int[size];
                localAt = new int[size];
            }
            int at = 0;
            // Lays the passes' primitives end to end, with at as the offset where pass p begins.
            // With passes of 3 and 2 primitives, positions 0–2 map to pass 0 locals 0–2, and
            // positions 3–4 to pass 1 locals 0–1.
            for (int p = 0; p < queue.passes.size(); p++) {
                ModelBloodPass pass = queue.passes.get(p);
                List<ModelBloodMesh.Quad> paint = queue.paints.get(p);
                ModelPigmentDomainInstances.Snapshot geometry = pass.pigmentHeldInstances();
                leases[p] = ModelInstanceGPU.acquire(geometry);
                // A null lease aborts the frame; leases acquired so far are released in the
                // finally block.
                if (leases[p] == null) return;
                pass.pigmentSetupKeys();
                int n = geometry.primitiveCount();
                // When the distance cache cannot fill this pass's range, its prepared keys are
                // reset and each distance comes from pigmentScalarDistance.
                if (!DISTANCES.fill(geometry.geometry(), n, pass.pigmentFaceCount(),
                        pass, distances, at)) {
                    pass.pigmentResetPreparedKeys();
                    for (int i = 0; i < n; i++) distances[at + i] = pass.pigmentScalarDistance(i);
                }
                for (int i = 0; i < n; i++) { passAt[at + i] = p; localAt[at + i] = i; }
                at += n;
            }
            // The order array is shared through orders with later frames of the same count, so its
            // contents are only valid for this scope.
            int[] order = orderBuffer(count);
            KEYS.sortIntoPrefix(distances, count, order);
            if (!ModelInstanceGPU.prepare(queue.passes, order, passAt, localAt, leases)) return;
            // The scope exists before any vertices are written, so a failure from here on is
            // undone through active.close(false).
            active = new Scope(queue, buffer, order, leases, started, uploadBytes, uploads);
            // Four placeholder vertices at the origin make the single quad that Minecraft uploads
            // and draws with six indices; drawElements repeats that draw once per queued quad.
            for (int i = 0; i < 4; i++) {
                buffer.m_5483_(0D, 0D, 0D).m_6122_(255, 255, 255, 255).m_7421_(.5F, .5F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(0).m_5601_(0F, 1F, 0F).m_5752_();
            }
            for (ModelBloodPass pass : queue.passes) pass.pigmentCountInstances();
            owned = true;
        } catch (final Exception | OutOfMemoryError exception) {
            ModelInstanceShader.disable();
            LogUtils.getLogger().warn("Original-primitive preparation failed; retaining native model geometry", exception);
        } finally {
            if (!owned) {
                // With a scope open, the placeholder vertices are already in the builder. The
                // builder is emptied with m_85730_ and the pigment reset, then restarted in QUADS
                // with the placeholder format. close(false) is used because fallback calls
                // pigmentDone itself.
                if (active != null) {
                    active.close(false);
                    active = null;
                    buffer.m_85730_();
                    ((PigmentBufferBuilderAccessor) buffer).bloodmarks$pigmentReset();
                    buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                    fallback(queue);
                } else {
                    // With no scope, the leases are released and the GPU frame is finished
                    // directly.
                    for (ModelInstanceGPU.Entry lease : leases)
                        ModelInstanceGPU.release(lease);
                    ModelInstanceGPU.finishFrame();
                    fallback(queue);
                }
            }
        }
    }

    private static int[] orderBuffer(int count) {
        // Returns the cached array for this count. Otherwise it evicts least recently used arrays
        // while 16 are held or the new count*4 bytes would pass 16 MiB; for example, 1000000 needs
        // 4000000 bytes. An array over the cap is still stored once the map is empty.
        int[] existing = orders.get(count);
        if (existing != null) return existing;
        long bytes = 4L * count;
        while (!orders.isEmpty() && (orders.size() >= 16
                || orderBytes + bytes > 16L * 1024 * 1024)) {
            Iterator<Map.Entry<Integer,int[]>> first = orders.entrySet().iterator();
            Map.Entry<Integer,int[]> entry = first.next();
            orderBytes -= 4L * entry.getValue().length;
            first.remove();
        }
        int[] added = new int[count];
        orders.put(count, added);
        orderBytes += bytes;
        return added;
    }

    /** Replaces the immutable scratch VBO's one-quad fallback with every prepared primitive. */
    public static boolean drawElements(VertexBuffer vertexBuffer, int mode, int count, int indexType) {
        Scope scope = active;
        // Reads active once; with no scope, or during a diagnostic replay, the normal draw runs.
        if (scope == null || diagnosticReplay) return false;
        // Do not bind or mutate the scratch VBO after shader substitution fails.
        if (vertexBuffer != scope.vertexBuffer
                || RenderSystem.getShader() != ModelInstanceShader.get()) return false;
        // The placeholder is six triangle indices drawn once per scope; anything else throws
        // rather than drawing the wrong geometry.
        if (mode != GL11.GL_TRIANGLES || count != 6 || scope.drawn) {
            throw new IllegalStateException("Unexpected native original-instance draw contract");
        }
        // Instance count is queue.quads, so the six indices are drawn once per queued quad
        // starting at index offset 0.
        GL31.glDrawElementsInstanced(mode, count, indexType, 0L, scope.queue.quads);
        ModelInstanceGPU.drawn();
        scope.drawn = true;
        return true;
    }

    public static void end(RenderType type, BufferBuilder buffer) {
        // Only the builder that owns the active scope ends it. active is cleared before logging,
        // and close runs in finally.
        if (type != ScratchRenderType.TYPE || active == null || active.owner != buffer) return;
        Scope scope = active;
        active = null;
        try {
            long now = System.nanoTime();
            // effective_vertices counts 4 per quad, so 1000 quads report 4000, while the CPU
            // buffer held only the 4 placeholder vertices.
            if (now - lastReport > 10_000_000_000L) {
                lastReport = now;
                LogUtils.getLogger().info(
                        "[Blood Bits original instances] original={} effective_vertices={} cpu_placeholder_vertices=4 passes={} drawn={} elapsed_ms={} uploads={} upload_bytes={} gpu_bytes={}",
                        scope.queue.quads, 4L * scope.queue.quads, scope.queue.passes.size(), scope.drawn,
                        (now - scope.started) / 1_000_000D,
                        ModelInstanceGPU.uploads() - scope.uploadsBefore,
                        ModelInstanceGPU.uploadBytes() - scope.uploadBytesBefore,
                        ModelInstanceGPU.gpuBytes());
                LogUtils.getLogger().info(
                        "[Blood Bits original instance keys] reused={} recomputed={} reused_faces={} recomputed_faces={} key_bytes={} admission_hits={} admission_bytes={}",
                        DISTANCES.reusedKeys(), DISTANCES.recomputedKeys(),
                        DISTANCES.reusedFaces(), DISTANCES.recomputedFaces(),
                        DISTANCES.retainedBytes(),
                        ModelBloodPass.pigmentMemoHits(),
                        ModelBloodPass.pigmentMemoBytes());
                LogUtils.getLogger().info(
                        "[Blood Bits horizontal instance keys] hits={} misses={} rows={} keys={} bytes={}",
                        ModelBloodPass.pigmentHorizontalHits(),
                        ModelBloodPass.pigmentHorizontalMisses(),
                        ModelBloodPass.pigmentHorizontalRows(),
                        ModelBloodPass.pigmentHorizontalKeys(),
                        ModelBloodPass.pigmentHorizontalBytes());
                LogUtils.getLogger().info(
                        "[Blood Bits bulk instance keys] faces={} keys={} scalar_calls={}",
                        ModelBloodPass.pigmentBulkFaces(),
                        ModelBloodPass.pigmentBulkKeys(),
                        ModelBloodPass.pigmentBulkScalarCalls());
            }
        } finally {
            scope.close();
        }
    }

    /**
     * The open scope as an opaque identity, or null when none is open.
     */
    public static Object scopeToken() { return active; }

    /** Runs a draw with instanced draw interception disabled. */
    static void diagnosticReplay(Runnable draw) {
        // Restores the previous flag afterwards, so a nested replay keeps the outer setting.
        boolean previous = diagnosticReplay;
        diagnosticReplay = true;
        try { draw.run(); }
        finally { diagnosticReplay = previous; }
    }

    private static void fallback(Queue queue) {
        if (queue == null) return;
        boolean previous = writing;
        writing = true;
        // Each pass draws through its own fallback with writing set; pigmentDone runs with the
        // pass's start time even when the fallback throws.
        try {
            for (ModelBloodPass pass : queue.passes) {
                long started = System.nanoTime();
                try { pass.pigmentFallback(); }
                finally { pass.pigmentDone(started); }
            }
        } finally { writing = previous; }
    }

    private static BufferBuilder fixed(MultiBufferSource.BufferSource source) {
        // The source's fixed builder for the scratch type, read through the mixin accessor.
        return (BufferBuilder) ((PigmentBufferSourceAccessor) source).bloodmarks$pigmentFixedBuffers()
                .get(ScratchRenderType.TYPE);
    }

    private static int vertices(BufferBuilder buffer) {
        return ((PigmentBufferBuilderAccessor) buffer).bloodmarks$pigmentVertices();
    }

    static void clear() {
        // Drops queued work without drawing it: every queued pass still gets pigmentDone, then the
        // queues, open scope, caches, scratch arrays and GPU state are reset.
        for (Queue queue : pending.values())
            for (ModelBloodPass pass : queue.passes) pass.pigmentDone(System.nanoTime());
        for (Queue queue : ready.values())
            for (ModelBloodPass pass : queue.passes) pass.pigmentDone(System.nanoTime());
        pending.clear();
        ready.clear();
        if (active != null) {
            active.close();
            active = null;
        }
        DISTANCES.clear();
        ModelBloodPass.pigmentClearMemo();
        KEYS.clear(); orders.clear();
        orderBytes = 0L;
        distances = new float[0];
        passAt = new int[0]; localAt = new int[0];
        ModelInstanceGPU.clear();
    }

    /**
     * One source's batch: passes and paints are parallel lists, and quads is the sum of their
     * emitted primitive counts.
     */
    private static final class Queue {
        final List<ModelBloodPass> passes = new ArrayList<>();
        final List<List<ModelBloodMesh.Quad>> paints = new ArrayList<>();
        int quads;
    }

    /**
     * State between begin and end. The texture and sampler bindings on units 3 to 7 are captured
     * here and restored by close along with the leases.
     */
    private static final class Scope {
        final Queue queue;
        final BufferBuilder owner;
        final int[] originalOrder;
        /**
         * The VertexBuffer for the placeholder format; drawElements substitutes only draws from
         * this buffer.
         */
        final VertexBuffer vertexBuffer = DefaultVertexFormat.f_85812_.m_231233_();
        final ModelInstanceGPU.Entry[] entries;
        final int[] textureBindings = new int[5];
        final int[] samplerBindings = new int[5];
        final boolean samplerObjects;
        final long started;
        final long uploadBytesBefore;
        final long uploadsBefore;
        boolean drawn;

        Scope(Queue queue, BufferBuilder owner, int[] originalOrder,
                ModelInstanceGPU.Entry[] entries, long started, long uploadBytesBefore,
                long uploadsBefore) {
            this.queue = queue; this.owner = owner; this.originalOrder = originalOrder;
            this.entries = entries; this.started = started;
            this.uploadBytesBefore = uploadBytesBefore;
            this.uploadsBefore = uploadsBefore;
            GLCapabilities caps = GL.getCapabilities();
            // Sampler objects exist with OpenGL 3.3 or the ARB extension, and sampler bindings are
            // touched only then.
            samplerObjects = caps.OpenGL33 || caps.GL_ARB_sampler_objects;
            int original = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            try {
                // For units 3 to 7 it records the 2D texture and sampler bindings, then binds
                // sampler 0 so texture parameters apply; the active unit set before is restored
                // afterwards.
                for (int i = 0; i < 5; i++) {
                    int unit = i + 3;
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                    textureBindings[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    if (samplerObjects) {
                        samplerBindings[i] =
                                GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                        GL33.glBindSampler(unit, 0);
                    }
                }
            } finally { RenderSystem.activeTexture(original); }
        }

        void close() { close(true); }

        void close(boolean releasePasses) {
            // Restores the recorded bindings, the active unit and the GameRenderer shader, then
            // finishes the frame and releases the leases in finally. releasePasses false skips
            // pigmentDone for callers that fall back.
            int afterNative = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            try {
                for (int i = 0; i < 5; i++) {
                    int unit = i + 3;
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
                    RenderSystem.bindTexture(textureBindings[i]);
                    if (samplerObjects) GL33.glBindSampler(unit, samplerBindings[i]);
                }
            } finally {
                RenderSystem.activeTexture(afterNative);
                RenderSystem.setShader(GameRenderer::m_172679_);
                ModelInstanceGPU.finishFrame();
                for (ModelInstanceGPU.Entry entry : entries) ModelInstanceGPU.release(entry);
                if (releasePasses) for (ModelBloodPass pass : queue.passes)
                    pass.pigmentDone(started);
            }
        }
    }
}
