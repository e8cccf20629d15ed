/*
 * Turns Epic Fight skinned-mesh draws into blood skin patches by two routes that end in
 * ModelBloodPass.captureSkinPatch. In the native route a caller opens a NativeScope with
 * beginNative, nativeConsumer swaps the mesh's NEW_ENTITY consumer for a pooled EpicPoseCapture,
 * nativeCompleted marks that capture finished, captureNative reads the recorded pose stream once
 * its UVs match the mesh, and close pops the scope. The capture route skins each vertex itself
 * from joint matrices. Both walk visible parts in triangle order and use a per-thread Topology
 * cache that pairs triangles and supplies anchor owners. All mutable state is held per thread.
 */
package dev.pridaria.flow.compat.epic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.geometry.ModelPoseBuffer;
import dev.pridaria.flow.geometry.ModelPreparationAnchor;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.VertexBuilder;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** Captures blood skin patches from Epic Fight skinned meshes. */
public final class EpicSkinnedBlood {
    /**
     * One entry of the thread's scope stack. The mesh is compared by identity to tie later hook
     * calls to this scope. The used flag lets only the first matching consumer request be wrapped,
     * and completed gates captureNative.
     */
    public static final class NativeScope implements AutoCloseable {
        private Object mesh;
        private EpicPoseCapture capture;
        private boolean used;
        private boolean completed;

        private NativeScope(Object mesh) { this.mesh = mesh; }

        @Override
        public void close() {
            // Scopes must close innermost first. Closing an outer scope while an inner one is open
            // throws before anything is popped.
            if (NATIVE.get().peekLast() != this) throw new IllegalStateException("Unbalanced native pose scope");
            NATIVE.get().removeLast();
            mesh = null;
            if (capture != null) {
                // The capture is emptied before it is pooled, so the next scope that takes it
                // starts with no recorded pose.
                capture.clear();
                // A hard cap prevents a spike of active model nesting from becoming persistent memory.
                if (NATIVE_FREE.get().size() < 4) NATIVE_FREE.get().addLast(capture);
                capture = null;
            }
        }
    }

    /**
     * Per-thread stack of open scopes, with the innermost scope last; the hooks only ever consult
     * peekLast.
     */
    private static final ThreadLocal<ArrayDeque<NativeScope>> NATIVE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Per-thread free list of emptied captures. close keeps it at four entries or fewer.
     */
    private static final ThreadLocal<ArrayDeque<EpicPoseCapture>> NATIVE_FREE = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Must be paired with close on the same thread, for example through try-with-resources, or the
     * stack stays unbalanced.
     */
    public static NativeScope beginNative(Object mesh) {
        NativeScope scope = new NativeScope(mesh);
        NATIVE.get().addLast(scope);
        return scope;
    }

    /**
     * Wraps only when the innermost scope is for this exact mesh, has not wrapped yet and the
     * function is NEW_ENTITY; in every other case the original consumer comes back unchanged. The
     * capture is the most recently pooled one, or a new one when the pool is empty.
     */
    public static VertexConsumer nativeConsumer(Object mesh, VertexConsumer original, Object function) {
        NativeScope scope = NATIVE.get().peekLast();
        if (scope == null || scope.mesh != mesh || scope.used || function != Mesh.DrawingFunction.NEW_ENTITY) return original;
        // Marked before the capture is assigned, so a second request in the same scope gets the
        // original consumer.
        scope.used = true;
        ArrayDeque<EpicPoseCapture> free = NATIVE_FREE.get();
        scope.capture = free.isEmpty() ? new EpicPoseCapture() : free.removeLast();
        scope.capture.target = original;
        return scope.capture;
    }

    /**
     * Completion counts only when the consumer handed back is exactly the capture this scope
     * produced. A draw that went through another consumer leaves completed false, and
     * captureNative then declines.
     */
    public static void nativeCompleted(Object mesh, VertexConsumer consumer) {
        NativeScope scope = NATIVE.get().peekLast();
        if (scope != null && scope.mesh == mesh && scope.capture == consumer) {
            scope.capture.finish();
            scope.completed = true;
        }
    }

    /**
     * Returns false without capturing when the scope is unfinished, the candidate is not a
     * SkinnedMesh, there is no pass or patch set, or the alpha or function is rejected. It returns
     * true once patches were offered, even if the pass stopped accepting partway through.
     */
    public static boolean captureNative(NativeScope scope, Object candidate, PoseStack pose,
            MultiBufferSource buffers, RenderType type, Object function, float alpha) {
        if (scope == null || !scope.completed || scope.capture == null || !(candidate instanceof SkinnedMesh mesh)) return false;
        ModelBloodPass pass = ModelBloodPass.WornLayer.passOf(buffers);
        // NaN fails the alpha < 0.5 test, so the isFinite check is what rejects it.
        if (pass == null || function != Mesh.DrawingFunction.NEW_ENTITY
                || alpha < 0.5F || !Float.isFinite(alpha)) return false;
        ModelBloodPass.SkinPatches patches = pass.skinPatches(type);
        if (patches == null) return false;

        ModelPoseBuffer stream = scope.capture.pose;
        float[] tex = mesh.uvs();
        // Counts the visible vertices in draw order. The stream is read as holding these vertices
        // back to back, so hidden parts take no slots.
        int expected = 0;
        for (SkinnedMesh.SkinnedMeshPart part : mesh.getAllParts()) if (!part.isHidden()) {
            for (VertexBuilder v : part.getVertices()) {
                // tex stores u,v pairs, so UV index 5 reads tex[10] and tex[11]. An index outside
                // the array rejects the whole mesh instead of throwing.
                int t = v.uv * 2;
                if (t < 0 || t + 1 >= tex.length || !stream.uvMatches(expected++, tex[t], tex[t + 1])) return false;
            }
        }
        // After the per-vertex UV checks, the stream must also accept the total count of visible
        // vertices.
        if (!stream.complete(expected)) return false;
        if (EpicFirstPerson.owns(pass)) pass.meshBodyFrame(pose.last().pose(), 180F);
        double lift = poseLift(pose.last().pose());
        // Offset is the stream index of the current part's first vertex. It advances by the part's
        // full vertex count, including any trailing vertices that form no triangle.
        int offset = 0;
        WorkspacePool pool = WORKSPACES.get();
        // Zero joints, because positions come from the stream. The workspace only supplies the
        // corner arrays.
        Workspace workspace = pool.take(0);
        try {
            for (SkinnedMesh.SkinnedMeshPart part : mesh.getAllParts()) {
                if (part.isHidden()) continue;
                List<VertexBuilder> vertices = part.getVertices();
                // A null topology means the part was too large to analyze. Triangles then stay
                // unpaired and get fresh anchors keyed by a shared part token.
                Topology topology = TOPOLOGIES.get().get(part, mesh, vertices, tex);
                PartToken token = topology == null ? TOPOLOGIES.get().token(part) : topology.token;
                // The at + 2 bound stops one or two trailing vertices from forming a partial
                // triangle. The loop also stops as soon as the pass refuses more patches.
                for (int at = 0; at + 2 < vertices.size() && pass.acceptsPatch(); at += 3) {
                    int ordinal = at / 3;
                    EpicTrianglePairs.Pair pair = topology == null ? null : topology.plan.pairAt(ordinal);
                    // A paired triangle is emitted once, at its first triangle, as a four-corner
                    // patch, so the second triangle is skipped.
                    if (pair != null && pair.firstTriangle() != ordinal) continue;
                    // cornerVertex is an index within the part, so offset is added to address the
                    // whole-mesh stream.
                    for (int corner = 0; corner < (pair == null ? 3 : 4); corner++)
                        stream.copy(offset + (pair == null ? at + corner : pair.cornerVertex(corner)), corner,
                                workspace.xyz, workspace.uv, workspace.cornerNormals);
                    // With a topology, both triangles of a pair share one cached anchor object.
                    // Without one, a new anchor is built from the three vertices.
                    Object owner = topology == null ? triangle(token, ordinal, vertices.get(at), vertices.get(at + 1),
                            vertices.get(at + 2)) : topology.anchors[ordinal];
                    // Mode 1 marks a lone triangle. Alpha is scaled to 0..255; for example 0.75
                    // gives 191.25, which rounds to 191.
                    pass.captureSkinPatch(patches, owner, workspace.xyz, workspace.uv, workspace.cornerNormals,
                            pair == null ? 1 : pair.mode(), Math.round(alpha * 255F), lift);
                }
                offset += vertices.size();
            }
        } finally {
            // Released in finally so the borrow flag is cleared and the pool stays balanced even
            // when a capture call throws.
            pool.release(workspace);
        }
        return true;
    }

    private EpicSkinnedBlood() { }

    // A fully transformed Epic mesh uses a thread-local scratch set only for the duration of a model.
    private static final class Workspace {
        /**
         * Sized to the joint count by matrices(). Slots are reused between models and are reloaded
         * before each use.
         */
        OpenMatrix4f[] positions = new OpenMatrix4f[0];
        OpenMatrix4f[] normals = new OpenMatrix4f[0];
        final Vector4f point = new Vector4f();
        final Vector3f normal = new Vector3f();
        final EpicVertexMemo memo = new EpicVertexMemo();
        /**
         * Four corners times three floats; uv and cornerNormals likewise hold up to four corners,
         * enough for a rectangle patch.
         */
        final float[] xyz = new float[12];
        final float[] uv = new float[8];
        final float[] cornerNormals = new float[12];
        /**
         * Guards against taking one workspace twice and against releasing it into a pool that did
         * not lend it.
         */
        boolean borrowed;
        WorkspacePool borrowedBy;

        /**
         * copyOf keeps existing matrices up to count and truncates beyond it. Growing from 2 to 5
         * creates new matrices only in slots 2 to 4, and an unchanged count does nothing.
         */
        void matrices(int count) {
            if (count < 0) throw new IllegalArgumentException("Negative joint count");
            if (positions.length != count) {
                positions = Arrays.copyOf(positions, count);
                normals = Arrays.copyOf(normals, count);
                for (int i = 0; i < count; i++) if (positions[i] == null) {
                    positions[i] = new OpenMatrix4f();
                    normals[i] = new OpenMatrix4f();
                }
            }
        }

        /**
         * Clears all scratch data and the borrow marks before the workspace returns to the free
         * list.
         */
        void reset() {
            memo.clearPart();
            point.set(0F, 0F, 0F, 0F);
            normal.set(0F, 0F, 0F);
            Arrays.fill(xyz, 0F);
            Arrays.fill(uv, 0F);
            Arrays.fill(cornerNormals, 0F);
            borrowed = false;
            borrowedBy = null;
        }

        /**
         * Estimate used by the pool's caps. With 40 joints it is 560 + 264 × 40 = 11120 bytes plus
         * the memo's share.
         */
        long retainedBytes() { return 560L + 264L * positions.length + memo.retainedBytes(); }
    }

    /**
     * Per-thread pool capped at four entries, 1 MiB per entry and 4 MiB in total, all measured
     * with retainedBytes estimates.
     */
    private static final class WorkspacePool {
        static final int MAX_ENTRIES = 4;
        static final long MAX_ENTRY_BYTES = 1024L * 1024L;
        static final long MAX_BYTES = 4L * 1024L * 1024L;
        final ArrayDeque<Workspace> free = new ArrayDeque<>();
        long retainedBytes;

        Workspace take(int joints) {
            if (joints < 0) throw new IllegalArgumentException("Negative joint count");
            Workspace selected = null;
            // An exact joint-count match is preferred so that matrices() does no resizing.
            for (Workspace candidate : free) if (candidate.positions.length == joints) {
                selected = candidate;
                break;
            }
            // At capacity, reuse the most recently released scratch instead of retaining more memory.
            if (selected != null) free.remove(selected);
            else if (free.size() >= MAX_ENTRIES) selected = free.removeFirst();
            // A taken entry leaves the pool's byte total; a fresh one was never counted.
            if (selected == null) selected = new Workspace();
            else retainedBytes -= selected.retainedBytes();
            // A workspace still marked borrowed cannot be lent again.
            if (selected.borrowed) throw new IllegalStateException("Workspace already borrowed");
            selected.matrices(joints);
            selected.borrowed = true;
            selected.borrowedBy = this;
            return selected;
        }

        /**
         * Throws unless the workspace is currently borrowed from this pool. Measuring after reset
         * means only retained capacity is charged, and an entry over 1 MiB is simply not kept.
         */
        void release(Workspace workspace) {
            if (workspace == null || !workspace.borrowed || workspace.borrowedBy != this)
                throw new IllegalStateException("Unbalanced workspace release");
            workspace.reset();
            long bytes = workspace.retainedBytes();
            if (bytes > MAX_ENTRY_BYTES) return;
            // Evicts from the back, the oldest release, until there is room. With 3.9 MiB held and
            // a 0.2 MiB entry, 3.9 exceeds 4 − 0.2, so one entry goes.
            while (!free.isEmpty() && (free.size() >= MAX_ENTRIES || retainedBytes > MAX_BYTES - bytes))
                retainedBytes -= free.removeLast().retainedBytes();
            // The front holds the most recent release, which take's removeFirst relies on.
            free.addFirst(workspace);
            retainedBytes += bytes;
        }
    }

    private static final ThreadLocal<WorkspacePool> WORKSPACES = ThreadLocal.withInitial(WorkspacePool::new);

    /**
     * Identifies one triangle by its part, its ordinal and each corner's position, uv and normal
     * index. detached resolves a PartToken to its live part, which may be null once collected, and
     * maps it through tokens.
     */
    private record TriangleAnchor(
            Object part, int ordinal,
            int p0, int t0, int n0, int p1, int t1, int n1, int p2, int t2, int n2) implements ModelPreparationAnchor {
        @Override
        public Object detached(Function<Object, Object> tokens) {
            Object live = part instanceof PartToken token ? token.part.get() : part;
            return new ModelPreparationAnchor.Triangle(tokens.apply(live), ordinal, p0, t0, n0, p1, t1, n1, p2, t2, n2);
        }

        @Override
        public boolean equals(Object other) {
            // With a PartToken part, two anchors can match only while that part is still alive,
            // because PartToken.equals requires a live referent.
            return other instanceof TriangleAnchor that
                    && (part == that.part || part != null && part.equals(that.part))
                    && ordinal == that.ordinal
                    && p0 == that.p0 && t0 == that.t0 && n0 == that.n0
                    && p1 == that.p1 && t1 == that.t1 && n1 == that.n1
                    && p2 == that.p2 && t2 == that.t2 && n2 == that.n2;
        }

        @Override
        public int hashCode() {
            // The usual base-31 fold over the same fields equals compares, so equal anchors hash
            // alike.
            return ((((((((((part == null ? 0 : part.hashCode()) * 31 + ordinal) * 31 + p0) * 31 + t0) * 31 + n0)
                    * 31 + p1) * 31 + t1) * 31 + n1) * 31 + p2) * 31 + t2) * 31 + n2;
        }
    }

    // Weakly references a mesh part so cached topology does not keep it alive.
    private static final class PartToken {
        /**
         * The hash is captured at construction, so it stays stable after the part has been
         * collected.
         */
        final WeakReference<Object> part;
        final int hash;

        PartToken(Object part) {
            this.part = new WeakReference<>(part);
            this.hash = System.identityHashCode(part);
        }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            Object owner = part.get();
            // A token whose part has been collected equals only itself. Two live tokens are equal
            // when they point to the same object.
            return owner != null && other instanceof PartToken token && owner == token.part.get();
        }
    }

    /**
     * One rectangle is shared by both slots of a triangle pair. detached converts each half to a
     * Triangle and keeps the pair mode.
     */
    private record RectangleAnchor(
            TriangleAnchor first, TriangleAnchor second, int mode) implements ModelPreparationAnchor {
        @Override
        public Object detached(Function<Object, Object> tokens) {
            return new ModelPreparationAnchor.Rectangle(
                    (ModelPreparationAnchor.Triangle) first.detached(tokens),
                    (ModelPreparationAnchor.Triangle) second.detached(tokens), mode);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof RectangleAnchor that
                    && (first == that.first || first != null && first.equals(that.first))
                    && (second == that.second || second != null && second.equals(that.second))
                    && mode == that.mode;
        }

        @Override
        public int hashCode() {
            return (((first == null) ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode()))
                    * 31 + mode;
        }
    }

    /**
     * Cached per part and mesh, both held weakly. indices holds nine ints per triangle, uvBits
     * holds the raw UV bits per corner used to revalidate hits, plan is the pairing, and anchors
     * has one owner per triangle.
     */
    private static final class Topology {
        final PartToken token;
        final WeakReference<Object> mesh;
        final int vertices;
        final int uvLength;
        final int[] indices;
        final int[] uvBits;
        final EpicTrianglePairs.Plan plan;
        final Object[] anchors;
        final long bytes;

        Topology(
                PartToken token, Object mesh, int vertices, int[] indices, int uvLength,
                int[] uvBits, EpicTrianglePairs.Plan plan) {
            this.token = token;
            this.mesh = new WeakReference<>(mesh);
            this.vertices = vertices;
            this.uvLength = uvLength;
            this.indices = indices;
            this.uvBits = uvBits;
            this.plan = plan;
            // Unpaired triangles get their own anchor. A pair's RectangleAnchor is built when the
            // loop reaches its first triangle and is stored in both slots.
            anchors = new Object[plan.triangleCount()];
            for (int triangle = 0; triangle < anchors.length; triangle++) {
                EpicTrianglePairs.Pair pair = plan.pairAt(triangle);
                if (pair == null) anchors[triangle] = EpicSkinnedBlood.triangle(token, indices, triangle);
                else if (pair.firstTriangle() == triangle) {
                    RectangleAnchor anchor = new RectangleAnchor(
                            EpicSkinnedBlood.triangle(token, indices, pair.firstTriangle()),
                            EpicSkinnedBlood.triangle(token, indices, pair.secondTriangle()), pair.mode());
                    anchors[pair.firstTriangle()] = anchor;
                    anchors[pair.secondTriangle()] = anchor;
                }
            }
            // Byte estimate used for cache eviction. A null uvBits adds nothing.
            bytes = 536L + 4L * indices.length + (uvBits == null ? 0L : 24L + 4L * uvBits.length)
                    + plan.retainedBytes() + 128L * anchors.length;
        }

        /**
         * A hit needs the same part and mesh by identity, the same vertex count and UV length, and
         * identical indices and UV bits per corner. Topologies without uvBits never match, so they
         * are never reused.
         */
        boolean matches(Object part, Object candidate, List<VertexBuilder> source, float[] uv) {
            if (this.token.part.get() != part || mesh.get() != candidate || source.size() != vertices
                    || uvBits == null || uv.length != uvLength) return false;
            for (int corner = 0; corner < indices.length / 3; corner++) {
                VertexBuilder vertex = source.get(corner);
                int at = corner * 3;
                if (vertex.position != indices[at] || vertex.uv != indices[at + 1] || vertex.normal != indices[at + 2]) return false;
                int t = vertex.uv * 2;
                // Raw bits are compared, so 0.0 and -0.0 count as different and NaN is compared by
                // its bit pattern.
                if (t < 0 || t + 1 >= uv.length || Float.floatToRawIntBits(uv[t]) != uvBits[corner * 2]
                        || Float.floatToRawIntBits(uv[t + 1]) != uvBits[corner * 2 + 1]) return false;
            }
            return true;
        }
    }

    private static TriangleAnchor triangle(PartToken token, int[] indices, int triangle) {
        // Nine ints per triangle, so triangle 2 reads indices[18] through indices[26].
        int at = triangle * 9;
        return new TriangleAnchor(token, triangle,
                indices[at], indices[at + 1], indices[at + 2], indices[at + 3], indices[at + 4],
                indices[at + 5], indices[at + 6], indices[at + 7], indices[at + 8]);
    }

    /**
     * Builds the same anchor shape directly from the vertices for parts without a topology.
     */
    private static TriangleAnchor triangle(PartToken token, int ordinal, VertexBuilder a,
            VertexBuilder b, VertexBuilder c) {
        return new TriangleAnchor(token, ordinal,
                a.position, a.uv, a.normal, b.position, b.uv, b.normal, c.position, c.uv, c.normal);
    }

    /**
     * Per-thread most-recently-used list of up to 64 topologies within a 4 MiB estimate, with hits
     * moved to the front.
     */
    private static final class TopologyCache {
        static final int MAX_PARTS = 64;
        static final long MAX_BYTES = 4L * 1024L * 1024L;
        final ArrayDeque<Topology> entries = new ArrayDeque<>();
        long retainedBytes;

        /**
         * Drops entries whose part or mesh has been collected and subtracts their bytes from the
         * total.
         */
        private void drain() {
            Iterator<Topology> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Topology entry = iterator.next();
                if (entry.token.part.get() == null || entry.mesh.get() == null) {
                    retainedBytes -= entry.bytes;
                    iterator.remove();
                }
            }
        }

        /**
         * Reuses a cached entry's token, so anchors from the fallback path compare equal to cached
         * ones. The fence keeps the part reachable until the identity comparisons are done.
         */
        PartToken token(Object part) {
            try {
                drain();
                for (Topology entry : entries) if (entry.token.part.get() == part) return entry.token;
                return new PartToken(part);
            } finally {
                Reference.reachabilityFence(part);
            }
        }

        Topology get(Object part, Object mesh, List<VertexBuilder> vertices, float[] uv) {
            long topologyTimed = BloodTimings.start();
            try {
                drain();
            Topology found = null;
            for (Topology entry : entries) {
                if (entry.matches(part, mesh, vertices, uv)) {
                    found = entry;
                    break;
                }
            }
            if (found != null) {
                entries.remove(found);
                entries.addFirst(found);
                return found;
            }
            // Trailing vertices are ignored; 10 vertices give 3 triangles and 9 corners.
            int triangles = vertices.size() / 3;
            // Parts with more than 8192 triangles get no topology at all, and callers fall back to
            // unpaired anchors.
            if (triangles > 8192) return null;
            PartToken token = token(part);
            int[] indices = new int[triangles * 9];
            for (int corner = 0; corner < triangles * 3; corner++) {
                VertexBuilder vertex = vertices.get(corner);
                int at = corner * 3;
                indices[at] = vertex.position;
                indices[at + 1] = vertex.uv;
                indices[at + 2] = vertex.normal;
            }
            EpicTrianglePairs.Plan plan = EpicTrianglePairs.analyze(indices, uv);
            // Mirrors the Topology byte estimate with six uv ints per triangle. For 100 triangles
            // it is 536 + 3600 + 24 + 2400 + 12800 = 19360 plus the plan.
            long charge = 536L + 4L * indices.length + 24L + 24L * triangles + plan.retainedBytes()
                    + 128L * triangles;
            int[] bits = charge <= MAX_BYTES ? new int[triangles * 6] : null;
            if (bits != null) for (int corner = 0; corner < triangles * 3; corner++) {
                int t = indices[corner * 3 + 1];
                // A UV index must name a full pair. With a uv length of 7 there are 3 pairs, so
                // index 3 discards the bits.
                if (t < 0 || t >= uv.length / 2) {
                    bits = null;
                    break;
                }
                bits[corner * 2] = Float.floatToRawIntBits(uv[t * 2]);
                bits[corner * 2 + 1] = Float.floatToRawIntBits(uv[t * 2 + 1]);
            }
            Topology created = new Topology(token, mesh, vertices.size(), indices, uv.length, bits, plan);
            // A topology without bits, or one that is too large, is returned for this draw only
            // and never cached.
            if (bits == null || created.bytes > MAX_BYTES) return created;
            // Removes older entries for the same part and mesh, which no longer matched, before
            // the replacement is inserted.
            Iterator<Topology> old = entries.iterator();
            while (old.hasNext()) {
                Topology entry = old.next();
                if (entry.token.part.get() == part && entry.mesh.get() == mesh) {
                    retainedBytes -= entry.bytes;
                    old.remove();
                }
            }
            // Evicts from the tail, the least recently used, until both the count cap and the byte
            // cap leave room.
            while (!entries.isEmpty() && (entries.size() >= MAX_PARTS || retainedBytes > MAX_BYTES - created.bytes))
                retainedBytes -= entries.removeLast().bytes;
            entries.addFirst(created);
            retainedBytes += created.bytes;
            return created;
            } finally {
                Reference.reachabilityFence(part);
                Reference.reachabilityFence(mesh);
                BloodTimings.stop(BloodTimings.Work.EPIC_TOPOLOGY, topologyTimed);
            }
        }
    }

    private static final ThreadLocal<TopologyCache> TOPOLOGIES =
            ThreadLocal.withInitial(TopologyCache::new);

    // Largest axis scale of the pose, divided by 4096.
    private static double poseLift(Matrix4fc pose) {
        // In JOML m00, m01 and m02 form the first column, so each length is one axis's scale. A
        // uniform scale of 2 gives 2 / 4096.
        double x = Math.sqrt((double) pose.m00() * pose.m00() + (double) pose.m01() * pose.m01()
                + (double) pose.m02() * pose.m02());
        double y = Math.sqrt((double) pose.m10() * pose.m10() + (double) pose.m11() * pose.m11()
                + (double) pose.m12() * pose.m12());
        double z = Math.sqrt((double) pose.m20() * pose.m20() + (double) pose.m21() * pose.m21()
                + (double) pose.m22() * pose.m22());
        return Math.max(x, Math.max(y, z)) / 4096.0;
    }

    public static void capture(Object candidate, PoseStack pose, MultiBufferSource buffers, RenderType type,
            Object drawingFunction, float alpha, Object armatureValue, Object posesValue) {
        // Skins the mesh from the supplied joint poses.
        long bloodTimed = BloodTimings.start();
        try {
            ModelBloodPass pass = ModelBloodPass.WornLayer.passOf(buffers);
            // NaN alpha passes the < 0.5 test, so isFinite rejects it. An empty pose array has
            // nothing to skin.
            if (pass == null || alpha < 0.5F || !Float.isFinite(alpha)
                    || drawingFunction != Mesh.DrawingFunction.NEW_ENTITY || !(candidate instanceof SkinnedMesh mesh)
                    || !(posesValue instanceof OpenMatrix4f[] poses) || poses.length == 0) return;
            ModelBloodPass.SkinPatches patches = pass.skinPatches(type);
            if (patches == null) return;
            // The armature is optional; without one the joint origin step is skipped.
            Armature armature = armatureValue instanceof Armature value ? value : null;
            WorkspacePool pool = WORKSPACES.get();
            // Sized to the pose count, so every positions[i] and normals[i] used below exists.
            Workspace workspace = pool.take(poses.length);
            try {
            OpenMatrix4f[] positions = workspace.positions;
            OpenMatrix4f[] normals = workspace.normals;
            Vector4f point = workspace.point;
            Vector3f normal = workspace.normal;
            EpicVertexMemo memo = workspace.memo;
            float[] xyz = workspace.xyz;
            float[] uv = workspace.uv;
            float[] cornerNormals = workspace.cornerNormals;
            float[] tex = mesh.uvs();
            PoseStack.Pose renderPose = pose.last();
            double lift = poseLift(renderPose.pose());
            if (EpicFirstPerson.owns(pass)) pass.meshBodyFrame(renderPose.pose(), 180F);
            for (SkinnedMesh.SkinnedMeshPart part : mesh.getAllParts()) {
                if (part.isHidden()) continue;
                if (!pass.acceptsPatch()) break;
                OpenMatrix4f tracer = part.getVanillaPartTransform();
                // The memo is per part because each part's joint matrices include that part's
                // transform.
                memo.clearPart();
                for (int i = 0; i < poses.length; i++) {
                    positions[i].load(poses[i]);
                    // Joint ids are looked up by pose index, so pose i pairs with the joint whose
                    // id is i.
                    if (armature != null) positions[i].mulBack(armature.searchJointById(i).getToOrigin());
                    if (tracer != null) positions[i].mulBack(tracer);
                    // Normals use the joint transforms without translation.
                    OpenMatrix4f.removeTranslation(positions[i], normals[i]);
                }
                List<VertexBuilder> vertices = part.getVertices();
                Topology topology = TOPOLOGIES.get().get(part, mesh, vertices, tex);
                PartToken token = topology == null ? TOPOLOGIES.get().token(part) : topology.token;
                for (int at = 0; at + 2 < vertices.size() && pass.acceptsPatch(); at += 3) {
                    int ordinal = at / 3;
                    EpicTrianglePairs.Pair pair = topology == null ? null : topology.plan.pairAt(ordinal);
                    if (pair != null && pair.firstTriangle() != ordinal) continue;
                    int corners = pair == null ? 3 : 4;
                    for (int corner = 0; corner < corners; corner++) {
                        VertexBuilder vertex = vertices.get(pair == null ? at + corner : pair.cornerVertex(corner));
                        // A negative index means a cache miss. The vertex is then skinned in model
                        // space, moved by the render pose and stored, which yields its slot.
                        int pi = memo.position(vertex.position);
                        if (pi < 0) {
                            mesh.getVertexPosition(vertex.position, point, positions);
                            point.mul(renderPose.pose());
                            pi = memo.position(vertex.position, point.x, point.y, point.z);
                        }
                        int p = corner * 3;
                        int t = corner * 2;
                        xyz[p] = memo.px(pi);
                        xyz[p + 1] = memo.py(pi);
                        xyz[p + 2] = memo.pz(pi);
                        uv[t] = tex[vertex.uv * 2];
                        uv[t + 1] = tex[vertex.uv * 2 + 1];
                        // Normals are cached per position and normal index pair, since one
                        // position can carry several normals.
                        int ni = memo.normal(vertex.position, vertex.normal);
                        if (ni < 0) {
                            mesh.getVertexNormal(vertex.position, vertex.normal, normal, normals);
                            // Uses the pose's normal matrix so normals follow the render
                            // transform's rotation and scale.
                            normal.mul(renderPose.normal());
                            ni = memo.normal(vertex.position, vertex.normal, normal.x, normal.y, normal.z);
                        }
                        cornerNormals[p] = memo.nx(ni);
                        cornerNormals[p + 1] = memo.ny(ni);
                        cornerNormals[p + 2] = memo.nz(ni);
                    }
                    Object owner = topology == null ? triangle(token, ordinal, vertices.get(at),
                            vertices.get(at + 1), vertices.get(at + 2)) : topology.anchors[ordinal];
                    pass.captureSkinPatch(patches, owner, xyz, uv, cornerNormals, pair == null ? 1 : pair.mode(),
                            Math.round(alpha * 255F), lift);
                }
            }
            } finally {
                // The inner finally returns the workspace, and the outer one stops timing even on
                // the early returns above.
                pool.release(workspace);
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.EPIC, bloodTimed);
        }
    }
}
