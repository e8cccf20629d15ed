package dev.pridaria.flow.compat.epic;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

/** Carries the active first-person body pass into Epic Fight's hand renderer. */
public final class EpicFirstPerson {
    /**
     * Kept per thread, so a pass published on one render thread is never seen by another.
     */
    private static final ThreadLocal<ModelBloodPass> BODY = new ThreadLocal<>();

    private EpicFirstPerson() {
    }

    /** Publishes a body pass and returns the previously published one. */
    public static ModelBloodPass enter(ModelBloodPass pass) {
        // Calls nest like a stack. Callers must hand the returned value back to exit, typically in
        // a finally block.
        ModelBloodPass previous = BODY.get();
        BODY.set(pass);
        return previous;
    }

    /** Restores the previous holder publication. */
    public static void exit(ModelBloodPass previous) {
        // A null previous clears the slot, leaving no entry behind.
        if (previous == null) {
            BODY.remove();
        } else {
            BODY.set(previous);
        }
    }

    /** Returns whether the given pass is the active body pass. */
    public static boolean owns(ModelBloodPass pass) {
        // Compares by identity. When nothing is published, owns(null) returns true.
        return BODY.get() == pass;
    }

    /** Returns whether a body pass is currently published on this thread. */
    public static boolean active() {
        return BODY.get() != null;
    }
}
