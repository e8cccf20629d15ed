/*
 * Caches one float distance per primitive for each owner, and on each request recomputes only the
 * faces whose eighteen pose words differ from the stored ones. Every request runs through update,
 * which drains expired owners, validates the counts and finds the owner's entry by identity in an
 * access-ordered map. It then either builds a new entry, grouping primitives by face and filling
 * every face, or refreshes the existing one. Each entry is charged an estimated byte size, and the
 * least recently used entries are evicted to stay within the owner and byte limits. A snapshot
 * captures its entry's generation, which every update, eviction or clear advances, so older
 * snapshots stop being current.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bounded exact model distances for animation-stable faces.
 *
 * <p>Faces are compared exactly as {@code int[18]} pose words; distances are recomputed only for
 * faces whose pose changed. Snapshots contain only primitive-order floats.</p>
 *
 * <p>The cache is synchronous and owner-thread-only. Reentrant calls are rejected. Owners are held
 * weakly and matched by identity, independent of {@code equals} and {@code hashCode} overrides on
 * the owner.</p>
 *
 * <p>Hot-path code must not retain returned snapshots.</p>
 */
public final class ModelInstanceDistanceCache {
	public static final int MAX_PRIMITIVES = 1_000_000;
	public static final int MAX_FACES = 4_096;
	public static final int MAX_OWNERS = 4_096;
	public static final int POSE_WORDS = 18;
	public static final long MAX_BYTES = 64L * 1024L * 1024L;

	/** Conservative structural charge in addition to retained float/int array lengths. */
	private static final int ENTRY_OVERHEAD = 512;
	private static final int[] NO_WORDS = new int[0];
	/**
	 * EMPTY is the only shared constant whose rejection is NONE, so it is supported and current
	 * with zero primitives; the three reject constants are never current.
	 */
	private static final Snapshot EMPTY = new Snapshot(null, Rejection.NONE);
	private static final Snapshot PRIMITIVE_REJECT = new Snapshot(null, Rejection.PRIMITIVE_LIMIT);
	private static final Snapshot FACE_REJECT = new Snapshot(null, Rejection.FACE_LIMIT);
	private static final Snapshot BUDGET_REJECT = new Snapshot(null, Rejection.BYTE_BUDGET);

	private final long maximumBytes;
	private final long indexCharge;
	private final int maximumOwners;
	private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
	private final Lookup lookup = new Lookup();

	/** Access-ordered index; replaced when it drains empty to release its backing storage. */
	private LinkedHashMap<WeakKey, Entry> index = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Holds one face's pose words during updateFaces; allocated on the first miss and reset to
	 * empty by drain and clear.
	 */
	private int[] scratch = NO_WORDS;

	/**
	 * Sum of charge over entries whose charged flag is set; retire subtracts from it and treats a
	 * negative total as an error.
	 */
	private long entryBytes;
	private long hits;
	private long misses;
	private long evictions;
	private long expiredOwners;
	private long rejected;
	private long recomputedFaces;
	private long recomputedKeys;
	private long reusedFaces;
	private long reusedKeys;
	/**
	 * Set for the duration of update, so a callback that calls back into the cache is rejected
	 * instead of disturbing lookup or scratch.
	 */
	private boolean working;

	public ModelInstanceDistanceCache() {
		this(MAX_BYTES, MAX_OWNERS);
	}

	/** Both limits are capped at the class maximums. */
	public ModelInstanceDistanceCache(long maximumBytes, int maximumOwners) {
		if (maximumBytes <= 0 || maximumBytes > MAX_BYTES || maximumOwners <= 0 || maximumOwners > MAX_OWNERS) {
			throw new IllegalArgumentException("Distance cache limits");
		}
		this.maximumBytes = maximumBytes;
		this.maximumOwners = maximumOwners;
		// Fixed charge added to entryBytes when checking the budget; with the default 4,096 owners
		// it is 4,096 + 65,536 + 128 = 69,760 bytes.
		this.indexCharge = 4_096L + 16L * maximumOwners + 128L;
	}

	public Snapshot get(Object paint, int primitiveCount, int faceCount, Source source) {
		Objects.requireNonNull(source);
		// Passing one object as all three callbacks is what lets updateFaces take the Source bulk
		// path.
		return get(paint, primitiveCount, faceCount, source, source, source);
	}

	/**
	 * Retrieves an exact snapshot, updating only animation-changed face groups.
	 */
	public Snapshot get(Object paint,
	                    int primitiveCount,
	                    int faceCount,
	                    PrimitiveFaceCallback faceAt,
	                    PoseWordsCallback fillPose,
	                    FloatDistanceCallback distance) {
		Entry entry = update(paint, primitiveCount, faceCount, faceAt, fillPose, distance);
		// Each new Snapshot records the entry's generation after this update, so any later get or
		// fill for the same owner makes it stale.
		if (entry != null) return new Snapshot(entry, Rejection.NONE);

		// Results without an entry are shared constants rather than generation-bound.
		if (primitiveCount == 0 && validCounts(primitiveCount, faceCount) == Rejection.NONE) return EMPTY;
		// Valid counts with no entry can only mean the byte budget refused it, so NONE falls
		// through to the default.
		return switch (validCounts(primitiveCount, faceCount)) {
			case PRIMITIVE_LIMIT -> PRIMITIVE_REJECT;
			case FACE_LIMIT -> FACE_REJECT;
			default -> BUDGET_REJECT;
		};
	}

	public boolean fill(Object paint,
	                    int primitiveCount,
	                    int faceCount,
	                    Source source,
	                    float[] destination,
	                    int destinationOffset) {
		Objects.requireNonNull(source);
		return fill(paint, primitiveCount, faceCount, source, source, source, destination, destinationOffset);
	}

	/**
	 * Copies a distance snapshot only after destination validation. Out-of-range primitive counts
	 * check only the destination offset.
	 */
	public boolean fill(Object paint,
	                    int primitiveCount,
	                    int faceCount,
	                    PrimitiveFaceCallback faceAt,
	                    PoseWordsCallback fillPose,
	                    FloatDistanceCallback distance,
	                    float[] destination,
	                    int destinationOffset) {
		// A count outside [0, MAX_PRIMITIVES] cannot serve as a length, so only the offset is
		// checked before update rejects it; either way the destination is validated before any
		// callback runs.
		if (primitiveCount < 0 || primitiveCount > MAX_PRIMITIVES) {
			Objects.requireNonNull(destination);
			if (destinationOffset < 0 || destinationOffset > destination.length) {
				throw new IndexOutOfBoundsException();
			}
		} else {
			checkTarget(destination, destinationOffset, primitiveCount);
		}

		Entry entry = update(paint, primitiveCount, faceCount, faceAt, fillPose, distance);
		// False for any rejection, true for a valid empty request, which copies nothing.
		if (entry == null) return primitiveCount == 0 && validCounts(primitiveCount, faceCount) == Rejection.NONE;
		System.arraycopy(entry.distances, 0, destination, destinationOffset, primitiveCount);
		return true;
	}

	private Entry update(Object paint,
	                     int primitiveCount,
	                     int faceCount,
	                     PrimitiveFaceCallback faceAt,
	                     PoseWordsCallback fillPose,
	                     FloatDistanceCallback distance) {
		Objects.requireNonNull(paint);
		Objects.requireNonNull(faceAt);
		Objects.requireNonNull(fillPose);
		Objects.requireNonNull(distance);
		// Thrown before the try, so the outer call keeps working set and its own finally clears
		// it.
		if (working) throw new IllegalStateException("Reentrant distance cache update");
		working = true;
		Entry contextEntry = null;
		try {
			// Retires entries whose owners were collected, freeing their bytes before the budget
			// check.
			drain();
			Rejection invalid = validCounts(primitiveCount, faceCount);
			if (invalid != Rejection.NONE) {
				rejected++;
				return null;
			}
			// Valid zero-primitive requests need no entry; the callers return EMPTY or true.
			if (primitiveCount == 0) return null;

			lookup.set(paint);
			// In an access-ordered map a successful get also moves the entry to the most recent
			// end, away from eviction.
			contextEntry = index.get(lookup);
			if (contextEntry != null && (contextEntry.count != primitiveCount
				|| contextEntry.faceCount != faceCount)) {
				// Defend against an owner whose primitive/capture count changed in place.
				index.remove(lookup);
				retire(contextEntry);
				contextEntry = null;
			}

			if (contextEntry == null) {
				misses++;
				long charge = charge(primitiveCount, faceCount);
				// Covers the temporary primitive-to-face array and cursor array that group
				// allocates.
				long transientBytes = 4L * primitiveCount + 4L * faceCount + 128L;
				// Checked as if the cache were empty; e.g. 1,000 primitives and 10 faces give
				// charge 9,286 and transient 4,168, which with the default index charge of 69,760
				// need 83,214 bytes.
				if (charge + indexCharge + transientBytes > maximumBytes) {
					rejected++;
					return null;
				}
				// Evicts until the new entry and its transient arrays fit and an owner slot is
				// free.
				evictFor(charge + transientBytes);
				contextEntry = new Entry(primitiveCount, faceCount, charge);
				group(contextEntry, faceAt);
				if (scratch.length == 0) scratch = new int[POSE_WORDS];
				updateFaces(contextEntry, fillPose, distance, faceAt == distance && fillPose == distance);
				// Inserted and charged only after grouping and all distances succeed, so a
				// throwing callback leaves nothing in the index or in entryBytes.
				index.put(new WeakKey(paint, queue), contextEntry);
				entryBytes += charge;
				contextEntry.charged = true;
				return contextEntry;
			}

			hits++;
			updateFaces(contextEntry, fillPose, distance, faceAt == distance && fillPose == distance);
			return contextEntry;
		} catch (RuntimeException | Error exception) {
			// A newly inserted or touched entry may be partly overwritten.
			if (contextEntry != null) {
				// lookup is still set here because finally runs after this block; an entry found
				// in the index is removed and uncharged, while a new entry never inserted is only
				// invalidated.
				if (index.get(lookup) == contextEntry) {
					index.remove(lookup);
					retire(contextEntry);
				} else {
					contextEntry.live = false;
					contextEntry.generation++;
				}
			}
			throw exception;
		} finally {
			lookup.clear();
			working = false;
			// Keeps paint strongly reachable until the callbacks finish, so its key is not cleared
			// and queued mid-update.
			Reference.reachabilityFence(paint);
		}
	}

	private static Rejection validCounts(int primitiveCount, int faceCount) {
		if (primitiveCount < 0 || primitiveCount > MAX_PRIMITIVES) return Rejection.PRIMITIVE_LIMIT;
		// A non-empty model needs at least one face for its primitives to map into.
		if (faceCount < 0 || faceCount > MAX_FACES || primitiveCount > 0 && faceCount == 0) {
			return Rejection.FACE_LIMIT;
		}
		return Rejection.NONE;
	}

	private static void checkTarget(float[] destination, int destinationOffset, int primitiveCount) {
		Objects.requireNonNull(destination);
		if (destinationOffset < 0
			|| primitiveCount < 0
			|| primitiveCount > destination.length
			|| destinationOffset > destination.length - primitiveCount) {
			throw new IndexOutOfBoundsException();
		}
	}

	private static long charge(int primitiveCount, int faceCount) {
		// Mirrors Entry's arrays: 8 bytes per primitive for distances and members, 4(faceCount +
		// 1) for prefix, 72 per face for eighteen pose words and 1 per face for initialized; 1,000
		// primitives and 10 faces give 512 + 8,000 + 44 + 720 + 10 = 9,286.
		return ENTRY_OVERHEAD
			+ 8L * primitiveCount
			+ 4L * (faceCount + 1)
			+ 72L * faceCount
			+ (long) faceCount;
	}

	/**
	 * Counting sort of primitives by face, so members[prefix[f]..prefix[f+1]) is face f's slice in
	 * ascending primitive order; faces [1, 0, 1] over two faces end with prefix [0, 1, 3] and
	 * members [1, 0, 2].
	 */
	private static void group(Entry entry, PrimitiveFaceCallback faceAt) {
		int[] primitiveFace = new int[entry.count];
		for (int primitive = 0; primitive < entry.count; primitive++) {
			int face = faceAt.faceAt(primitive);
			if (face < 0 || face >= entry.faceCount) {
				throw new IllegalArgumentException("Primitive references unavailable captured face");
			}
			primitiveFace[primitive] = face;
			entry.prefix[face + 1]++;
		}
		for (int face = 0; face < entry.faceCount; face++) {
			entry.prefix[face + 1] += entry.prefix[face];
		}

		// Each cursor starts at its face's slice start and advances as members are written.
		int[] cursor = Arrays.copyOf(entry.prefix, entry.faceCount);
		for (int primitive = 0; primitive < entry.count; primitive++) {
			entry.members[cursor[primitiveFace[primitive]]++] = primitive;
		}
	}

	private void updateFaces(Entry entry, PoseWordsCallback fillPose, FloatDistanceCallback distance, boolean bulk) {
		// Advanced even when no face changes, so snapshots taken before this call stop being
		// current.
		entry.generation++;
		for (int face = 0; face < entry.faceCount; face++) {
			int begin = entry.prefix[face];
			int end = entry.prefix[face + 1];
			// Faces with no primitives never get a fillPose call and stay uninitialized.
			if (begin == end) continue;

			fillPose.fillPose(face, scratch, 0);
			int destination = face * POSE_WORDS;
			// An uninitialized face always recomputes; otherwise all eighteen words must match
			// exactly.
			boolean reuse = entry.initialized[face];
			if (reuse) {
				for (int word = 0; word < POSE_WORDS; word++) {
					if (entry.pose[destination + word] != scratch[word]) {
						reuse = false;
						break;
					}
				}
			}
			if (reuse) {
				reusedFaces++;
				reusedKeys += end - begin;
				continue;
			}

			// prepareFace runs for any Source distance callback, even when bulk is false.
			if (distance instanceof Source source) source.prepareFace(face);
			if (bulk && distance instanceof Source source) {
				source.fillFaceKeys(face, entry.members, begin, end, entry.distances);
			} else {
				for (int member = begin; member < end; member++) {
					int primitive = entry.members[member];
					entry.distances[primitive] = distance.distance(primitive);
				}
			}
			// Pose and initialized are stored only after the distances, so a face whose callback
			// throws is recomputed next time.
			System.arraycopy(scratch, 0, entry.pose, destination, POSE_WORDS);
			entry.initialized[face] = true;
			recomputedFaces++;
			recomputedKeys += end - begin;
		}
	}

	private void evictFor(long addedPeak) {
		while (!index.isEmpty()
			&& (index.size() >= maximumOwners || entryBytes + indexCharge + addedPeak > maximumBytes)) {
			Iterator<Map.Entry<WeakKey, Entry>> iterator = index.entrySet().iterator();
			Entry eldest = iterator.next().getValue();
			iterator.remove();
			retire(eldest);
			evictions++;
		}
	}

	private void retire(Entry entry) {
		// Returning early for a dead entry keeps it from being uncharged twice.
		if (!entry.live) return;
		entry.live = false;
		entry.generation++;
		if (entry.charged) {
			entryBytes -= entry.charge;
			entry.charged = false;
		}
		if (entryBytes < 0) {
			throw new IllegalStateException("Distance cache byte charge underflow");
		}
	}

	private void drain() {
		for (Reference<?> key = queue.poll(); key != null; key = queue.poll()) {
			// The queued reference is the stored key itself; its cached hash and the this ==
			// object test in equals still find it after the referent is cleared.
			Entry entry = index.remove(key);
			if (entry != null) {
				retire(entry);
				expiredOwners++;
			}
		}
		// A non-empty scratch marks storage used since the last reset, so this rebuild happens
		// once per idle period.
		if (index.isEmpty() && scratch.length != 0) {
			// Release the idle index and scratch storage.
			index = new LinkedHashMap<>(16, 0.75f, true);
			scratch = NO_WORDS;
		}
	}

	public int size() {
		if (working) throw new IllegalStateException("Reentrant cache query");
		drain();
		return index.size();
	}

	public long retainedBytes() {
		if (working) throw new IllegalStateException("Reentrant cache query");
		drain();
		// An empty cache reports zero instead of the fixed index charge.
		return index.isEmpty() ? 0L : entryBytes + indexCharge;
	}

	public long hits() { return hits; }
	public long misses() { return misses; }
	public long evictions() { return evictions; }
	public long expiredOwners() { return expiredOwners; }
	public long rejected() { return rejected; }
	public long recomputedFaces() { return recomputedFaces; }
	public long recomputedKeys() { return recomputedKeys; }
	/** Faces whose pose was unchanged, so their distances were reused without callbacks. */
	public long reusedFaces() { return reusedFaces; }
	public long reusedKeys() { return reusedKeys; }

	public void clear() {
		if (working) throw new IllegalStateException("Reentrant cache clear");
		// Marking entries dead makes every outstanding snapshot of them non-current; the hit and
		// miss counters are not reset.
		for (Entry entry : index.values()) {
			entry.live = false;
			entry.generation++;
		}
		index = new LinkedHashMap<>(16, 0.75f, true);
		entryBytes = 0L;
		scratch = NO_WORDS;
		lookup.clear();
		while (queue.poll() != null) {
			// Discard pending references; their identities were cleared above.
		}
	}

	@FunctionalInterface
	public interface PrimitiveFaceCallback {
		/** Returns the caller's dense face index for {@code primitive}, in {@code [0, faceCount)}. */
		int faceAt(int primitive);
	}

	@FunctionalInterface
	public interface PoseWordsCallback {
		/** Fills {@link ModelInstanceDistanceCache#POSE_WORDS} pose words for one dense face. */
		void fillPose(int face, int[] destination, int destinationOffset);
	}

	@FunctionalInterface
	public interface FloatDistanceCallback {
		/** Returns the distance for one primitive. */
		float distance(int primitive);
	}

	public interface Source extends PrimitiveFaceCallback, PoseWordsCallback, FloatDistanceCallback {
		/** Called before the distances of a changed face are recomputed. */
		default void prepareFace(int face) {}

		/** Fills distances for the members in {@code [begin, end)} of one face; {@code ownDistances} is indexed by primitive. */
		default void fillFaceKeys(int face, int[] keys, int begin, int end, float[] ownDistances) {
			for (int member = begin; member < end; member++) {
				int primitive = keys[member];
				ownDistances[primitive] = distance(primitive);
			}
		}
	}

	public enum Rejection {
		NONE,
		PRIMITIVE_LIMIT,
		FACE_LIMIT,
		/** A single conservative entry does not fit the byte budget. */
		BYTE_BUDGET
	}

	/** Identity key that holds its owner weakly. */
	private static final class WeakKey extends WeakReference<Object> {
		/**
		 * Cached at construction so the key stays in its bucket after the referent is cleared.
		 */
		private final int hash;

		WeakKey(Object owner, ReferenceQueue<Object> queue) {
			super(owner, queue);
			this.hash = System.identityHashCode(owner);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			// Compares referents by identity; once cleared, identityEquals returns false and the
			// key matches only itself.
			return this == object || identityEquals(get(), object);
		}
	}

	/** Reused allocation-free probe. It must be cleared immediately after lookup. */
	private static final class Lookup {
		Object owner;
		int hash;

		/**
		 * Lets index.get and index.remove find a WeakKey by owner identity without allocating a
		 * new key.
		 */
		void set(Object owner) {
			this.owner = owner;
			this.hash = System.identityHashCode(owner);
		}

		void clear() {
			owner = null;
			hash = 0;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object object) {
			return identityEquals(owner, object);
		}
	}

	/**
	 * A null owner, from a cleared Lookup or a cleared WeakKey, matches nothing.
	 */
	private static boolean identityEquals(Object owner, Object object) {
		if (owner == null) return false;
		if (object instanceof WeakKey key) return owner == key.get();
		return object instanceof Lookup lookup && owner == lookup.owner;
	}

	private static final class Entry {
		final int count;
		final int faceCount;
		final long charge;
		final float[] distances;
		final int[] members;
		final int[] prefix;
		final int[] pose;
		final boolean[] initialized;
		/**
		 * A Snapshot is current only while live stays true and generation is unchanged; retire,
		 * clear and failed updates drop live, and each update or invalidation advances generation.
		 */
		boolean live = true;
		boolean charged;
		long generation;

		Entry(int count, int faceCount, long charge) {
			this.count = count;
			this.faceCount = faceCount;
			this.charge = charge;
			this.distances = new float[count];
			this.members = new int[count];
			this.prefix = new int[faceCount + 1];
			this.pose = new int[faceCount * POSE_WORDS];
			this.initialized = new boolean[faceCount];
		}
	}

	public static final class Snapshot {
		private final Entry entry;
		private final long generation;
		private final Rejection rejection;

		private Snapshot(Entry entry, Rejection rejection) {
			this.entry = entry;
			// Rejected and empty snapshots have no entry and record generation 0.
			this.generation = entry == null ? 0 : entry.generation;
			this.rejection = rejection;
		}

		public boolean supported() {
			return rejection == Rejection.NONE;
		}

		public Rejection rejection() {
			return rejection;
		}

		public int primitiveCount() {
			return entry == null ? 0 : entry.count;
		}

		public int faceCount() {
			return entry == null ? 0 : entry.faceCount;
		}

		public boolean current() {
			// A supported snapshot with no entry is EMPTY and stays current; one backed by an
			// entry needs that entry live and untouched since creation.
			return supported() && (entry == null || entry.live && entry.generation == generation);
		}

		private void requireCurrent() {
			if (!current()) throw new IllegalStateException("Unsupported or expired distance snapshot");
		}

		public float floatAt(int primitive) {
			requireCurrent();
			// EMPTY has no primitives, so any index is out of range.
			if (entry == null || primitive < 0 || primitive >= entry.count) {
				throw new IndexOutOfBoundsException();
			}
			return entry.distances[primitive];
		}

		public void copyTo(float[] destination, int destinationOffset) {
			requireCurrent();
			// Still validates for EMPTY, where a zero count only requires a non-null destination
			// and an offset within its length.
			checkTarget(destination, destinationOffset, primitiveCount());
			if (entry == null) return;
			System.arraycopy(entry.distances, 0, destination, destinationOffset, entry.count);
		}
	}
}
