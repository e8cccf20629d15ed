/*
 * Sends writes to a sink on an executor, keeping only the latest or merged value per key. submit
 * stores the value in pending and queues one drain task only when none is scheduled. drain takes
 * entries one at a time in insertion order and calls the sink outside the lock. When pending is
 * empty, drain clears scheduled and wakes flush, which waits on the same monitor.
 */
package dev.pridaria.flow.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;

/**
 * Coalesces repeated writes for one key and never runs more than one writer per
 * sink, preventing the executor from becoming an unbounded backlog.
 */
public final class LatestWriter<K, T> {

    private final Executor executor;
    private final BiConsumer<K, T> sink;
    /**
     * This map is also the lock and monitor for scheduled.
     */
    private final Map<K, T> pending = new LinkedHashMap<>();
    /**
     * True from the moment a drain is queued until that drain finds pending empty or ends through
     * an exception.
     */
    private boolean scheduled;

    public LatestWriter(Executor executor, BiConsumer<K, T> sink) {
        this.executor = executor;
        this.sink = sink;
    }

    public void submit(K target, T value) {
        submit(target, value, (older, newer) -> newer);
    }

    public void submit(K target, T value, BinaryOperator<T> merge) {
        synchronized (pending) {
            // Removing before putting moves the key to the end; with pending a,b, submitting a
            // again gives b,a.
            T older = pending.remove(target);
            pending.put(target, older == null ? value : merge.apply(older, value));
            // A drain that is queued or running will pick up the new value, so no second task is
            // needed.
            if (scheduled) return;
            scheduled = true;
        }
        try {
            // This runs outside the lock, so an executor that runs the task inline does not hold
            // the lock while the sink runs.
            executor.execute(this::drain);
        } catch (RuntimeException refused) {
            // The executor refused the task; write on the caller's thread instead.
            drain();
        }
    }

    /**
     * Waits for the current writer and anything submitted meanwhile. Returns
     * false on timeout or interruption, otherwise whether nothing is pending.
     */
    public boolean flush(long millis) {
        // An absolute deadline, so time spent in earlier waits counts against the budget.
        long end = System.nanoTime() + millis * 1_000_000L;
        synchronized (pending) {
            while (scheduled) {
                // Less than one millisecond left counts as a timeout, because wait(0) would wait
                // forever.
                long left = (end - System.nanoTime()) / 1_000_000L;
                if (left <= 0L) return false;
                try {
                    // wait releases the lock while waiting; drain's notifyAll wakes it.
                    pending.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // Normally true, because drain clears scheduled only when pending is empty or when the
            // sink throws.
            return pending.isEmpty();
        }
    }

    private void drain() {
        boolean done = false;
        try {
            while (true) {
                K target;
                T value;
                synchronized (pending) {
                    Iterator<Map.Entry<K, T>> first = pending.entrySet().iterator();
                    if (!first.hasNext()) {
                        scheduled = false;
                        pending.notifyAll();
                        done = true;
                        return;
                    }
                    Map.Entry<K, T> entry = first.next();
                    target = entry.getKey();
                    value = entry.getValue();
                    first.remove();
                }
                // Calling the sink without the lock lets submit keep adding values during a slow
                // write.
                sink.accept(target, value);
            }
        } finally {
            // If the sink throws, scheduled is cleared so a later submit queues a new drain; the
            // unwritten entries stay pending until then.
            if (!done) {
                synchronized (pending) {
                    scheduled = false;
                    pending.notifyAll();
                }
            }
        }
    }
}
