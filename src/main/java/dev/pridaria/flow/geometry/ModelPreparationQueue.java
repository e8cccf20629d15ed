/*
 * Runs model preparation jobs on one daemon worker thread and publishes their results per key,
 * within caps on queued tasks, snapshot bytes, retained entries and result bytes. request admits
 * at most one job per key and queues it as Work. The worker runs the job and pushes a Completion
 * onto a concurrent queue. The result becomes visible only when drain, called at the start of
 * request, peek and pending, moves it into the key's Slot. The lock guards jobs, active,
 * pendingBytes, completionBytes and closed, while entries, resultBytes, generation and the
 * counters are touched without it.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

public final class ModelPreparationQueue<K, V, R> implements AutoCloseable {
    private final Object lock = new Object();
    private final ArrayDeque<Work> jobs = new ArrayDeque<>();
    private final java.util.concurrent.ConcurrentLinkedQueue<Completion<K, V, R>> completed =
        new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Access order is on, so every get in request, peek, pending and admittedWithin moves that key
     * to the tail, and trim walks from the least recently touched key.
     */
    private final LinkedHashMap<K, Slot<V, R>> entries = new LinkedHashMap<>(16, 0.75F, true);
    private final ToLongFunction<R> charge;
    private final java.util.function.Consumer<Throwable> failure;
    private final int taskCap;
    private final int entryCap;
    private final long pendingCap;
    private final long resultCap;
    /**
     * Snapshot bytes of calculations admitted but not yet finished or removed, checked against
     * pendingCap; completionBytes counts results waiting in completed, and resultBytes those
     * published in slots.
     */
    private long pendingBytes;
    private long completionBytes;
    private long resultBytes;
    /**
     * Each job captures this at admission; invalidate increments it, so completions of older jobs
     * fail the check in drain.
     */
    private long generation;
    private long requested;
    private long accepted;
    private long readyHits;
    private long refused;
    private long finished;
    private long stale;
    private long failures;
    private int active;
    private boolean closed;
    private final Thread worker;

    public ModelPreparationQueue(
        String name,
        int taskCap,
        long pendingCap,
        int entryCap,
        long resultCap,
        ToLongFunction<R> charge,
        java.util.function.Consumer<Throwable> failure,
        Runnable warmup
    ) {
        // entryCap may not be below taskCap, so the map has room for a slot for each of up to
        // taskCap in-flight jobs, which trim never removes.
        if (taskCap < 1 || pendingCap < 1L || entryCap < taskCap || resultCap < 1L) {
            throw new IllegalArgumentException("Invalid preparation limits");
        }
        this.taskCap = taskCap;
        this.pendingCap = pendingCap;
        this.entryCap = entryCap;
        this.resultCap = resultCap;
        this.charge = Objects.requireNonNull(charge);
        this.failure = Objects.requireNonNull(failure);
        // The warmup runs first on the worker; as a non-calculation it takes no task slot and no
        // pending bytes.
        this.jobs.add(new Work(0L, false, Objects.requireNonNull(warmup)));
        this.worker = new Thread(this::run, name);
        this.worker.setDaemon(true);
        // NORM_PRIORITY - 1 is 4, which is above MIN_PRIORITY, so the worker runs one step below
        // normal priority.
        this.worker.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        this.worker.start();
    }

    public Ready<V, R> request(K key, V revision, long snapshotBytes, Supplier<Job<R>> factory) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(revision);
        // Publishes finished work first, so the ready check below sees the newest result.
        drain();
        requested++;
        Slot<V, R> slot = entries.get(key);
        if (slot != null && slot.ready != null && revision.equals(slot.ready.revision)) {
            readyHits++;
            return slot.ready;
        }
        // Only one job per key is in flight: while any revision is pending, the caller gets the
        // older ready result or null, and the new revision must be requested again later.
        if (slot != null && slot.pending != null) {
            return slot.ready;
        }
        if (slot == null) {
            // Evicts idle least recently used slots until an entry fits; if every remaining slot
            // is pending, the map stays full and the request is refused with null.
            trim(0L, true, null);
            if (entries.size() >= entryCap) {
                refused++;
                return null;
            }
            slot = new Slot<>();
            // The new slot stays in the map even if admission below refuses it, and then holds
            // neither a pending nor a ready value.
            entries.put(key, slot);
        }
        long epoch = generation;
        synchronized (lock) {
            if (closed
                || active >= taskCap
                || snapshotBytes < 0L
                || snapshotBytes > pendingCap - pendingBytes) {
                refused++;
                return slot.ready;
            }
            // The factory runs under the lock and only after admission, so snapshots are built
            // only for accepted work; if its declared bytes differ from the admitted charge, the
            // call throws and the slot gets no pending revision.
            Job<R> job = Objects.requireNonNull(factory.get());
            if (job.bytes != snapshotBytes) {
                throw new IllegalArgumentException("Snapshot charge changed after admission");
            }
            pendingBytes += snapshotBytes;
            active++;
            accepted++;
            slot.pending = revision;
            // Setting the low bit keeps the stamp nonzero, so admittedWithin can read 0 as never
            // admitted; a clock reading of 0 becomes 1.
            slot.admittedAt = System.nanoTime() | 1L;
            jobs.addLast(new Work(snapshotBytes, true, () -> {
                R value = null;
                Throwable error = null;
                long bytes = 0L;
                // On the worker, any failure in calculate or charge, including a null value or a
                // negative charge, is carried to drain as the error instead of escaping to run.
                try {
                    value = Objects.requireNonNull(job.calculate.get());
                    bytes = charge.applyAsLong(value);
                    if (bytes < 0L) {
                        throw new IllegalArgumentException("Negative result charge");
                    }
                } catch (Throwable problem) {
                    error = problem;
                    value = null;
                    bytes = 0L;
                }
                synchronized (lock) {
                    if (closed) {
                        return;
                    }
                    // Unpublished results share resultCap; one that does not fit is sent with a
                    // null value and zero bytes, which drain counts as refused while the slot
                    // keeps its previous result.
                    if (bytes > resultCap - completionBytes) {
                        value = null;
                        bytes = 0L;
                    }
                    completionBytes += bytes;
                    completed.add(new Completion<>(epoch, key, revision, value, error, bytes));
                }
            }));
            lock.notifyAll();
        }
        return slot.ready;
    }

    /**
     * Runs on the calling thread and applies every completion queued so far, releasing each one's
     * unpublished charge first, whatever the outcome.
     */
    private void drain() {
        Completion<K, V, R> result;
        while ((result = completed.poll()) != null) {
            synchronized (lock) {
                completionBytes -= result.bytes;
            }
            if (result.generation != generation) {
                stale++;
                continue;
            }
            Slot<V, R> slot = entries.get(result.key);
            // A completion lands only if its slot still waits for exactly this revision.
            if (slot == null || !Objects.equals(slot.pending, result.revision)) {
                stale++;
                continue;
            }
            slot.pending = null;
            // On failure the slot keeps its previous ready result; only the pending mark is
            // cleared.
            if (result.error != null) {
                failures++;
                failure.accept(result.error);
                continue;
            }
            long bytes = result.bytes;
            if (result.result == null) {
                refused++;
                continue;
            }
            // The old result is released before the size test, so a result larger than resultCap
            // leaves the slot with no ready value at all.
            resultBytes -= slot.resultBytes;
            slot.ready = null;
            slot.resultBytes = 0L;
            if (bytes > resultCap) {
                refused++;
                continue;
            }
            // Makes room for the new bytes by evicting other slots, never this one; with cap 100,
            // 80 retained and 30 incoming, eviction continues while more than 70 bytes are
            // retained.
            trim(bytes, false, slot);
            slot.ready = new Ready<>(result.revision, result.result);
            slot.resultBytes = bytes;
            resultBytes += bytes;
            finished++;
        }
    }

    public Ready<V, R> peek(K key) {
        drain();
        Slot<V, R> slot = entries.get(key);
        return slot == null ? null : slot.ready;
    }

    public boolean pending(K key) {
        drain();
        Slot<V, R> slot = entries.get(key);
        return slot != null && slot.pending != null;
    }

    /**
     * Reads the slot without draining; admittedAt is never reset, so this measures time since the
     * key's last admission even after its result arrived.
     */
    public boolean admittedWithin(K key, long nanos) {
        Slot<V, R> slot = entries.get(key);
        return slot != null
            && slot.admittedAt != 0L
            && System.nanoTime() - slot.admittedAt < nanos;
    }

    /**
     * Walks slots from least recently used while the byte budget cannot take incoming or, with
     * needEntry, while the map is at entryCap. Pending slots are never removed, since their
     * completion must find them, but they lose their ready result while bytes are over budget;
     * other slots are removed along with their bytes.
     */
    private void trim(long incoming, boolean needEntry, Slot<V, R> keep) {
        Iterator<Map.Entry<K, Slot<V, R>>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()
            && (resultBytes > resultCap - incoming || (needEntry && entries.size() >= entryCap))) {
            Slot<V, R> oldest = iterator.next().getValue();
            if (oldest == keep) {
                continue;
            }
            if (oldest.pending != null) {
                if (resultBytes > resultCap - incoming) {
                    resultBytes -= oldest.resultBytes;
                    oldest.resultBytes = 0L;
                    oldest.ready = null;
                }
                continue;
            }
            resultBytes -= oldest.resultBytes;
            iterator.remove();
        }
    }

    /**
     * Starts a new generation: slots, published results and unpublished completions are dropped,
     * and queued calculations are removed with their task slots and bytes returned. A calculation
     * already running still finishes, but its completion is stale. Queued non-calculation work
     * stays ahead of the new reset.
     */
    public void invalidate(Runnable reset) {
        generation++;
        entries.clear();
        resultBytes = 0L;
        synchronized (lock) {
            completed.clear();
            completionBytes = 0L;
            jobs.removeIf(job -> {
                if (!job.calculation) {
                    return false;
                }
                pendingBytes -= job.bytes;
                active--;
                return true;
            });
            jobs.addLast(new Work(0L, false, Objects.requireNonNull(reset)));
            lock.notifyAll();
        }
    }

    /**
     * Takes work under the lock and runs it outside, so request and invalidate can queue work
     * meanwhile; an interrupt ends the loop only once closed is set.
     */
    private void run() {
        while (true) {
            Work work;
            synchronized (lock) {
                while (jobs.isEmpty() && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                        if (closed) {
                            return;
                        }
                    }
                }
                if (closed) {
                    return;
                }
                work = jobs.removeFirst();
            }
            try {
                work.action.run();
            } catch (Throwable error) {
                // Errors escaping an action, such as from a warmup or reset, go to the failure
                // callback, and the loop continues.
                failure.accept(error);
            } finally {
                // A calculation returns its task slot and pending bytes only after its action
                // finished, so those limits also cover the running job.
                if (work.calculation) {
                    synchronized (lock) {
                        pendingBytes -= work.bytes;
                        active--;
                    }
                }
            }
        }
    }

    /**
     * These counters, like size and retainedResultBytes, are plain fields read without the lock,
     * unlike pendingBytes and unpublishedBytes.
     */
    public long accepted() {
        return accepted;
    }

    public long readyHits() {
        return readyHits;
    }

    public long refused() {
        return refused;
    }

    public long finished() {
        return finished;
    }

    public long stale() {
        return stale;
    }

    public long failures() {
        return failures;
    }

    public long retainedResultBytes() {
        return resultBytes;
    }

    public int size() {
        return entries.size();
    }

    public long pendingBytes() {
        synchronized (lock) {
            return pendingBytes;
        }
    }

    public long unpublishedBytes() {
        synchronized (lock) {
            return completionBytes;
        }
    }

    @Override
    public void close() {
        // Queued calculations give back their task slots and bytes; a calculation still running
        // returns them in run's finally and drops its result because closed is set.
        synchronized (lock) {
            closed = true;
            for (Work job : jobs) {
                if (job.calculation) {
                    pendingBytes -= job.bytes;
                    active--;
                }
            }
            jobs.clear();
            completed.clear();
            completionBytes = 0L;
            lock.notifyAll();
        }
        entries.clear();
        resultBytes = 0L;
    }

    public record Ready<V, R>(V revision, R value) {
    }

    public record Job<R>(long bytes, Supplier<R> calculate) {
        public Job {
            if (bytes < 0L) {
                throw new IllegalArgumentException("Negative snapshot bytes");
            }
            Objects.requireNonNull(calculate);
        }
    }

    /**
     * Per-key state: pending is the revision being calculated, ready the published result,
     * resultBytes its charge against resultCap, and admittedAt the time of the last admission.
     */
    private static final class Slot<V, R> {
        private V pending;
        private Ready<V, R> ready;
        private long resultBytes;
        private long admittedAt;
    }

    private record Completion<K, V, R>(
        long generation,
        K key,
        V revision,
        R result,
        Throwable error,
        long bytes
    ) {
    }

    private record Work(long bytes, boolean calculation, Runnable action) {
    }
}
