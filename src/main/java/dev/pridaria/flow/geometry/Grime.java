package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * What has built up on a surface: a bounded stack of deposit layers, the water
 * the surface holds, its rain bands and the spots dropped onto it.
 */
public record Grime(
		List<Layer> layers,
		int wet,
		int line,
		int rain,
		List<Spot> spots,
		int sky) {

	/**
	 * Kinds up to SNOW, plus FILTH, lie on the ground. Layer.ground() relies on this order.
	 */
	public static final int SOIL = 0;
	public static final int MUD = 1;
	public static final int SAND = 2;
	public static final int DUST = 3;
	public static final int SNOW = 4;
	public static final int SOOT = 5;
	public static final int FROST = 6;
	public static final int SNOWFALL = 7;
	public static final int FILTH = 9;
	public static final int MAX_LAYERS = 4;
	/**
	 * Amounts, bands, wetness, line and rain all use the scale 0..FULL.
	 */
	public static final int FULL = 255;

	// Fixed colors for the deposits that have no source block.
	public static final int SOOT_COLOR = 0x1C1814;
	public static final int FROST_COLOR = 0xDCEBF5;
	public static final int SNOWFALL_COLOR = 0xEEF4F7;
	public static final int FILTH_COLOR = 0x6B4226;

	// Filth yields only to sustained fluid: ordinary water works at a fifth of its rate, a heavy wash strips it.
	public static final double FILTH_WATER = 0.2;
	public static final double FILTH_SOAP = 1.0;

	/**
	 * Converts a share of the full scale into whole units, keeping the fraction
	 * as the probability of one more unit.
	 */
	static int steps(double expected, RandomGenerator random) {
		// Example: 0.01 becomes 2.55, which gives 2 units, or 3 with a 55% chance.
		return count(expected * 255.0, random);
	}

	/** Stochastically quantize one whole-unit expectation without rescaling. */
	static int count(double expected, RandomGenerator random) {
		int whole = (int) Math.floor(expected);
		return whole + (random.nextDouble() < expected - whole ? 1 : 0);
	}

	/** True when two colors are close enough to count as one deposit. */
	private static boolean alike(int a, int b) {
		int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
		int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
		int db = (a & 0xFF) - (b & 0xFF);
		// The squared RGB distance must be under 1600, a distance of 40. Differences of 20,20,20
		// (1200) are alike; 30,30,0 (1800) are not.
		return dr * dr + dg * dg + db * db < 1600;
	}

	/** An untouched surface. */
	public static final Grime CLEAN = new Grime(List.of(), 0, 0, 0);

	public static final int SPOT_WATER = 0;
	public static final int SPOT_SOOT = 1;
	public static final int MAX_SPOTS = 8;
	static final int SPOT_WATER_AMOUNT = 170;
	static final int SPOT_SOOT_AMOUNT = 160;
	static final int SPOT_MORE = 110;
	static final int SPOT_MERGE = 18;
	static final int SPOT_MAX_SIZE = 3;

	/** Default knee height as a share of the block; rain rinses layers below it less. */
	public static final double LEGS = 0.45;

	/** Share of the rain's rinse that reaches layers lying wholly below the knees. */
	static final double LEGS_RAIN = 0.25;

	public Grime(List<Layer> layers, int wet, int line, int rain) {
		this(layers, wet, line, rain, List.of());
	}

	public Grime(List<Layer> layers, int wet, int line, int rain, List<Spot> spots) {
		this(layers, wet, line, rain, spots, 0);
	}

	public Grime {
		layers = List.copyOf(layers);
		spots = List.copyOf(spots);
		wet = PortMath.clamp(wet, 0, 255);
		line = PortMath.clamp(line, 0, 255);
		rain = PortMath.clamp(rain, 0, 255);
		// Without rain there are no rain bands.
		if (rain == 0) {
			sky = 0;
		}
	}

	public boolean clean() {
		// Every operand is zero or positive, so the OR is zero only when all are zero. The line
		// and the bands are not checked.
		return (layers.size() | spots.size() | wet | rain) == 0;
	}

	/**
	 * Stamps the layers that grew since {@code previous} with {@code tick},
	 * keeping the age of those that did not.
	 */
	public Grime depositedSince(Grime previous, long tick) {
		// Layers are paired with their predecessors in five passes of falling strictness, and each
		// predecessor can be claimed only once. A layer left without a predecessor counts as newly
		// deposited.
		if (this == previous || layers.isEmpty()) {
			return this;
		}
		boolean[] used = new boolean[previous.layers.size()];
		int[] matches = new int[layers.size()];
		Arrays.fill(matches, -1);
		// Exact matches are paired first, so a merely compatible layer cannot claim them.
		for (int index = 0; index < layers.size(); index++) {
			for (int i = 0; i < previous.layers.size(); i++) {
				if (!used[i] && layers.get(index).equals(previous.layers.get(i))) {
					matches[index] = i;
					used[i] = true;
					break;
				}
			}
		}
		ArrayList<Layer> next = new ArrayList<>(layers.size());
		boolean changed = false;
		for (int index = 0; index < layers.size(); index++) {
			Layer layer = layers.get(index);
			int match = matches[index];
			// Then the same-band predecessor that shrank the least.
			if (match < 0) {
				int nearest = Integer.MAX_VALUE;
				for (int i = 0; i < previous.layers.size(); i++) {
					Layer old = previous.layers.get(i);
					int difference = old.amount() - layer.amount();
					// Same material, date and band, and its amount did not grow. The one that lost
					// the least wins, so two similar layers each keep their own predecessor.
					if (!used[i] && layer.same(old) && layer.depositedAt() == old.depositedAt()
							&& layer.from() == old.from()
							&& layer.reach() == old.reach()
							&& difference >= 0 && difference < nearest) {
						match = i;
						nearest = difference;
					}
				}
			}
			if (match < 0) {
				int nearestAmount = Integer.MAX_VALUE;
				int nearestBand = Integer.MAX_VALUE;
				for (int i = 0; i < previous.layers.size(); i++) {
					Layer old = previous.layers.get(i);
					int difference = old.amount() - layer.amount();
					int band = layer.from() - old.from();
					// Then one whose band only moved up, nearest in amount and then in band.
					if (!used[i] && layer.same(old) && layer.depositedAt() == old.depositedAt()
							&& layer.reach() == old.reach()
							&& difference >= 0 && band >= 0
							&& (difference < nearestAmount
							|| difference == nearestAmount && band < nearestBand)) {
						match = i;
						nearestAmount = difference;
						nearestBand = band;
					}
				}
			}
			if (match < 0) {
				// Then any of the same material and age, and last any of the same material.
				for (int i = 0; i < previous.layers.size(); i++) {
					Layer old = previous.layers.get(i);
					if (!used[i] && layer.same(old) && layer.depositedAt() == old.depositedAt()) {
						match = i;
						break;
					}
				}
			}
			if (match < 0) {
				for (int i = 0; i < previous.layers.size(); i++) {
					Layer old = previous.layers.get(i);
					if (!used[i] && layer.same(old)) {
						match = i;
						break;
					}
				}
			}
			Layer old = match < 0 ? null : previous.layers.get(match);
			if (match >= 0) {
				used[match] = true;
			}
			// Growth means more amount, a higher reach or a lower floor. Thinning or wearing alone
			// never refreshes the date.
			boolean deposited = old == null
					|| layer.amount() > old.amount()
					|| layer.reach() > old.reach()
					|| layer.from() < old.from();
			long date = old == null ? layer.depositedAt()
					: Math.max(old.depositedAt(), layer.depositedAt());
			// A date the layer already carries wins when it is newer than the matched one.
			boolean alreadyDated = layer.depositedAt() > 0L
					&& (old == null || layer.depositedAt() > old.depositedAt());
			if (deposited && !alreadyDated) {
				// A negative tick stamps 0, the value of an undated layer.
				date = Math.max(date, Math.max(0L, tick));
			}
			next.add(date == layer.depositedAt() ? layer : layer.dated(date));
			changed |= date != layer.depositedAt();
		}
		// Returns the same instance when no date moved, so callers can compare by identity.
		return changed ? new Grime(next, wet, line, rain, spots, sky) : this;
	}

	/** Drops empty layers and trims the stack to {@link #MAX_LAYERS}, never removing the top one. */
	private Grime layered(List<Layer> next) {
		// A ground layer whose floor has reached its top holds nothing. Wiping, soaking and
		// below() rely on this to remove it.
		next.removeIf(l -> l.amount() <= 0 || l.ground() && l.from() >= l.reach());
		while (next.size() > MAX_LAYERS) {
			int faintest = 0;
			// The last layer is never a candidate, so the layer just added or continued survives
			// trimming. On ties the lowest index goes.
			for (int i = 1; i < next.size() - 1; i++) {
				if (next.get(i).amount() < next.get(faintest).amount()) {
					faintest = i;
				}
			}
			next.remove(faintest);
		}
		return new Grime(next, wet, line, rain, spots, sky);
	}

	private List<Spot> thinned(int kind, int off) {
		if (off <= 0 || spots.isEmpty()) {
			return spots;
		}
		ArrayList<Spot> next = new ArrayList<>(spots.size());
		for (Spot spot : spots) {
			if (spot.kind() != kind) {
				next.add(spot);
			} else if (spot.amount() > off) {
				next.add(spot.with(spot.amount() - off));
			}
		}
		// Hands back the original list when nothing changed, so an unchanged Grime keeps the same
		// spots instance.
		return next.size() == spots.size() && next.equals(spots) ? spots : next;
	}

	/** The traveler writes its own trail in the dirt it crosses. */
	public Grime tread(int kind, int color, double more, double climb, RandomGenerator random) {
		return tread(kind, color, more, climb, random, 0L);
	}

	/** Stamps newly added material with {@code depositedAt}. */
	public Grime tread(int kind, int color, double more, double climb, RandomGenerator random, long depositedAt) {
		return tread(kind, color, "", more, climb, random, depositedAt);
	}

	/** Also records the block the material came from. */
	public Grime tread(
			int kind,
			int color,
			String block,
			double more,
			double climb,
			RandomGenerator random,
			long depositedAt) {
		int add = steps(more, random);
		int top = (int) Math.round(PortMath.clamp(climb, 0.0, 1.0) * FULL);
		ArrayList<Layer> next = new ArrayList<>(layers);
		// Only the topmost ground layer that starts at the floor can be continued.
		for (int i = next.size() - 1; i >= 0; i--) {
			Layer layer = next.get(i);
			if (!layer.ground() || layer.from() > 0) {
				continue;
			}
			if (layer.kind() == kind && alike(layer.color(), color)) {
				// The date moves only when new material was added.
				int reach = Math.max(layer.reach(), top);
				long date = add > 0 && depositedAt > 0L
						? Math.max(layer.depositedAt(), depositedAt)
						: layer.depositedAt();
				next.set(i, new Layer(layer.kind(), layer.color(), layer.amount() + add, 0, reach,
						date, layer.block()));
				// The continued layer moves to the top of the stack, so trimming cannot remove it.
				if (i != next.size() - 1) {
					next.add(next.remove(i));
				}
				return layered(next);
			}
			break;
		}
		if (add > 0) {
			// A fresh trail always reaches at least 8 of 255, even at zero climb.
			next.add(new Layer(kind, color, add, 0, Math.max(8, top), depositedAt, block));
		}
		return layered(next);
	}

	/**
	 * Trims every walking-ground layer to the band below {@code top}. Returns
	 * itself when no such layer reaches above it.
	 */
	public Grime below(double top) {
		int t = (int) Math.round(PortMath.clamp(top, 0.0, 1.0) * FULL);
		boolean above = false;
		for (Layer layer : layers) {
			above |= walking(layer) && layer.reach() > t;
		}
		if (!above) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>();
		for (Layer layer : layers) {
			next.add(walking(layer) && layer.reach() > t
					? layer.with(layer.amount(), Math.min(layer.from(), t), t)
					: layer);
		}
		return layered(next);
	}

	/** Ground layers other than filth. */
	private static boolean walking(Layer layer) {
		return layer.ground() && layer.kind() != FILTH;
	}

	/** Wears ground layers away from the bottom up. */
	public Grime wipe(double rate, RandomGenerator random) {
		int off = steps(rate, random);
		if (off == 0) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>();
		for (Layer layer : layers) {
			next.add(layer.ground()
					? layer.with(layer.amount(), layer.from() + off, layer.reach()) : layer);
		}
		return layered(next);
	}

	/**
	 * Water up to {@code depth}: ground layers below the level wash away from the
	 * bottom, coatings thin, and the surface is left fully wet.
	 */
	public Grime soak(double depth, double rate, RandomGenerator random) {
		if (depth <= 0.0) {
			return this;
		}
		int level = (int) Math.round(PortMath.clamp(depth, 0.0, 1.0) * FULL);
		// Any soak moves at least one step.
		int off = Math.max(1, steps(rate, random));
		ArrayList<Layer> next = new ArrayList<>();
		for (Layer layer : layers) {
			if (layer.ground()) {
				// Filth washes away at a fraction of the rate.
				int step = layer.kind() == FILTH
						? Math.max(1, steps(rate * FILTH_WATER, random)) : off;
				next.add(layer.from() < level
						? layer.with(layer.amount(), Math.min(level, layer.from() + step), layer.reach()) : layer);
			} else {
				// Coatings thin by a share scaled by the depth.
				next.add(layer.with(layer.amount() - (int) Math.ceil(off * depth), layer.from(), layer.reach()));
			}
		}
		Grime soaked = layered(next);
		// Soaking always leaves the surface fully wet. The water line only rises.
		return new Grime(soaked.layers, FULL, Math.max(line, level), rain,
				thinned(SPOT_SOOT, (int) Math.ceil(off * depth)), sky);
	}

	/** Rain from an open sky on every side. */
	public Grime rained(double rate, RandomGenerator random) {
		return rained(rate, 15, 0.0, random);
	}

	public Grime rained(double rate, int exposed, double drying, RandomGenerator random) {
		return rained(rate, exposed, drying, LEGS, random);
	}

	/**
	 * Rain rinses the layers and soot spots and climbs the rain bands of the sides
	 * open to the sky; {@code exposed} holds one bit per side. Closed sides dry
	 * by {@code drying}, and with no side open the surface only dries.
	 * {@code legs} is the knee height.
	 */
	public Grime rained(double rate, int exposed, double drying, double legs, RandomGenerator random) {
		// Only the low four bits count as sides. Bit q is side q in the band loop below.
		if ((exposed & 0xF) == 0) {
			return dry(drying, random);
		}
		// Every rain tick moves at least one step.
		int step = Math.max(1, steps(rate, random));
		int knees = (int) Math.round(PortMath.clamp(legs, 0.0, 1.0) * FULL);
		ArrayList<Layer> next = new ArrayList<>();
		for (Layer layer : layers) {
			int off;
			if (layer.kind() == SOOT) {
				// Soot loses half the step, rounded up, for example 2 for a step of 3, wherever it
				// lies.
				off = (step + 1) / 2;
			} else if (layer.kind() == DUST) {
				off = count(rinsed(layer, knees) * ((step + 1) / 2), random);
			} else {
				// Kinds not listed here, such as snow, frost and snowfall, are not rinsed by rain.
				double rinsing = layer.kind() == FILTH ? 0.1
						: layer.kind() == MUD ? 0.30
						: layer.kind() == SAND ? 0.50
						: layer.kind() == SOIL ? 0.35
						: 0.0;
				off = rinsing == 0.0 ? 0
						: steps(rate * rinsing * rinsed(layer, knees) * layer.amount() / FULL,
						random);
			}
			next.add(off > 0 ? layer.with(layer.amount() - off, layer.from(), layer.reach()) : layer);
		}
		Grime rinsed = layered(next);
		int bands = RainBands.of(sky, rain);
		// Example: a step of 4 gives 240 / 255, so the band front moves down one step about 94% of
		// the time.
		int down = count(step * 4.0 * 15.0 / FULL, random);
		int front = drying > 0.0 ? count(drying * 15.0, random) : 0;
		for (int q = 0; q < 4; q++) {
			bands = (exposed >> q & 1) != 0
					? RainBands.rainOn(bands, q, down)
					: RainBands.dryFrom(bands, q, front);
		}
		// Rain accumulates four units per step, clamped at 255.
		return new Grime(rinsed.layers, wet, line, rain + step * 4,
				thinned(SPOT_SOOT, (step + 1) / 2), bands);
	}

	/** How much of the rinse reaches a layer: 0.25 below the knees, up to full for the part above. */
	private static double rinsed(Layer layer, int knees) {
		if (layer.reach() <= knees) {
			return LEGS_RAIN;
		}
		// Example: band 0..200 with knees at 115 (0.45 of 255): above = 85 / 200 = 0.425, so the
		// rinse is 0.25 + 0.75 * 0.425, about 0.57. Math.max guards an empty band.
		double above = (double) (layer.reach() - Math.max(layer.from(), knees))
				/ Math.max(1, layer.reach() - layer.from());
		return LEGS_RAIN + (1.0 - LEGS_RAIN) * above;
	}

	/** Dries standing water, the rain bands and water spots. */
	public Grime dry(double rate, RandomGenerator random) {
		int step = steps(rate, random);
		boolean patches = false;
		for (Spot spot : spots) {
			patches |= spot.kind() == SPOT_WATER;
		}
		// With nothing wet, no rain and no water spots, drying is a no-op and returns this.
		if (step == 0 || wet == 0 && rain == 0 && !patches) {
			return this;
		}
		int nextWet = wet - step;
		int nextRain = rain;
		int bands = sky;
		if (rain > 0) {
			bands = RainBands.of(sky, rain);
			int front = count(rate * 15.0, random);
			for (int q = 0; q < 4; q++) {
				bands = RainBands.dryFrom(bands, q, front);
			}
			if (RainBands.dry(bands)) {
				// Clearing rain also clears the bands through the constructor.
				nextRain = 0;
			}
		}
		return new Grime(layers, nextWet,
				nextWet <= 0 ? 0 : line - (step + 1) / 2, nextRain,
				thinned(SPOT_WATER, step * 2), bands);
	}

	/** Heat lays soot, wears frost and snow away and boils off water. */
	public Grime burn(double more, RandomGenerator random) {
		return burn(more, 1.0, random);
	}

	public Grime burn(double more, double deposit, RandomGenerator random) {
		int heat = steps(more, random);
		// {@code deposit} scales how much soot is laid for the heat applied.
		int add = deposit >= 1.0 ? heat : steps(more * Math.max(0.0, deposit), random);
		ArrayList<Layer> next = new ArrayList<>();
		boolean sooty = false;
		for (Layer layer : layers) {
			if (layer.kind() == SOOT) {
				// Soot always covers the whole face.
				next.add(layer.with(layer.amount() + add, 0, FULL));
				sooty = true;
			} else if (layer.kind() == FROST || layer.kind() == SNOW || layer.kind() == SNOWFALL) {
				// Frost and snow lose four units per unit of heat.
				next.add(layer.with(layer.amount() - heat * 4, layer.from(), layer.reach()));
			} else {
				next.add(layer);
			}
		}
		if (!sooty && add > 0) {
			next.add(new Layer(SOOT, SOOT_COLOR, add, 0, FULL));
		}
		Grime burnt = layered(next);
		// Standing water and water spots boil off with the heat.
		return new Grime(burnt.layers, wet - heat * 8,
				wet - heat * 8 <= 0 ? 0 : line, rain - heat * 8,
				thinned(SPOT_WATER, heat * 8), sky);
	}

	/** Frost grows from the floor up to {@code depth}, keeping the highest reach so far. */
	public Grime freeze(double more, RandomGenerator random) {
		return freeze(more, 1.0, random);
	}

	public Grime freeze(double more, double depth, RandomGenerator random) {
		int add = steps(more, random);
		int top = (int) Math.round(PortMath.clamp(depth, 0.0, 1.0) * FULL);
		if (add == 0 || top == 0) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>();
		boolean frosted = false;
		for (Layer layer : layers) {
			if (layer.kind() == FROST) {
				// Frost reach only grows, so a shallower freeze never lowers it.
				next.add(layer.with(layer.amount() + add, 0, Math.max(layer.reach(), top)));
				frosted = true;
			} else {
				next.add(layer);
			}
		}
		if (!frosted) {
			next.add(new Layer(FROST, FROST_COLOR, add, 0, top));
		}
		return layered(next);
	}

	/** Lays four units of snowfall with a probability matching {@code more}. */
	public Grime snowed(double more, RandomGenerator random) {
		// Four units with chance more * 255 / 4 average more * 255 units. Example: more 0.002
		// gives a 12.75% chance, or 0.51 units on average.
		return snowfall(random.nextDouble() < (more * FULL) / 4 ? 4 : 0);
	}

	/** Removes four units of snowfall with a probability matching {@code rate}. */
	public Grime shed(double rate, RandomGenerator random) {
		return snowfall(random.nextDouble() < (rate * FULL) / 4 ? -4 : 0);
	}

	/** The open sky's own accumulation, apart from frost and consolidated snow. */
	private Grime snowfall(int change) {
		if (change == 0) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>(layers.size() + 1);
		boolean snowy = false;
		for (Layer layer : layers) {
			if (layer.kind() == SNOWFALL) {
				next.add(layer.with(layer.amount() + change, 0, FULL));
				snowy = true;
			} else {
				next.add(layer);
			}
		}
		if (!snowy) {
			if (change < 0) {
				// Shedding without a snowfall layer changes nothing.
				return this;
			}
			next.add(new Layer(SNOWFALL, SNOWFALL_COLOR, change, 0, FULL));
		}
		return layered(next);
	}

	/** Melts frost and snow; what melts wets the surface. */
	public Grime warm(double rate, RandomGenerator random) {
		int step = steps(rate, random);
		if (step == 0) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>();
		int melted = 0;
		for (Layer layer : layers) {
			if (layer.kind() == FROST || layer.kind() == SNOW || layer.kind() == SNOWFALL) {
				next.add(layer.with(layer.amount() - step, layer.from(), layer.reach()));
				// Only what was there melts. A step of 3 on 2 units melts 2.
				melted += Math.min(step, layer.amount());
			} else {
				next.add(layer);
			}
		}
		Grime warmed = layered(next);
		// The melted amount sets the wetness, with at least a low water line.
		return melted == 0 ? warmed
				: new Grime(warmed.layers, Math.max(wet, Math.min(FULL, melted * 8)),
				Math.max(line, 40), rain, spots, sky);
	}

	/** Adds to the first layer of the same kind and color, widening its band, or starts a new one. */
	public Grime deposit(int kind, int color, int add, int from, int reach) {
		add = PortMath.clamp(add, 0, FULL);
		from = PortMath.clamp(from, 0, FULL);
		reach = PortMath.clamp(reach, 0, FULL);
		// An empty band is refused for every kind, coatings included.
		if (add == 0 || from >= reach) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>(layers.size() + 1);
		boolean found = false;
		for (Layer layer : layers) {
			// Unlike tread(), this needs an exact color match. Only the first matching layer
			// grows, and its amount stays at most FULL.
			if (!found && layer.kind() == kind && layer.color() == (color & 0xFFFFFF)) {
				next.add(layer.with(Math.min(FULL, layer.amount() + add),
						Math.min(layer.from(), from), Math.max(layer.reach(), reach)));
				found = true;
			} else {
				next.add(layer);
			}
		}
		if (!found) {
			next.add(new Layer(kind, color, add, from, reach));
		}
		return layered(next);
	}

	/**
	 * Rinses the band {@code [from, to]} by {@code strength}, in proportion to how
	 * much of each layer lies in it. A wash from the floor also wets the surface.
	 */
	public Grime washed(double from, double to, double strength, RandomGenerator random) {
		int low = (int) Math.round(PortMath.clamp(from, 0.0, 1.0) * FULL);
		int high = (int) Math.round(PortMath.clamp(to, 0.0, 1.0) * FULL);
		if (high <= low || strength <= 0.0) {
			return this;
		}
		ArrayList<Layer> next = new ArrayList<>(layers.size());
		for (Layer layer : layers) {
			double overlap = overlap(layer, low, high);
			if (overlap <= 0.0) {
				next.add(layer);
				continue;
			}
			// Filth washes at a fraction of the strength unless the wash is very strong.
			double rate = layer.kind() == FILTH
					? strength >= 3.0 ? FILTH_SOAP : FILTH_WATER * Math.max(0.0, strength)
					: Math.min(1.0, Math.max(0.0, strength));
			// steps() rescales by 255. Example: strength 1, overlap 0.5, amount 100 gives 50 units
			// expected.
			int off = steps(rate * overlap * layer.amount() / FULL, random);
			next.add(off > 0 ? layer.with(layer.amount() - off, layer.from(), layer.reach()) : layer);
		}
		Grime rinsed = layered(next);
		if (low <= 0) {
			// A wash from the floor leaves the surface wet up to its top.
			return new Grime(rinsed.layers, FULL, Math.max(line, high), rain, rinsed.spots, sky);
		}
		// A higher wash runs off without wetting the surface.
		return new Grime(rinsed.layers, wet, line, rain, rinsed.spots, sky);
	}

	/** Share of a layer's own extent that lies in the band {@code [low, high]} (0..1). */
	static double overlap(Layer layer, int low, int high) {
		// Coatings cover the whole face.
		int from = layer.from();
		int reach = layer.reach();
		if (!layer.ground() && layer.kind() != FILTH) {
			from = 0;
			reach = FULL;
		}
		// At least 1, so a zero-width band never divides by zero.
		int span = Math.max(1, reach - from);
		// Example: layer 0..100 and band 50..200 give 50 / 100 = 0.5.
		return (double) Math.max(0, Math.min(high, reach) - Math.max(low, from)) / span;
	}

	/** A fully washed surface: no layers or spots, wet to the top. */
	public Grime washed() {
		// Rain 0 also forces the bands to 0.
		return new Grime(List.of(), FULL, FULL, 0);
	}

	/**
	 * Drops a water or soot spot at a point on the face. Soot covers nearby
	 * water, and a drop near a spot of its own kind thickens and grows it.
	 */
	public Grime drop(int kind, double x, double z, long tick) {
		// Maps -1..1 onto -127..127. Example: 0.5 gives 63.5, rounded to 64.
		int qx = (int) Math.round(PortMath.clamp(x, -1.0, 1.0) * 127.0);
		int qz = (int) Math.round(PortMath.clamp(z, -1.0, 1.0) * 127.0);
		boolean black = kind == SPOT_SOOT;
		ArrayList<Spot> next = new ArrayList<>(spots.size() + 1);
		Spot merged = null;
		for (Spot spot : spots) {
			int dx = spot.x() - qx;
			int dz = spot.z() - qz;
			// Merge radius is 18 units, compared squared (324) to avoid a root.
			boolean near = dx * dx + dz * dz <= SPOT_MERGE * SPOT_MERGE;
			if (black && near && spot.kind() == SPOT_WATER) {
				continue; // the soot blots out the puddle it fell into
			}
			// Only the first nearby spot of the same kind grows. It keeps its position, gains 110
			// (capped at 255) and grows one size (capped at SPOT_MAX_SIZE). A water drop does not
			// clear soot.
			if (merged == null && near && spot.kind() == (black ? SPOT_SOOT : SPOT_WATER)) {
				merged = new Spot(spot.kind(), spot.x(), spot.z(),
						spot.amount() + SPOT_MORE, spot.size() + 1,
						Math.max(spot.depositedAt(), tick));
				next.add(merged);
			} else {
				next.add(spot);
			}
		}
		if (merged == null) {
			next.add(new Spot(black ? SPOT_SOOT : SPOT_WATER, qx, qz,
					black ? SPOT_SOOT_AMOUNT : SPOT_WATER_AMOUNT, 0, tick));
		}
		while (next.size() > MAX_SPOTS) {
			// Over capacity, the faintest spot goes, the oldest among equals.
			next.remove(next.stream().min(Comparator
					.comparingInt(Spot::amount).thenComparingLong(Spot::depositedAt)).orElseThrow());
		}
		return new Grime(layers, wet, line, rain, next, sky);
	}

	/** One deposited stratum: a kind and color standing from band {@code from} up to {@code reach}. */
	public record Layer(int kind, int color, int amount, int from, int reach, long depositedAt, String block) {

		/** Construct a layer whose age is not yet known. */
		public Layer(int kind, int color, int amount, int from, int reach) {
			this(kind, color, amount, from, reach, 0L);
		}

		/** Construct a dated layer with no source block. */
		public Layer(int kind, int color, int amount, int from, int reach, long depositedAt) {
			this(kind, color, amount, from, reach, depositedAt, "");
		}

		public Layer {
			color &= 0xFFFFFF;
			amount = PortMath.clamp(amount, 0, 255);
			from = PortMath.clamp(from, 0, 255);
			reach = PortMath.clamp(reach, 0, 255);
			depositedAt = Math.max(0L, depositedAt);
			block = block == null ? "" : block;
		}

		/** Whether this layer lies on the ground in a band rather than coating the whole face. */
		public boolean ground() {
			// Kinds SOIL through SNOW and FILTH lie in a band. The rest coat the face, and
			// overlap() treats them as spanning 0..FULL.
			return kind <= SNOW || kind == FILTH;
		}

		/** Same material: ignores amount, band and age. */
		public boolean same(Layer other) {
			return kind == other.kind && color == other.color && block.equals(other.block);
		}

		Layer with(int amount, int from, int reach) {
			return new Layer(kind, color, amount, from, reach, depositedAt, block);
		}

		Layer dated(long date) {
			return new Layer(kind, color, amount, from, reach, date, block);
		}
	}

	/**
	 * A spot on the face: a kind, a position in -127..127 on each axis, an
	 * amount and a size.
	 */
	public record Spot(int kind, int x, int z, int amount, int size, long depositedAt) {

		public Spot {
			// Any kind other than SPOT_SOOT becomes water.
			kind = kind == SPOT_SOOT ? SPOT_SOOT : SPOT_WATER;
			x = PortMath.clamp(x, -127, 127);
			z = PortMath.clamp(z, -127, 127);
			amount = PortMath.clamp(amount, 0, 255);
			size = PortMath.clamp(size, 0, SPOT_MAX_SIZE);
			depositedAt = Math.max(0L, depositedAt);
		}

		Spot with(int amount) {
			return new Spot(kind, x, z, amount, size, depositedAt);
		}
	}
}
