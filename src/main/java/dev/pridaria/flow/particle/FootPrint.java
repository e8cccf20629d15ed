package dev.pridaria.flow.particle;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.SurfaceRaster;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A footprint of blood, mud or water laid as masks on surface planes. It dries in steps over its
 * lifetime, then either hands over to the dried layer or fades out.
 */
final class FootPrint implements DriedLayer.Wet {

	enum Stuff {
		BLOOD,
		MUD,
		WATER
	}

	private final Stuff stuff;
	private final int id;
	/** 0 when there is none. */
	private final int parent;
	private final int entity;
	private final int color;
	private final Map<SurfaceRaster.Plane, PuddleMask> mask;
	private final int lifetime;
	private int age;
	private int dryStep = -1;
	/** Set once water has reached the print. */
	private boolean washed;
	private int toldUntil;
	/** Alpha changes in sixteenths. */
	private static final int WASH_STEPS = 16;

	private float alpha = 1;
	private boolean told;
	private boolean removed;

	static final int WATER_COLOR = 0x010101;

	private FootPrint(Stuff stuff, int id, int parent, int entity, int color, Map<SurfaceRaster.Plane, PuddleMask> mask, int lifetime) {
		this.stuff = stuff;
		this.id = id;
		this.parent = parent;
		this.entity = entity;
		this.color = color;
		this.mask = mask;
		// At least one second.
		this.lifetime = Math.max(20, lifetime);
	}

	/** Creates a print and lays it down at once. */
	static FootPrint laid(ClientLevel level, Stuff stuff, int id, int parent, int entity, int color, Map<SurfaceRaster.Plane, PuddleMask> mask) {
		FootPrint print = new FootPrint(stuff, id, parent, entity, stuff == Stuff.WATER ? WATER_COLOR : color, mask, lifetime(stuff, id));
		print.lay(level, 0);
		return print;
	}

	/** Lifetime in ticks, varied per print by its id. */
	private static int lifetime(Stuff stuff, int id) {
		// Between 0.85 and 1.15 of the base lifetime.
		double spread = 0.85 + 0.30 * ((id >>> 8 & 0xff) / 255.0);
		double end = switch (stuff) {
			case BLOOD -> {
				int min = BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS) * 20;
				int max = Math.max(min, BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS) * 20);
				// max is never below min. For example, 60 and 120 seconds give (1200 + 2400) / 2 *
				// 0.35 = 630 ticks, and the floor is 400.
				yield Math.max(400, (min + max) / 2.0 * 0.35);
			}
			case MUD -> 1800.0;
			case WATER -> 800.0;
		};
		return (int) Math.round(spread * end);
	}

	private void lay(ClientLevel level, int step) {
		this.dryStep = step;
		if (this.stuff == Stuff.WATER) {
			// Water prints never darken with drying.
			BloodSurfaceBatch.putPrint(level, this, this.mask, this.color, this.alpha, 0, false);
		} else {
			BloodSurfaceBatch.putPrint(level, this, this.mask, this.color, this.alpha, step, this.stuff == Stuff.MUD);
		}
	}

	boolean tick(ClientLevel level) {
		if (this.removed) return false;
		if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
			remove();
			return false;
		}
		this.age++;

		if (this.told) {
			if (this.age > this.toldUntil) remove();
			return !this.removed;
		}

		// Wash checks run every fourth tick, staggered by id.
		if ((this.age + this.id & 3) == 0) {
			if (!this.washed && BloodSurfaceBatch.washing(this)) {
				this.washed = true;
				BloodSurfaceBatch.washAll(this);
			}
			if (this.washed && BloodSurfaceBatch.washedOut(this)) {
				remove();
				return false;
			}
		}
		// Once washed, a print neither dries nor fades. It stays until washedOut reports it gone.
		if (this.washed) return true;

		if (this.age <= this.lifetime) {
			// Drying step, 0 to 8, over the lifetime.
			int step = (int) Math.min(8L, (long) this.age * 8 / this.lifetime);
			if (this.stuff == Stuff.WATER) {
				// Water fades out over its lifetime instead of drying.
				float shown = 1 - (int) ((long) this.age * WASH_STEPS / this.lifetime) / (float) WASH_STEPS;
				if (shown != this.alpha) {
					this.alpha = shown;
					BloodSurfaceBatch.opacity(this, this.alpha);
				}
			} else if (step != this.dryStep) lay(level, step);
			return true;
		}

		if (this.stuff == Stuff.WATER) {
			remove();
			return false;
		}
		// When the dried layer refuses the print, dry has already removed it, so this returns
		// false.
		if (BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES) && dry(level)) return !this.removed;

		// Not handed to the dried layer: fade out over the configured time.
		int fading = Math.max(1, BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_OUT_SECONDS) * 20);
		int into = this.age - this.lifetime;
		if (into >= fading) { remove(); return false; }
		// For example, fading 100 and into 50 gives 8 sixteenths, so alpha is 0.5.
		float shown = (WASH_STEPS - (int) ((long) into * WASH_STEPS / fading)) / (float) WASH_STEPS;
		if (shown != this.alpha) { this.alpha = shown; BloodSurfaceBatch.opacity(this, this.alpha); }
		return true;
	}

	/** Hands the unwashed part of the print to the dried layer, once only. */
	private boolean dry(ClientLevel level) {
		if (this.told) return true;
		int kind = this.stuff == Stuff.BLOOD ? 1 : 2;
		// Blood needs a parent and mud an entity to dry into.
		if (this.stuff == Stuff.BLOOD ? this.parent == 0 : this.entity == 0) return false;
		Map<SurfaceRaster.Plane, PuddleMask> kept = BloodSurfaceBatch.unwashed(this, this.mask);
		// If nothing unwashed is left, the print is not handed over and instead fades in tick.
		if (kept.isEmpty()) return false;
		// Show the fully dried step before handing over.
		if (this.dryStep != 8) lay(level, 8);
		this.told = true;
		// The wet print stays visible for 100 more ticks after the handover, and tick then removes
		// it.
		this.toldUntil = this.age + 100;
		if (!DriedLayer.driedPrint(this, this.id, this.parent, kind, this.entity, kept)) remove();
		return true;
	}

	/**
	 * Dries the print at once, or removes it if it cannot dry.
	 */
	void dryNow(ClientLevel level) {
		if (this.removed || this.told) return;
		// Short-circuiting means dry only runs when water, a disabled setting and washing are all
		// ruled out.
		if (this.stuff == Stuff.WATER || !BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES) || this.washed || !dry(level)) {
			remove();
		}
	}

	@Override
	public void remove() {
		// Repeated calls do nothing, so the batch and the dried layer are each told only once.
		if (this.removed) return;
		this.removed = true;
		BloodSurfaceBatch.remove(this);
		DriedLayer.gone(this.id, this);
	}

	boolean removed() {
		return this.removed;
	}
}
