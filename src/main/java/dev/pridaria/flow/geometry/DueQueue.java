package dev.pridaria.flow.geometry;

import java.util.ArrayDeque;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Work handed out bit by bit, first in first out: a frame takes what fits in its budget and a tick takes
 * what fits in the tick budget. At least one item is taken per call, so the queue always moves.
 */
public final class DueQueue<T> {

    private final ArrayDeque<T> waiting = new ArrayDeque<>();
    private final long tickNanos;
    private final LongSupplier clock;

    public DueQueue(long tickNanos, LongSupplier clock) {
        this.tickNanos = tickNanos;
        this.clock = clock;
    }

    public void add(T item) {
        waiting.add(item);
    }

    public boolean waiting() {
        return !waiting.isEmpty();
    }

    public int size() {
        return waiting.size();
    }

    /** Takes items until budgetNanos have passed; true when any of them was laid. */
    public boolean frame(long budgetNanos, Predicate<? super T> lay) {
        long start = clock.getAsLong();
        boolean laid = false;
        while (!waiting.isEmpty()) {
            laid |= lay.test(waiting.poll());
            if (clock.getAsLong() - start >= budgetNanos) break;
        }
        return laid;
    }

    /** Takes items within the tick budget; true when any of them was laid. */
    public boolean tick(Predicate<? super T> lay) {
        return frame(tickNanos, lay);
    }

    /** Drops every waiting item, handing each to dropped as it leaves. */
    public void clear(Consumer<? super T> dropped) {
        while (!waiting.isEmpty()) dropped.accept(waiting.poll());
    }
}
