/*
 * Defers qualifying blood-pass draws per buffer source, then at flush either replays each pass
 * through its fallback or writes a planned, distance-ordered emission into the source's fixed
 * builder for ScratchRenderType.TYPE. enqueue filters passes through counted gates into a
 * per-source Queue, and beforeBufferAccess and flushLegacy replay that queue by fallback. flush
 * prepares cached snapshots, fills shared per-primitive and per-group scratch arrays, sorts,
 * plans, leases atlas entries and emits tiles or single primitives. The static flushing flag stops
 * reentry while this class drives the source itself, and sorter lets an unchanged planned emission
 * keep its order.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.ModelAtlasNativeKeys;
import dev.pridaria.flow.geometry.ModelAtlasOrderPlanner;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelPigmentTileCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.mixin.PigmentBufferBuilderAccessor;
import dev.pridaria.flow.mixin.PigmentBufferSourceAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Drains deferred originals, prepares CPU-only tile snapshots, then optionally emits a planned atlas order into the active original buffer. */
public final class ModelPigmentBatch {
	private static final ModelPigmentTileCache PIXELS = new ModelPigmentTileCache();
	private static final ModelAtlasOrderPlanner PLANNER = new ModelAtlasOrderPlanner();
	private static final ModelAtlasNativeKeys KEYS = new ModelAtlasNativeKeys();
	/**
	 * Keyed by source identity; every flush path removes the queue before using it, so queued
	 * passes are replayed or emitted from one place only.
	 */
	private static final IdentityHashMap<MultiBufferSource.BufferSource, Queue> pending = new IdentityHashMap<>();
	/**
	 * Vertex count recorded right after a planned emission; sorter consumes each entry once.
	 */
	private static final IdentityHashMap<BufferBuilder, Integer> preordered = new IdentityHashMap<>();
	// Access-ordered cache of CPU snapshots and their planner groups; GPU textures never enter it.
	private static final LinkedHashMap<ModelPigmentTiles.Snapshot, Prepared> prepared = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * 32 << 20 is 33,554,432 bytes for retained prepared entries; one flush may collect up to
	 * twice this before falling back.
	 */
	private static final long PREPARED_CAP = 32L << 20;
	private static long preparedBytes;
	private static long lastReport;
	/**
	 * Set while this class accesses the source itself, so nested enqueue is refused with reason 1
	 * and nested flush, flushLegacy and beforeBufferAccess do nothing.
	 */
	private static boolean flushing;
	/**
	 * Scratch arrays shared by all flushes, indexed by global primitive or global group, and
	 * reallocated only when the needed length changes.
	 */
	private static float[] distances = new float[0];
	private static int[] primitiveGroups = new int[0];
	private static int[] primitivePass = new int[0], localPrimitive = new int[0];
	private static ModelAtlasOrderPlanner.Group[] groups = new ModelAtlasOrderPlanner.Group[0];
	private static int[] groupOffsets = new int[0], groupPass = new int[0], groupLocal = new int[0];
	private static boolean[] safe = new boolean[0];
	private static ModelPigmentAtlas.Entry[] leases = new ModelPigmentAtlas.Entry[0];
	/**
	 * Outcome counters; each index matches the bracketed name at the same position in the gate log
	 * line.
	 */
	private static final long[] drawGates = new long[5];
	private static final long[] enqueueGates = new long[11];
	private static final long[] simpleGates = new long[8];
	private static final long[] tileGates = new long[4];
	private static final long[] flushGates = new long[8];
	private static final long[] plannerGates = new long[8];
	private static long lastGateReport;

	private ModelPigmentBatch() {}

	private record Prepared(ModelPigmentTiles.Snapshot snapshot, ModelAtlasOrderPlanner.Group[] groups, long bytes) {}

	private static final class Queue {
		final ArrayList<ModelBloodPass> passes = new ArrayList<>();
		final ArrayList<List<ModelBloodMesh.Quad>> paints = new ArrayList<>();
		int primitives;
	}

	/** Exactly one mutually exclusive first gate counts each original model draw. */
	static void observeDraw(int primitives, boolean deferred, double liftShare, boolean captureOnly) {
		// The first matching condition wins: zero primitives gives 1 whatever the flags, a
		// deferred non-empty draw gives 2, a liftShare of 0.5 gives 3, and 0 means none applied.
		int reason = primitives == 0 ? 1 : deferred ? 2 : liftShare != 1.0d ? 3 : captureOnly ? 4 : 0;
		drawGates[reason]++;
		long now = System.nanoTime();
		// The first call only starts the ten-second report clock.
		if (lastGateReport == 0L) {
			lastGateReport = now;
		} else if (now - lastGateReport > 10_000_000_000L) {
			lastGateReport = now;
			LogUtils.getLogger().info("[Blood Bits pigment atlas D2 gates] enabled={} shader_ready={} draw[eligible,empty,deferred,lift,capture]={} enqueue[accepted,reentrant,disabled,shader,source,simple,fixed,nonempty,passes,primitives,target]={} simple[accepted,capture,normal,material,affine,two_sided,animation,triangle]={} tile[accepted,nonfinite,strict_affine,fog]={} flush[completed,fixed,nonempty,sorter,shader,groups,snapshot_bytes,target]={} plan[groups,surface_safe,compacted,residency_failed,surface_rejected,overlap,singleton,noncontiguous]={}",
				ModelPigmentAtlas.enabled(), ModelPigmentShader.ready(), Arrays.toString(drawGates),
				Arrays.toString(enqueueGates), Arrays.toString(simpleGates), Arrays.toString(tileGates),
				Arrays.toString(flushGates), Arrays.toString(plannerGates));
		}
	}

	/**
	 * Counts the reason index and passes the decision through unchanged.
	 */
	private static boolean enqueueResult(int reason, boolean allowed) {
		enqueueGates[reason]++;
		return allowed;
	}

	/** Result wrapper for exact per-pass reasons in {@link ModelBloodPass#pigmentSimple}. */
	static boolean simpleResult(int reason, boolean allowed) { simpleGates[reason]++; return allowed; }

	/** Counts tile construction results by reason. */
	static boolean tileResult(int reason, boolean allowed) { tileGates[reason]++; return allowed; }

	public static boolean enqueue(ModelBloodPass pass, List<ModelBloodMesh.Quad> paint) {
		// If ModelInstanceBatch takes the pass, no pigment gate is counted.
		if (ModelInstanceBatch.enqueue(pass, paint)) return true;
		if (flushing) return enqueueResult(1, false);
		if (!ModelPigmentAtlas.enabled()) return enqueueResult(2, false);
		if (!ModelPigmentShader.ready()) return enqueueResult(3, false);
		MultiBufferSource buffers = pass.pigmentBuffers();
		if (!(buffers instanceof MultiBufferSource.BufferSource source)) return enqueueResult(4, false);
		if (!pass.pigmentSimple(paint)) return enqueueResult(5, false);
		BufferBuilder fixed = fixed(source);
		if (fixed == null) return enqueueResult(6, false);
		// A builder that already holds vertices is refused here, and flush checks the same
		// condition again before planning.
		if (vertices(fixed) != 0) return enqueueResult(7, false);
		Queue queue = pending.get(source);
		// Per-source caps are 32 passes and 1,048,576 primitives; the long sum avoids int
		// overflow, so 1,048,000 queued plus 1,000 new gives 1,049,000 and reason 9.
		if (queue != null && queue.passes.size() >= 32) return enqueueResult(8, false);
		if (queue != null && (long) queue.primitives + paint.size() > 1048576L) return enqueueResult(9, false);
		// Covers the first pass, when no queue exists yet.
		if (paint.size() > 1048576) return enqueueResult(9, false);
		// Validate that the source hands out the private builder; the flag keeps this access from flushing.
		boolean previous = flushing;
		flushing = true;
		try {
			if (source.m_6299_(ScratchRenderType.TYPE) != fixed) return enqueueResult(10, false);
		} finally { flushing = previous; }
		// The queue is created only after every check passes, so a rejected pass leaves no empty
		// queue behind.
		if (queue == null) {
			queue = new Queue();
			pending.put(source, queue);
		}
		queue.passes.add(pass);
		queue.paints.add(paint);
		queue.primitives += paint.size();
		return enqueueResult(0, true);
	}

	/** Emits queued original geometry before the shared builder is accessed. */
	public static void beforeBufferAccess(MultiBufferSource.BufferSource source, RenderType type) {
		ModelInstanceBatch.beforeBufferAccess(source, type);
		// Only the scratch type triggers a replay; other types are left to ModelInstanceBatch.
		if (!flushing && type == ScratchRenderType.TYPE) flushLegacy(source);
	}

	/** Emits the passes queued for this source with their original geometry. */
	public static void flushLegacy(MultiBufferSource buffers) {
		ModelInstanceBatch.flushLegacy(buffers);
		// While flushing is set the queue is left in place rather than removed.
		if (!flushing && buffers instanceof MultiBufferSource.BufferSource source) flushOriginal(source, pending.remove(source));
	}

	private static void flushOriginal(MultiBufferSource.BufferSource source, Queue queue) {
		if (queue == null) return;
		boolean previous = flushing;
		flushing = true;
		// Each pass gets pigmentDone with its own start time even if its fallback throws, and the
		// flag keeps the fallback's own buffer access from re-entering this class.
		try {
			for (ModelBloodPass pass : queue.passes) {
				long started = System.nanoTime();
				try { pass.pigmentFallback(); } finally { pass.pigmentDone(started); }
			}
		} finally { flushing = previous; }
	}

	public static void flush(MultiBufferSource.BufferSource source, RenderType type) {
		ModelInstanceBatch.flush(source, type);
		// A null type flushes every type and so includes the scratch queue; any other type leaves
		// the queue pending.
		if (flushing || type != null && type != ScratchRenderType.TYPE) return;
		Queue queue = pending.remove(source);
		if (queue == null) return;
		BufferBuilder fixed = fixed(source);
		// From here each fallback replays the already removed queue through flushOriginal, with
		// flushGates recording why.
		if (fixed == null) { flushGates[1]++; flushOriginal(source, queue); return; }
		if (vertices(fixed) != 0) { flushGates[2]++; flushOriginal(source, queue); return; }
		if (RenderSystem.getVertexSorting() != VertexSorting.f_276450_) { flushGates[3]++; flushOriginal(source, queue); return; }
		if (!ModelPigmentShader.ready()) { flushGates[4]++; flushOriginal(source, queue); return; }

		int count = queue.primitives;
		int groupCount = 0;
		long batchSnapshotBytes = 0L;
		Prepared[] snapshots = new Prepared[queue.passes.size()];
		for (int pass = 0; pass < snapshots.length; pass++) {
			snapshots[pass] = prepare(queue.paints.get(pass), queue.passes.get(pass).pigmentAlpha());
			groupCount += snapshots[pass].groups.length;
			batchSnapshotBytes += snapshots[pass].bytes;
			// Checked after each addition so an oversized batch falls back early.
			if (groupCount > 262144 || batchSnapshotBytes > PREPARED_CAP * 2L) {
				flushGates[groupCount > 262144 ? 5 : 6]++;
				flushOriginal(source, queue);
				return;
			}
		}
		if (!ModelAtlasOrderPlanner.supports(count, groupCount)) { flushGates[5]++; flushOriginal(source, queue); return; }
		// Old contents are not cleared; the loop below overwrites every slot up to count and
		// groupCount.
		if (distances.length != count) {
			distances = new float[count];
			primitiveGroups = new int[count]; primitivePass = new int[count]; localPrimitive = new int[count];
		}
		if (groups.length != groupCount) {
			groups = new ModelAtlasOrderPlanner.Group[groupCount];
			groupOffsets = new int[groupCount]; groupPass = new int[groupCount]; groupLocal = new int[groupCount];
			safe = new boolean[groupCount]; leases = new ModelPigmentAtlas.Entry[groupCount];
		}

		// Primitives and groups are laid out pass after pass: if pass 0 has 3 primitives and 2
		// tiles, local primitive 0 of pass 1 becomes global 3 and its local group 1 becomes global
		// group 3.
		int primitive = 0, group = 0;
		long started = System.nanoTime();
		for (int pass = 0; pass < snapshots.length; pass++) {
			ModelBloodPass bloodPass = queue.passes.get(pass);
			ModelPigmentTiles.Snapshot snapshot = snapshots[pass].snapshot;
			for (int index = 0; index < snapshot.primitiveCount(); index++) {
				int at = primitive + index;
				int local = snapshot.groupForPrimitive(index);
				distances[at] = bloodPass.pigmentDistance(index);
				// A negative local group stays -1, marking a primitive that belongs to no tile.
				primitiveGroups[at] = local < 0 ? -1 : group + local;
				primitivePass[at] = pass; localPrimitive[at] = index;
			}
			for (int local = 0; local < snapshot.tiles().size(); local++) {
				int global = group + local;
				groups[global] = snapshots[pass].groups[local];
				// groupOffsets holds the global start of the owning pass, so the planner can map a
				// group's local members onto global primitives.
				groupOffsets[global] = primitive; groupPass[global] = pass; groupLocal[global] = local;
				safe[global] = bloodPass.pigmentTileSafe(snapshot.tiles().get(local)); leases[global] = null;
				if (safe[global]) plannerGates[1]++;
			}
			primitive += snapshot.primitiveCount();
			group += snapshot.tiles().size();
		}

		// The sorted prefix of distances gives the draw order the planner must respect.
		int[] order = KEYS.sortPrefix(distances, count);
		ModelAtlasOrderPlanner.Plan plan = PLANNER.tryPlan(order, primitiveGroups, groups, groupOffsets, safe);
		plannerGates[0] += groupCount; plannerGates[2] += plan.compactedGroups();
		boolean previous = flushing;
		flushing = true;
		// Upload counters are captured so the report shows only this flush's uploads.
		long uploads = ModelPigmentAtlas.uploads(), uploadedBytes = ModelPigmentAtlas.uploadedBytes();
		// Mutable from the lambda: tile draws emitted and the primitive positions they replaced.
		int[] emitted = {0, 0};
		long flushStarted = started;
		// Cleared when falling back, because flushOriginal already calls pigmentDone for every
		// pass.
		boolean releaseNeeded = true;
		try {
			VertexConsumer consumer = source.m_6299_(ScratchRenderType.TYPE);
			if (consumer != fixed) { flushGates[7]++; releaseNeeded = false; flushOriginal(source, queue); return; }
			// Only compacted groups take a lease; a null lease counts gate 3 and its run is later
			// emitted primitive by primitive, while the other branches record the first reason a
			// group was not compacted.
			for (int i = 0; i < groupCount; i++) if (plan.compacts(i)) {
				leases[i] = ModelPigmentAtlas.acquire(snapshots[groupPass[i]].snapshot.tiles().get(groupLocal[i]), fixed);
				if (leases[i] == null) plannerGates[3]++;
			} else if (!safe[i]) plannerGates[4]++;
			else if (!groups[i].disjoint()) plannerGates[5]++;
			else if (groups[i].primitiveCount() < 2) plannerGates[6]++;
			else plannerGates[7]++;
			// Each planned run either draws one leased tile for all its positions or maps every
			// position back to its original pass and local primitive.
			plan.forEach((first, length, tile) -> {
				if (tile >= 0 && leases[tile] != null) {
					queue.passes.get(groupPass[tile]).pigmentTile(consumer, snapshots[groupPass[tile]].snapshot.tiles().get(groupLocal[tile]), leases[tile]);
					emitted[0]++; emitted[1] += length;
				} else for (int i = first; i < first + length; i++) {
					int local = plan.originalPrimitiveAt(i);
					queue.passes.get(primitivePass[local]).pigmentLegacy(consumer, localPrimitive[local]);
				}
			});
			// Lets sorter confirm later that the builder still holds exactly this emission.
			preordered.put(fixed, vertices(fixed));
			flushGates[0]++;
			long now = System.nanoTime();
			if (now - lastReport > 10_000_000_000L) {
				lastReport = now;
				LogUtils.getLogger().info("[Blood Bits pigment atlas] original={} emitted={} groups={} compacted={} replaced={} elapsed_ms={} uploads={} upload_bytes={} resident_tiles={} gpu_bytes={} pixel_cache_bytes={} prepared_bytes={}",
					count, vertices(fixed) / 4, groupCount, emitted[0], emitted[1], (now - started) / 1_000_000.0D,
					ModelPigmentAtlas.uploads() - uploads, ModelPigmentAtlas.uploadedBytes() - uploadedBytes,
					ModelPigmentAtlas.residentTiles(), ModelPigmentAtlas.gpuBytes(), PIXELS.retainedBytes(),
					preparedBytes);
			}
		} finally {
			// Drops group and lease references so they do not outlive the flush, even when
			// emission throws.
			Arrays.fill(groups, null); Arrays.fill(leases, null);
			if (releaseNeeded) for (ModelBloodPass bloodPass : queue.passes) bloodPass.pigmentDone(flushStarted);
			flushing = previous;
		}
	}

	/**
	 * Snapshots come from PIXELS and are then looked up as keys; a hit also refreshes the entry's
	 * access order.
	 */
	private static Prepared prepare(List<ModelBloodMesh.Quad> paint, float alpha) {
		ModelPigmentTiles.Snapshot snapshot = PIXELS.get(paint, alpha);
		Prepared existing = prepared.get(snapshot);
		if (existing != null) return existing;
		ModelAtlasOrderPlanner.Group[] result = new ModelAtlasOrderPlanner.Group[snapshot.tiles().size()];
		// The estimate adds 128 per snapshot, 8 per group, then 128 plus 4 per member for each
		// group: a 10,000-byte snapshot with tiles of 3 and 5 members gives 10,144, then 10,284,
		// then 10,432.
		long bytes = snapshot.retainedBytes() + 128L + 8L * result.length;
		for (int id = 0; id < result.length; id++) {
			ModelPigmentTiles.Tile tile = snapshot.tiles().get(id);
			int[] original = new int[tile.memberCount()];
			// Four ints per member: the quad's cell u and v, then its spanU and spanV.
			int[] rect = new int[original.length * 4];
			for (int i = 0; i < original.length; i++) {
				original[i] = tile.primitiveAt(i);
				ModelBloodMesh.Quad quad = paint.get(original[i]);
				ModelBloodPattern.Cell cell = quad.cell();
				rect[i * 4] = cell.u(); rect[i * 4 + 1] = cell.v();
				rect[i * 4 + 2] = quad.spanU(); rect[i * 4 + 3] = quad.spanV();
			}
			result[id] = ModelAtlasOrderPlanner.Group.tile(tile, tile, tile.gridWidth(), tile.gridHeight(),
				tile.originU(), tile.originV(), tile.width(), tile.height(), original, rect);
			bytes += 128L + 4L * original.length;
		}
		Prepared added = new Prepared(snapshot, result, bytes);
		// Evicts least recently accessed entries until the new one fits or the cache is empty.
		while (preparedBytes + bytes > PREPARED_CAP && !prepared.isEmpty()) {
			Iterator<Map.Entry<ModelPigmentTiles.Snapshot, Prepared>> eldest = prepared.entrySet().iterator();
			Map.Entry<ModelPigmentTiles.Snapshot, Prepared> evicted = eldest.next();
			preparedBytes -= evicted.getValue().bytes; eldest.remove();
		}
		// Entries larger than the cap are returned but not retained.
		if (bytes <= PREPARED_CAP) {
			prepared.put(snapshot, added);
			preparedBytes += bytes;
		}
		return added;
	}

	private static BufferBuilder fixed(MultiBufferSource.BufferSource source) {
		return ((PigmentBufferSourceAccessor) source).bloodmarks$pigmentFixedBuffers().get(ScratchRenderType.TYPE);
	}

	private static int vertices(BufferBuilder buffer) {
		return ((PigmentBufferBuilderAccessor) buffer).bloodmarks$pigmentVertices();
	}

	public static VertexSorting sorter(BufferBuilder buffer, VertexSorting incoming) {
		// The entry is removed whatever the outcome, so it applies to at most one sort.
		Integer expected = preordered.remove(buffer);
		// Only an unchanged preordered emission skips the re-sort and keeps the planned order.
		return expected == null || expected != vertices(buffer) || incoming != VertexSorting.f_276450_
			? incoming : points -> { int[] identity = new int[points.length]; for (int i = 0; i < identity.length; i++) identity[i] = i; return identity; };
	}

	/** Notifies the atlases once a builder's contents have been drawn. */
	public static void drawn(RenderType type, BufferBuilder buffer) {
		// Both checks run, so a type satisfying both notifies both atlases.
		if (type == ScratchRenderType.TYPE) ModelPigmentAtlas.drawn(buffer);
		if (ScratchRenderType.isSurface(type)) ModelSurfaceAtlas.drawn(buffer);
	}

	public static void clear() {
		ModelInstanceBatch.clear();
		// Pending passes are completed without being drawn before the queues are dropped.
		for (Queue queue : pending.values()) {
			for (ModelBloodPass pass : queue.passes) pass.pigmentDone(System.nanoTime());
		}
		pending.clear(); preordered.clear();
		// Resets caches, scratch arrays and counters, so the next flush reallocates from zero
		// length.
		prepared.clear(); preparedBytes = 0; PIXELS.clear(); PLANNER.clear(); KEYS.clear();
		distances = new float[0]; primitiveGroups = new int[0]; primitivePass = new int[0]; localPrimitive = new int[0];
		groups = new ModelAtlasOrderPlanner.Group[0];
		groupOffsets = new int[0]; groupPass = new int[0]; groupLocal = new int[0];
		safe = new boolean[0];
		leases = new ModelPigmentAtlas.Entry[0];
		Arrays.fill(drawGates, 0L); Arrays.fill(enqueueGates, 0L); Arrays.fill(simpleGates, 0L);
		Arrays.fill(tileGates, 0L); Arrays.fill(flushGates, 0L); Arrays.fill(plannerGates, 0L); lastGateReport = 0L;
	}
}
