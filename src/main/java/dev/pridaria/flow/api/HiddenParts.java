package dev.pridaria.flow.api;

import dev.pridaria.flow.geometry.BodyGrime;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A mod that draws its own model states here which parts it is drawing, and grime
 * or blood over those parts is not drawn. Masks live in a concurrent map; the
 * drawing bracket is per thread.
 */
public final class HiddenParts {

    private HiddenParts() {}

    /** entity UUID -> hidden-part bitmask; a zero mask keeps no entry. */
    private static final ConcurrentHashMap<UUID, Integer> MASKS = new ConcurrentHashMap<>();

    /**
     * Declare which parts are hidden on {@code entity} (bit {@code 1 << part}, six
     * parts). An empty mask ({@code 0}) removes the entry.
     */
    public static void set(LivingEntity entity, int mask) {
        if (entity == null) return;
        // Only the low six bits count, one per part: 0x4C (bits 2, 3 and 6) is stored as 0x0C.
        int bits = mask & 0x3f;
        // A zero mask drops the entry; otherwise the entry stays, keyed by UUID, until set to zero
        // or cleared.
        if (bits == 0) MASKS.remove(entity.getUUID());
        else MASKS.put(entity.getUUID(), bits);
    }

    /** The entity's current hide-mask (0 when nothing was declared). */
    public static int get(LivingEntity entity) {
        if (entity == null) return 0;
        Integer mask = MASKS.get(entity.getUUID());
        return mask == null ? 0 : mask;
    }

    /** Is {@code part} ({@code [0,6)}) hidden for {@code entity}? */
    public static boolean hidden(LivingEntity entity, int part) {
        // The range check comes first because Java shifts by part mod 32: part 33 would test bit
        // 1.
        return part >= 0 && part < 6 && (get(entity) & (1 << part)) != 0;
    }

    /** Non-living entities never hide. */
    public static boolean hidden(Entity entity, int part) {
        return entity instanceof LivingEntity living && hidden(living, part);
    }

    /**
     * Open a drawing bracket on this thread with {@code entity}'s mask. Call
     * {@link #exit} in a {@code finally} around the draw.
     */
    public static void enter(LivingEntity entity) {
        // Brackets do not nest: enter replaces any open mask and exit removes it outright.
        DRAWING.set(get(entity));
    }

    /** Open a drawing bracket with a mask you already have. */
    public static void enter(int mask) {
        DRAWING.set(mask);
    }

    /** Close the bracket {@link #enter} opened. */
    public static void exit() {
        DRAWING.remove();
    }

    /** The mask of the entity currently being drawn (0 outside a bracket). */
    public static int drawing() {
        Integer mask = DRAWING.get();
        return mask == null ? 0 : mask;
    }

    /** Is {@code part} hidden on the entity currently being drawn? */
    public static boolean drawingHidden(int part) {
        return part >= 0 && part < 6 && (drawing() & (1 << part)) != 0;
    }

    /**
     * True exactly when a drawing bracket with a non-zero mask is open and the
     * position falls on a hidden part.
     */
    public static boolean drawingHiddenAt(double x, double y) {
        // The zero check skips BodyGrime.part entirely outside a bracket or when nothing is
        // hidden.
        return drawing() != 0 && drawingHidden(BodyGrime.part(x, y));
    }

    private static final ThreadLocal<Integer> DRAWING = new ThreadLocal<>();

    /** Drop all hide-masks. */
    public static void clear() {
        // Drawing brackets open on any thread are left as they are.
        MASKS.clear();
    }

    /** Full reset including this thread's drawing bracket. */
    static void clearForTests() {
        MASKS.clear();
        DRAWING.remove();
    }
}
