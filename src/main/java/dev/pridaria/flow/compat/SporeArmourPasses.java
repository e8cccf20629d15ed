package dev.pridaria.flow.compat;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.geometry.ModelWearableKey;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Blood passes for a wearer's armour, one per equipment slot, created lazily
 * while a scope is open.
 *
 * Scopes are per thread and may nest; closing one restores the scope that was
 * open before it. Closed scopes are pooled for reuse.
 */
public final class SporeArmourPasses {

    private static final int SLOTS = EquipmentSlot.values().length;
    private static final ModelWearableKey.Slot[] FAMILIES = new ModelWearableKey.Slot[SLOTS];

    static {
        // One layer key per equipment slot.
        for (int i = 0; i < SLOTS; i++) {
            // Slot keys take indices from 8 upward and bit keys start at 16, so the two ranges
            // stay apart while there are at most eight equipment slots.
            FAMILIES[i] = new ModelWearableKey.Slot("spore", "", 8 + i, false);
        }
    }

    // Layer keys for individual model bits, assigned once per bit and kept.
    private static final ConcurrentHashMap<Object, ModelWearableKey.Slot> BITS =
            new ConcurrentHashMap<>();
    /**
     * Each new bit object takes the next index for good; BITS never drops entries.
     */
    private static final AtomicInteger BIT_INDEX =
            new AtomicInteger(16);

    private static final ThreadLocal<ArrayDeque<SporeArmourPasses>> POOL =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * This holds the innermost open scope on this thread; each scope links through outer to the
     * one it replaced.
     */
    private static final ThreadLocal<SporeArmourPasses> OPEN = new ThreadLocal<>();

    private final ModelBloodPass[] passes = new ModelBloodPass[SLOTS];
    private final boolean[] asked = new boolean[SLOTS];
    private LivingEntity wearer;
    private MultiBufferSource buffers;
    private int light;
    private SporeArmourPasses outer;

    private SporeArmourPasses() {
    }

    public static SporeArmourPasses open(LivingEntity wearer, MultiBufferSource buffers, int light) {
        ArrayDeque<SporeArmourPasses> pool = POOL.get();
        // A pooled scope has already been cleared by close.
        SporeArmourPasses scope = pool.isEmpty() ? new SporeArmourPasses() : pool.removeFirst();
        scope.wearer = wearer;
        scope.buffers = buffers;
        scope.light = light;
        scope.outer = OPEN.get();
        OPEN.set(scope);
        return scope;
    }

    /** The buffer to draw this stack into, for the scope it was asked under. */
    public static MultiBufferSource of(EquipmentSlot slot, ItemStack stack, MultiBufferSource buffers) {
        SporeArmourPasses scope = OPEN.get();
        // Buffers that aren't the same object as the scope's pass through unchanged, as do draws
        // with no scope open.
        if (scope == null || scope.buffers != buffers) return buffers;

        int index = slot.ordinal();
        // asked records the attempt, so a slot whose pass came back null isn't retried within this
        // scope.
        if (!scope.asked[index]) {
            scope.asked[index] = true;
            ModelBloodPass pass = ModelBloodPass.beginWorn(stack, buffers, scope.light);
            if (pass != null) pass.ownLayer(scope.wearer, FAMILIES[index]);
            scope.passes[index] = pass;
        }
        ModelBloodPass pass = scope.passes[index];
        return pass != null ? pass : buffers;
    }

    /**
     * A blood pass for one model bit of an enchanted armour piece, keyed by
     * {@code bit}; null when the piece doesn't qualify.
     */
    public static ModelBloodPass bit(Object bit, EquipmentSlot slot, LivingEntity wearer,
            ItemStack stack, MultiBufferSource buffers, int light) {
        if (!slot.isArmor() || stack.isEmpty() || !stack.isEnchanted()) return null;
        ModelBloodPass pass = ModelBloodPass.beginWorn(stack, buffers, light);
        if (pass != null) pass.ownLayer(wearer,
                BITS.computeIfAbsent(bit, key -> new ModelWearableKey.Slot("spore", "bit", BIT_INDEX.getAndIncrement(), false)));
        return pass;
    }

    /** Finishes every pass opened in this scope. */
    public void finish() {
        // Unlike close, this leaves the passes in place; close must still follow.
        for (ModelBloodPass pass : passes) if (pass != null) pass.finish();
    }

    public void close() {
        // OPEN is restored first so the outer scope is current even if a release throws. Scopes
        // must be closed on their opening thread, innermost first.
        OPEN.set(outer);

        RuntimeException failed = null;
        for (int i = 0; i < SLOTS; ++i) {
            ModelBloodPass pass = passes[i];
            passes[i] = null;
            asked[i] = false;
            if (pass != null) {
                try {
                    pass.release();
                } catch (RuntimeException e) {
                    // Only the first failure is kept, and the remaining passes are still released.
                    if (failed == null) failed = e;
                }
            }
        }
        wearer = null;
        buffers = null;
        outer = null;
        ArrayDeque<SporeArmourPasses> pool = POOL.get();
        // At most eight idle scopes are kept per thread.
        if (pool.size() < 8) pool.addFirst(this);

        // This is thrown only after the scope has been reset and pooled.
        if (failed != null) throw failed;
    }
}
