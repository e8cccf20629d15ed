package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.random.RandomGenerator;

/** Drying of grime on stored item stacks, visiting each stack reference once per pass. */
public final class StoredItemDrying {
	private StoredItemDrying() {
	}

	/** Stored stacks not already handled, each once, compared by identity. */
	public static <T> List<T> remaining(Iterable<T> stacks, Iterable<T> handled) {
		// Identity comparison means equal but distinct stacks are each visited.
		Set<T> done = Collections.newSetFromMap(new IdentityHashMap<>());
		for (T stack : handled)
			if (stack != null) done.add(stack);
		ArrayList<T> next = new ArrayList<>();
		for (T stack : stacks)
			if (stack != null && done.add(stack)) next.add(stack);
		return List.copyOf(next);
	}

	public static Grime dry(Grime start, RandomGenerator random) {
		// Warming runs before drying, and only when a layer of kind 4, 6 or 7 is present.
		if (icy(start)) start = start.warm(0.004, random);
		// With no wetness, no rain and no kind 0 spot, the grime is returned without a dry step.
		return start.wet() == 0 && start.rain() == 0 && start.spots().stream().noneMatch(s -> s.kind() == 0)
				? start
				: start.dry(0.004, random);
	}

	private static boolean icy(Grime start) {
		for (Grime.Layer layer : start.layers()) if (layer.kind() == 6 || layer.kind() == 4 || layer.kind() == 7) return true;
		return false;
	}
}
