// Stand-in: a plain replacement for the Iris interface of this name, written from the mod's callers.
package net.irisshaders.batchedentityrendering.impl;

/** Buffers that batch what is drawn between a group's start and end together. */
public interface Groupable {
    /** Starts a group unless one is open; whether it started one. */
    boolean maybeStartGroup();

    void endGroup();
}
