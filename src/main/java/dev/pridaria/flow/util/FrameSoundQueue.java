package dev.pridaria.flow.util;

import java.util.ArrayDeque;

/**
 * @file FrameSoundQueue.java
 * @description Admits one frame's deferred blood sounds in arrival order, sizing the play budget from the
 *   backlog and the last frame interval. Plain generics, no Minecraft types.
 */
public final class FrameSoundQueue<T> {

    private final ArrayDeque<T> queue = new ArrayDeque<>();
    private final int capacity;
    private int used;
    /** Sounds the current frame may still play; starts at the floor of 4. */
    private int quota = 4;
    private int eligible;
    private long previousFrame;

    public FrameSoundQueue(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    /**
     * Queue a prepared sound behind every sound that arrived earlier, or reject it when the queue is full.
     */
    public boolean defer(T voice) {
        if (voice == null) throw new NullPointerException("voice");
        // A full queue rejects the new sound and keeps older ones.
        if (queue.size() >= capacity) return false;
        queue.addLast(voice);
        return true;
    }

    /**
     * Reset the budget from the caller-supplied frame time, clamped between 4 and 32 sounds. A zero elapsed
     * interval selects the floor.
     */
    public void frame(long now) {
        // The first frame after construction or clear has zero cost and gets the floor. A clock
        // going backwards also counts as zero.
        long cost = previousFrame == 0L ? 0L : Math.max(0L, now - previousFrame);
        previousFrame = now;
        used = 0;
        // Capped at 100000000 time units, at which point the quota equals the backlog. For
        // example, 20 queued over 50000000 units gives ceil(20 * 0.5) = 10.
        long saturated = Math.min(cost, 100000000L);
        quota = Math.max(4, Math.min(32, (int) Math.ceil(queue.size() * saturated / 1E08)));
    }

    /**
     * Expose the arrival-order head when the frame still has budget and the driver has not closed admission.
     */
    public T peek() {
        // Nothing is exposed until finishFrame has made queued sounds eligible.
        return used < quota && eligible != 0 && !queue.isEmpty() ? queue.peekFirst() : null;
    }

    /**
     * Remove the head only when {@link #peek()} would have exposed it; otherwise budget cannot be burned on an
     * empty or unauthorized frame.
     */
    public T poll() {
        if (used >= quota || eligible == 0 || queue.isEmpty()) return null;
        used++;
        // Eligible counts down the prefix admitted by the last finishFrame.
        eligible--;
        return queue.removeFirst();
    }

    /**
     * Make the currently queued prefix eligible. Sounds that arrive later wait for the next call.
     */
    public void finishFrame() {
        // Sounds deferred after this call wait for the next call.
        eligible = queue.size();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Drop pending sounds and reset the budget.
     */
    public void clear() {
        queue.clear();
        eligible = 0;
        used = 0;
        quota = 4;
        // The next frame is treated as the first.
        previousFrame = 0L;
    }
}
