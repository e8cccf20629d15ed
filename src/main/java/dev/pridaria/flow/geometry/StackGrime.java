/*
 * Merges grime when two stacks join. Each destination layer pairs with the first unused incoming
 * layer that is the same, and paired layers get count-weighted amounts and starts. Leftover layers
 * are scaled by their own stack's share. Wetness, line and rain are weighted the same way, while
 * spots and rain bands come from the larger stack.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Merges the grime of two stacks. Matching layers and the wetness values are averaged by item
 * count, unmatched layers are thinned by the other stack's share, and at most four layers remain.
 */
public final class StackGrime {
	private StackGrime() {}

	public static Grime merge(Grime dst, int dstCount, Grime incoming, int incomingCount) {
		if (incomingCount <= 0) return dst;
		if (dstCount <= 0) return incoming;
		// Identical grime needs no averaging, so the destination is returned as is.
		if (dst.equals(incoming)) return dst;
		ArrayList<Grime.Layer> layers = new ArrayList<>();
		// Marks incoming layers already paired, so each pairs with at most one destination layer.
		boolean[] joined = new boolean[incoming.layers().size()];
		for (Grime.Layer layer : dst.layers()) {
			int match = -1;
			for (int i = 0; i < incoming.layers().size() && match < 0; i++)
				if (!joined[i] && incoming.layers().get(i).same(layer)) match = i;
			if (match < 0) {
				layers.add(share(layer, dstCount, incomingCount));
				continue;
			}
			joined[match] = true;
			Grime.Layer other = incoming.layers().get(match);
			layers.add(new Grime.Layer(layer.kind(), layer.color(), mean(layer.amount(), dstCount, other.amount(), incomingCount),
					mean(layer.from(), dstCount, other.from(), incomingCount), Math.max(layer.reach(), other.reach()),
					Math.max(layer.depositedAt(), other.depositedAt()), layer.block()));
		}
		for (int i = 0; i < incoming.layers().size(); i++)
			if (!joined[i]) layers.add(share(incoming.layers().get(i), incomingCount, dstCount));
		// Drops layers thinned to nothing, and ground layers whose start has reached their reach.
		layers.removeIf(layer -> layer.amount() <= 0 || layer.ground() && layer.from() >= layer.reach());
		while (layers.size() > 4) layers.remove(layers.stream().min(Comparator.comparingInt(Grime.Layer::amount)).orElseThrow());
		Grime merged = new Grime(layers, mean(dst.wet(), dstCount, incoming.wet(), incomingCount),
				mean(dst.line(), dstCount, incoming.line(), incomingCount),
				mean(dst.rain(), dstCount, incoming.rain(), incomingCount),
				dstCount >= incomingCount ? dst.spots() : incoming.spots(),
				dstCount >= incomingCount ? RainBands.of(dst.sky(), dst.rain())
						: RainBands.of(incoming.sky(), incoming.rain()));
		return merged.clean() ? Grime.CLEAN : merged;
	}

	/**
	 * Amount 100 on 3 items joining 1 item gives round(300 / 4) = 75.
	 */
	private static Grime.Layer share(Grime.Layer layer, int sourceCount, int othersCount) {
		return new Grime.Layer(layer.kind(), layer.color(), mean(layer.amount(), sourceCount, 0, othersCount),
				layer.from(), layer.reach(), layer.depositedAt(), layer.block());
	}

	private static int mean(int a, int ac, int b, int bc) {
		// Both counts are positive here, so the divisor is never zero; doubles keep the products
		// from overflowing int.
		return (int) Math.round(((double) a * ac + (double) b * bc) / ((double) ac + bc));
	}
}
