/*
 * Runs keyed calculations on daemon worker threads and hands results back to whichever thread
 * calls drain. submit queues a job under lock, refusing it when closed, when the queue is full or
 * when too many results wait undrained; workers take jobs in order, compute outside the lock and
 * add a Done to a concurrent queue. invalidate bumps a generation so queued work is dropped and
 * running work is discarded when it finishes.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DetachedWork<K, R> implements AutoCloseable {
    private record Job<K, R>(long generation, K key, long version, Supplier<R> calculate) {
    }

    public record Done<K, R>(K key, long version, R result, Throwable error) {
    }

    private final Object lock = new Object();
    private final ArrayDeque<Job<K, R>> jobs = new ArrayDeque<>();
    private final ConcurrentLinkedQueue<Done<K, R>> done = new ConcurrentLinkedQueue<>();
    /**
     * Results published but not yet drained; submit refuses new work once this reaches
     * resultCapacity.
     */
    private final AtomicInteger unpublished = new AtomicInteger();
    private final int capacity, resultCapacity;
    private final Thread[] workers;
    private volatile long generation;
    private boolean closed;
    private long submitted, finished, refused, stale, failures;

    public DetachedWork(String name, int threads, int capacity, int resultCapacity) {
        if (threads < 1 || capacity < 1 || resultCapacity < 1)
            throw new IllegalArgumentException("Invalid background limits");
        this.capacity = capacity;
        this.resultCapacity = resultCapacity;
        workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            // One thread keeps the plain name; several get name 1, name 2 and so on.
            var worker = new Thread(this::run, threads == 1 ? name : name + " " + (i + 1));
            worker.setDaemon(true);
            worker.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            workers[i] = worker;
            worker.start();
        }
    }

    public boolean submit(K key, long version, Supplier<R> calculate) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(calculate);
        synchronized (lock) {
            // With capacity 4 and four jobs queued, the fifth is refused and counted.
            if (closed || jobs.size() >= capacity || unpublished.get() >= resultCapacity) {
                refused++;
                return false;
            }
            jobs.addLast(new Job<>(generation, key, version, calculate));
            submitted++;
            lock.notify();
            return true;
        }
    }

    public void drain(Consumer<Done<K, R>> apply) {
        Done<K, R> result;
        while ((result = done.poll()) != null) {
            // Clamped at zero because invalidate or close may reset the count while a poll here
            // races with them.
            unpublished.updateAndGet(count -> Math.max(0, count - 1));
            if (result.error() != null) failures++;
            // apply runs on the draining thread; if it throws, the remaining results stay queued
            // for the next drain.
            apply.accept(result);
        }
    }

    public void invalidate() {
        synchronized (lock) {
            generation++;
            // Only queued jobs are counted here; jobs already running are counted stale when they
            // finish.
            stale += jobs.size();
            jobs.clear();
            done.clear();
            unpublished.set(0);
        }
    }

    private void run() {
        while (true) {
            Job<K, R> job;
            R value = null;
            Throwable error = null;
            synchronized (lock) {
                while (jobs.isEmpty() && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                        if (closed) return;
                    }
                }
                if (closed) return;
                job = jobs.removeFirst();
            }
            try {
                // Any Throwable, errors included, becomes the Done's error instead of ending the
                // worker.
                value = job.calculate().get();
            } catch (Throwable calculationFailure) {
                error = calculationFailure;
            }
            synchronized (lock) {
                if (closed) return;
                // Results of jobs queued before the last invalidate are dropped.
                if (job.generation() != generation) {
                    stale++;
                    continue;
                }
                finished++;
                unpublished.incrementAndGet();
                // The version travels with the result so the consumer can ignore answers older
                // than its latest submission.
                done.add(new Done<>(job.key(), job.version(), value, error));
            }
        }
    }

    public int queued() {
        synchronized (lock) {
            return jobs.size();
        }
    }

    public long submitted() {
        synchronized (lock) {
            return submitted;
        }
    }

    public long finished() {
        synchronized (lock) {
            return finished;
        }
    }

    public long refused() {
        synchronized (lock) {
            return refused;
        }
    }

    public long stale() {
        synchronized (lock) {
            return stale;
        }
    }

    public long failures() {
        return failures;
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            jobs.clear();
            lock.notifyAll();
        }
        // close does not join the workers; a calculation already running completes, then its
        // worker returns at the closed check without publishing.
        done.clear();
        unpublished.set(0);
    }
}
