package dev.pridaria.flow.geometry;

/** Pure scroll-list math shared by the settings panels. Positions are in GUI units. */
public final class SettingsListScroll {
    private SettingsListScroll() {}

    /** Scrollbar thumb position and height. */
    public record Thumb(int y, int height) {}

    /** Smallest thumb height, track space kept free of the thumb, and largest thumb height. */
    public record Style(int least, int free, int most) {}

    private static final int MIN_THUMB = 8;
    /** Offset change per wheel notch. */
    private static final int WHEEL_STEP = 3;

    /**
     * No track space is reserved and there is no height cap.
     */
    public static final Style OWN = new Style(MIN_THUMB, 0, Integer.MAX_VALUE);
    public static final Style GAME = new Style(32, 8, Integer.MAX_VALUE);
    public static final Style HANDLE = new Style(20, 0, 20);

    public static int maxOffset(int total, int visible) {
        // A non-positive total or visible count leaves nothing to scroll.
        return total > 0 && visible > 0 ? Math.max(0, total - visible) : 0;
    }

    public static Thumb thumb(int top, int bottom, int total, int visible, int offset) {
        return thumb(top, bottom, total, visible, offset, OWN);
    }

    /** Sizes the thumb in proportion to the visible part, within the style's limits. */
    public static Thumb thumb(int top, int bottom, int total, int visible, int offset,
                              Style style) {
        int length = trackLength(top, bottom);
        int maximum = maxOffset(total, visible);
        // With an empty track or nothing to scroll, the thumb fills the whole track.
        if (length == 0 || maximum == 0) return new Thumb(top, length);

        // Long arithmetic keeps length * visible from overflowing. A track of 100 showing 20 of 80
        // gives 25, minus any free space.
        long proportional = Math.min((long) length * visible / total, length - style.free());
        // The least height is capped at the track length, and it wins over most. HANDLE therefore
        // gives a fixed 20, or the track length when shorter.
        int height = (int) Math.max(Math.min(style.least(), length),
                Math.min(proportional, style.most()));
        int travel = length - height;
        // Offset maps linearly onto travel. Travel 75 at offset 30 of 60 gives 37.5, rounded to
        // top + 38.
        int y = top + (int) Math.round((double) travel * clamp(offset, maximum) / maximum);
        return new Thumb(y, height);
    }

    /**
     * Jump-to-center track click. When the whole content fits, the thumb spans the track and there
     * is nowhere to go.
     */
    public static int offsetForTrackClick(int top, int bottom, int total, int visible, double pointerY) {
        return offsetForTrackClick(top, bottom, total, visible, pointerY, OWN);
    }

    public static int offsetForTrackClick(int top, int bottom, int total, int visible,
                                          double pointerY, Style style) {
        // Thumb height does not depend on offset, so zero serves here.
        Thumb thumb = thumb(top, bottom, total, visible, 0, style);
        int maximum = maxOffset(total, visible);
        int travel = trackLength(top, bottom) - thumb.height();
        if (maximum == 0 || travel <= 0 || !Double.isFinite(pointerY)) return 0;
        // Centres the thumb on the pointer.
        double center = pointerY - top - thumb.height() / 2.0;
        return clamp(Math.round(center * maximum / travel), maximum);
    }

    /** Converts a drag delta from the starting offset into a new offset. */
    public static int dragOffset(int top, int bottom, int total, int visible, int startOffset, double deltaY) {
        return dragOffset(top, bottom, total, visible, startOffset, deltaY, OWN);
    }

    public static int dragOffset(int top, int bottom, int total, int visible, int startOffset,
                                 double deltaY, Style style) {
        int maximum = maxOffset(total, visible);
        int start = clamp(startOffset, maximum);
        int travel = trackLength(top, bottom) - thumb(top, bottom, total, visible, start, style).height();
        if (maximum == 0 || travel <= 0 || !Double.isFinite(deltaY)) return start;
        // A drag of the full travel moves the offset across its full range.
        return clamp(Math.round(start + deltaY * maximum / travel), maximum);
    }

    public static int wheel(int current, int total, int visible, double amount) {
        int maximum = maxOffset(total, visible);
        int offset = clamp(current, maximum);
        if (!Double.isFinite(amount) || amount == 0) return offset;
        // Positive amounts scroll toward the start. Only the sign counts, so each call moves one
        // step.
        return clamp((long) offset + (amount > 0 ? -WHEEL_STEP : WHEEL_STEP), maximum);
    }

    private static int trackLength(int top, int bottom) {
        // Long subtraction avoids overflow, and an inverted track yields zero.
        return (int) Math.max(0, Math.min((long) Integer.MAX_VALUE, (long) bottom - top));
    }

    private static int clamp(long value, int maximum) {
        // Callers pass a maximum of at least zero, so the result lies in 0..maximum.
        return (int) Math.max(0, Math.min(maximum, value));
    }
}
