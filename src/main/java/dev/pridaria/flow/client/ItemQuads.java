package dev.pridaria.flow.client;

import net.minecraft.core.Direction;

/**
 * Per-thread state of the item model currently being drawn: its paint copy count
 * and the copy the current quad belongs to.
 */
public final class ItemQuads {
	private ItemQuads() {
	}

	// [0] = copies of the model being drawn, [1] = copy of the current quad or -1.
	private static final ThreadLocal<int[]> STATE = ThreadLocal.withInitial(() -> new int[] { 1, -1 });

	/**
	 * Opens a model's draw.
	 *
	 * @return the running draw's shape, for {@link #end}
	 */
	public static int begin(Object model) {
		var state = STATE.get();
		// The caller hands this back to end, so a model drawn inside another model's draw restores
		// the outer model's copy count.
		var before = state[0];

		state[0] = ItemTexels.copies(model);

		return before;
	}

	/**
	 * Closes a model's draw and restores the enclosing one.
	 */
	public static void end(int before) {
		var state = STATE.get();

		state[0] = before;
		// The quad copy is cleared, not restored, so after a nested draw the outer model's next
		// quad must be named again.
		state[1] = -1;
	}

	/**
	 * Names the quad about to be drawn. For a solid model its direction selects the
	 * paint copy; otherwise no copy is set.
	 */
	public static void name(Direction culling) {
		var state = STATE.get();

		// A null direction or a flat model leaves -1.
		state[1] = culling != null && state[0] == ItemTexels.SOLID ? ItemTexels.copy(culling) : -1;
	}

	/**
	 * The paint copy the current quad's marks go to, or -1 when none is set.
	 */
	public static int copy() {
		return STATE.get()[1];
	}
}
