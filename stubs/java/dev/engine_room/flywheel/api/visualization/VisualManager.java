// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.visualization;

/** The visuals of one kind of thing in a level; additions and removals wait in a queue for the next frame. */
public interface VisualManager<T> {
    void queueAdd(T object);

    void queueRemove(T object);
}
