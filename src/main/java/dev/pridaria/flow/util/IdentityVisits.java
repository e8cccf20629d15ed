/*
 * Records objects by reference, so two equal but distinct objects count separately. exclude marks
 * an object as seen ahead of time; first is true only on an object's first sighting and false for
 * null.
 */
package dev.pridaria.flow.util;

import java.util.IdentityHashMap;

/**
 * Tracks values already visited, compared by identity.
 */
public final class IdentityVisits<T> {

    private final IdentityHashMap<T, Boolean> seen = new IdentityHashMap<>();

    public void exclude(T value) {
        if (value != null) seen.put(value, Boolean.TRUE);
    }

    public boolean first(T value) {
        return value != null && seen.put(value, Boolean.TRUE) == null;
    }
}
