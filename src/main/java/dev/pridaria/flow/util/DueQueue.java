/*
 * Serves items in due-time order while keeping only each item's latest due time. The map holds the
 * live due time; the heap may also hold stale entries left by rescheduling or remove. poll
 * discards a heap head whose due time no longer matches the map. Ties are broken by insertion
 * order.
 */
package dev.pridaria.flow.util;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Keeps one latest due time for every item and serves them in order, removing
 * the oldest stale heap entries instead of scanning every queued item.
 */
public final class DueQueue<T> {

    /**
     * order is a running counter, so entries with the same due time come out first-in, first-out.
     */
    private record Entry<T>(long due, long order, T item) {

        @Override
        public boolean equals(Object other) {
            return other instanceof Entry<?> that
                    && due == that.due
                    && order == that.order
                    && (item == that.item || item != null && item.equals(that.item));
        }

        @Override
        public int hashCode() {
            return 31 * (31 * Long.hashCode(due) + Long.hashCode(order)) + (item == null ? 0 : item.hashCode());
        }
    }

    private final PriorityQueue<Entry<T>> queue = new PriorityQueue<Entry<T>>((first, second) -> first.due != second.due
            ? Long.compare(first.due, second.due)
            : Long.compare(first.order, second.order));
    private final Map<T, Long> due = new HashMap<>();
    private long order;

    public boolean contains(T item) {
        return due.containsKey(item);
    }

    public void schedule(T item, long at) {
        due.put(item, at);
        // Rescheduling an item adds a new entry rather than updating the old one. If an item is
        // scheduled twice at the same time, the first poll returns it, and the second entry
        // becomes stale once the map entry is gone.
        queue.add(new Entry<>(at, order++, item));
    }

    public void remove(T item) {
        due.remove(item);
    }

    public T poll(long now) {
        while (!queue.isEmpty()) {
            Entry<T> head = queue.peek();
            Long at = due.get(head.item);
            // The compare unboxes the Long, because at is non-null on that side of the condition.
            if (at == null || at != head.due) {
                // A stale due time or an item removed outright.
                queue.poll();
                continue;
            }
            // The head is the earliest live entry, so if it is not yet due, no other item is due
            // either.
            if (head.due > now) return null;
            queue.poll();
            // Removing the item from the map makes any leftover heap entries for it stale.
            due.remove(head.item);
            return head.item;
        }
        return null;
    }

    public int size() {
        // Counts live items only; stale heap entries are not included.
        return due.size();
    }

    public void clear() {
        queue.clear();
        due.clear();
    }
}
