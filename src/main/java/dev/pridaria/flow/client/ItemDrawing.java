package dev.pridaria.flow.client;

/**
 * Tracks the item draw in progress, so nested draws of the same stack can be recognised and
 * their buffers redirected.
 */
public final class ItemDrawing {
    private ItemDrawing() {
    }

    /** How deep the same stack may be drawn within itself before it counts as too deep. */
    static final int MOST_AGAIN = 4;

    public static final class Drawing {
        final Object stack;
        final Object buffers;
        final Object pass;
        /**
         * Count of directly enclosing draws of the same stack; 0 for the first.
         */
        final int again;
        final Drawing outer;

        Drawing(Object stack, Object buffers, Object pass, int again, Drawing outer) {
            this.stack = stack;
            this.buffers = buffers;
            this.pass = pass;
            this.again = again;
            this.outer = outer;
        }
    }

    private static Drawing current;

    /** Whether this stack is the one being drawn right now. */
    public static boolean again(Object stack) {
        Drawing drawing = current;
        // Compared by identity, not equals.
        return drawing != null && drawing.stack == stack;
    }

    /**
     * The buffers of the current draw when {@code handed} is that draw's pass; otherwise
     * {@code handed}.
     */
    @SuppressWarnings("unchecked")
    public static <B> B buffers(B handed) {
        Drawing drawing = current;
        return drawing != null && handed == drawing.pass ? (B) drawing.buffers : handed;
    }

    /** Whether the current draw is nested too deep in draws of the same stack. */
    public static boolean tooDeep() {
        Drawing drawing = current;
        // again starts at 0, so the fifth nested draw of one stack is the first counted too deep.
        return drawing != null && drawing.again >= MOST_AGAIN;
    }

    /** Start drawing this stack; pass the returned value to {@link #leave}. */
    public static Drawing enter(Object stack, Object buffers, Object pass) {
        Drawing outer = current;
        // Only the immediate outer draw is checked, so a different stack in between resets the
        // count to 0.
        current = new Drawing(stack, buffers, pass,
                outer != null && outer.stack == stack ? outer.again + 1 : 0, outer);
        // Returning the outer draw lets leave restore it. Enter and leave must pair in nested
        // order, or current is left wrong.
        return outer;
    }

    /** Restore the draw that was current before the matching {@link #enter}. */
    public static void leave(Drawing outer) {
        current = outer;
    }
}
