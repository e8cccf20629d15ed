/*
 * Caches encoded snapshots by the identity of the quad list and the raw bits of the draw alpha,
 * holding lists only weakly. get first drops keys of collected lists, then probes with a reused
 * Lookup. On a miss it encodes, then evicts least recently used entries until both the byte cap
 * and the entry cap admit the new one. Every public method except byteCap synchronizes on the
 * cache, which guards the shared probe and the counters.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Weak, identity-respecting, bounded LRU cache for immutable pigment snapshots. */
public final class ModelPigmentInstanceCache {
  private static final long ENTRY_BYTES = 192;
  private final long byteCap, baseBytes;
  private final int entryCap;
  private final ReferenceQueue<List<ModelBloodMesh.Quad>> dead = new ReferenceQueue<>();
  /**
   * Access order makes a hit move to the tail, so iteration starts at the least recently used
   * entry.
   */
  private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, .75f, true);
  private final Lookup lookup = new Lookup();
  private long bytes, hits, misses, evictions, rejected;

  private static final class Key extends WeakReference<List<ModelBloodMesh.Quad>> {
    /**
     * The hash is computed once because the referent may be cleared later, and drain still has to
     * find the key.
     */
    final int alpha, hash;
    Key(List<ModelBloodMesh.Quad> source, int alpha, ReferenceQueue<List<ModelBloodMesh.Quad>> queue) {
      super(source, queue); this.alpha = alpha; hash = hash(source, alpha);
    }
    @Override public int hashCode() { return hash; }
    @Override public boolean equals(Object other) {
      if (this == other) return true;
      // A cleared key equals only itself.
      List<ModelBloodMesh.Quad> source = get(); if (source == null) return false;
      return other instanceof Key key ? alpha == key.alpha && source == key.get() :
          other instanceof Lookup probe && alpha == probe.alpha && source == probe.source;
    }
  }
  private static final class Lookup {
    List<ModelBloodMesh.Quad> source; int alpha, hash;
    void set(List<ModelBloodMesh.Quad> source, int alpha) { this.source = source; this.alpha = alpha; hash = hash(source, alpha); }
    @Override public int hashCode() { return hash; }
    @Override public boolean equals(Object other) { return other instanceof Key key && alpha == key.alpha && source == key.get(); }
  }
  private record Entry(ModelPigmentInstances.Snapshot snapshot, long bytes) {}

  public ModelPigmentInstanceCache() { this(33_554_432L); }
  public ModelPigmentInstanceCache(long byteCap) {
    if (byteCap < 0 || byteCap > 33_554_432L) throw new IllegalArgumentException("Byte cap must be 0..32MiB");
    // Allows one entry per KiB, clamped to 1..128; the default 32 MiB cap gives 128.
    this.byteCap = byteCap; entryCap = (int)Math.min(128, Math.max(1, byteCap / 1_024));
    // Sizes the table as the smallest power of two reaching entryCap*4/3 + 2, which is 256 for 128
    // entries. That makes the base charge 280 + 8*256 = 2,328 bytes, clipped to the cap.
    int buckets = 1; while (buckets < entryCap * 4 / 3 + 2) buckets *= 2; baseBytes = Math.min(byteCap, 280L + 8L * buckets); bytes = baseBytes;
  }

  /** Keyed by list identity and alpha bits; an equal but distinct list misses. */
  public synchronized ModelPigmentInstances.Snapshot get(List<ModelBloodMesh.Quad> immutableOriginal, float drawAlpha) {
    Objects.requireNonNull(immutableOriginal); drain();
    int alpha = Float.floatToRawIntBits(drawAlpha); lookup.set(immutableOriginal, alpha);
    // The probe's list is cleared in finally so it never keeps a strong reference to the caller's
    // list.
    Entry old; try { old = entries.get(lookup); } finally { lookup.source = null; }
    if (old != null) { hits++; return old.snapshot; }
    misses++;
    ModelPigmentInstances.Snapshot result = ModelPigmentInstances.encode(immutableOriginal, drawAlpha,
        Math.max(0, byteCap - baseBytes - ENTRY_BYTES));
    long charge = result.retainedBytes() + ENTRY_BYTES;
    // A result too large even for an empty cache is returned uncached and counted as rejected.
    if (charge > byteCap - baseBytes) { rejected++; return result; }
    // Evicts from the least recently used end until the new charge fits and the count is below
    // entryCap.
    while ((bytes + charge > byteCap || entries.size() >= entryCap) && !entries.isEmpty()) {
      Iterator<Map.Entry<Key, Entry>> iterator = entries.entrySet().iterator();
      Map.Entry<Key, Entry> oldest = iterator.next(); bytes -= oldest.getValue().bytes; iterator.remove(); evictions++;
    }
    // The key registers with the queue so the entry can be dropped after its list is collected.
    entries.put(new Key(immutableOriginal, alpha, dead), new Entry(result, charge)); bytes += charge;
    return result;
  }
  public synchronized void clear() { entries.clear(); bytes = baseBytes; lookup.source = null; while (dead.poll() != null) ; }
  public synchronized long retainedBytes() { drain(); return bytes; }
  public synchronized int size() { drain(); return entries.size(); }
  public long byteCap() { return byteCap; }
  public synchronized long hits() { return hits; }
  public synchronized long misses() { return misses; }
  public synchronized long evictions() { return evictions; }
  public synchronized long rejected() { return rejected; }
  private void drain() {
    // Removal by the dead key itself matches through identity, since its referent is gone.
    for (Key key; (key = (Key)dead.poll()) != null; ) {
      Entry old = entries.remove(key); if (old != null) bytes -= old.bytes;
    }
  }
  /**
   * Uses the identity hash, not the list contents, so equal but distinct lists land apart; the int
   * arithmetic wraps.
   */
  private static int hash(Object source, int alpha) { return 31 * System.identityHashCode(source) + alpha; }
}
