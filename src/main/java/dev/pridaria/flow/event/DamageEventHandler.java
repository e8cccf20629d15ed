package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTags;
import dev.pridaria.flow.data.BloodTypeDefinition;
import dev.pridaria.flow.data.BloodTypes;
import dev.pridaria.flow.geometry.ImpactDirection;
import dev.pridaria.flow.geometry.SprayPlan;
import dev.pridaria.flow.registry.ModSounds;
import dev.pridaria.flow.util.BloodColors;
import dev.pridaria.flow.util.BloodPhysics;
import dev.pridaria.flow.util.BloodSoundRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The annotation registers the static handlers below; the class itself is never built.
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class DamageEventHandler {
	private DamageEventHandler() {
	}

	private static final double CONE_HALF_ANGLE_RADIANS = Math.toRadians(56.0D);

	/**
	 * The last projectile id and tick that bled each victim.
	 *
	 * <p>A projectile that hits the same victim twice in one tick bleeds only
	 * once. Keyed weakly by entity, so nothing leaks or pins a corpse.</p>
	 */
	private static final Map<LivingEntity, long[]> SHOT = new WeakHashMap<>();

	/**
	 * The share of a hit's blood that leaves through an exit wound.
	 */
	static final float EXIT_SHARE = 0.6F;

	@SubscribeEvent
	public static void onLivingDamagePost(LivingDamageEvent.Post event) {
		LivingEntity target = event.getEntity();
		DamageSource source = event.getSource();
		float actualDamage = event.getNewDamage();
		// NaN has to go before the sign test: it compares false both ways, so
		// it would slide straight through a `<= 0.0F`.
		if (!Float.isFinite(actualDamage) || actualDamage <= 0.0F) {
			return;
		}

		// Blood is only produced on the server; client-side events stop here.
		if (!(target.level() instanceof ServerLevel level)) {
			return;
		}

		Entity direct = source.getDirectEntity();
		// A projectile bleeds a victim once per tick. The projectile's id tells
		// one shot from another, and the tick tells one pass from the next.
		if (direct instanceof Projectile && direct != target) {
			long gameTime = target.level().getGameTime();
			long[] last = SHOT.get(target);
			// Only one shot per victim is remembered. Two projectiles alternating A, B, A in the
			// same tick therefore bleed three times.
			if (last == null || last[0] != direct.getId() || last[1] != gameTime) {
				SHOT.put(target, new long[] { direct.getId(), gameTime });
			} else {
				return;
			}
		}

		BloodTypeDefinition bloodType = BloodTypes.resolve(target);
		// NO_BLOOD sources and entities that cannot bleed leave no blood at all.
		if (source.is(BloodTags.NO_BLOOD) || !BloodColors.canBleed(target, bloodType)) {
			return;
		}
		int overrideColor = BloodColors.getColor(target, bloodType);

		if (target instanceof Player && !BloodMarksConfig.get(BloodMarksConfig.PLAYERS_CAN_BLEED)) {
			return;
		}

		SprayPlan.Kind kind = PhysicalBlood.kind(target, source);
		// May be null. Then no exit wound is made, and the spray starts from the body's edge
		// instead.
		Vec3 point = HitPlaces.point(target, source);
		// Entry wound on the model: sized by the damage, placed at the spot
		// that was hit and facing the way the hit came in.
		ModelBloodEvents.stain(target, actualDamage * BloodMarksConfig.get(BloodMarksConfig.WOUND_SIZE).floatValue(),
				true, overrideColor, HitPlaces.victim(target, source),
				HitPlaces.approach(target, source));

		// The way the hit travelled through the body. It aims the spray and
		// places the exit wound.
		Vec3 travel = PhysicalBlood.direction(target, source, kind, point);
		Vec3 exit = null;
		if (kind != SprayPlan.Kind.OTHER && point != null) {
			// Worked out even when exit wounds are switched off, because the spray still spreads
			// its drops between the two holes.
			exit = PhysicalBlood.exit(target, point, travel);
			if (exit != null && BloodMarksConfig.get(BloodMarksConfig.EXIT_WOUNDS)) {
				// The direction of travel turned into the body's frame, so the
				// exit mark faces the way the hit left.
				double[] away = HitPlaces.frame(travel.x, travel.z, target.yBodyRot);
				// Exit size is the entry size times a percentage. Damage 8, wound size 0.5 and
				// exit size 50 give 8 × 0.5 × 50 / 100 = 2.0, against 4.0 at the entry.
				ModelBloodEvents.stain(target,
						actualDamage * BloodMarksConfig.get(BloodMarksConfig.WOUND_SIZE).floatValue()
								* BloodMarksConfig.get(BloodMarksConfig.EXIT_WOUND_SIZE) / 100.0F,
						true, overrideColor, HitPlaces.local(target, exit),
						ImpactDirection.pack(away[0], travel.y, away[1]));
			}
		}

		if (BloodMarksConfig.get(BloodMarksConfig.WEAPON_BLOOD)) {
			// Melee hits stain the weapon of an attacker who struck directly.
			if (kind == SprayPlan.Kind.MELEE
					&& source.getEntity() instanceof LivingEntity attacker
					&& direct == attacker) {
				// Damage 6 with a share of 0.25 puts 1.5 on the weapon.
				ModelBloodEvents.weapon(attacker, actualDamage * weaponShare(), overrideColor);
			}

			// Thrown tridents and thrown items take their share themselves.
			if (direct instanceof ThrownTrident trident) {
				TridentBloodEvents.hit(trident, actualDamage * weaponShare(), overrideColor);
			} else if (direct instanceof ItemEntity thrown) {
				ModelBloodEvents.stainThrownItem(thrown, actualDamage * weaponShare(), overrideColor);
			}
		}

		// The spray comes last, after every stain has been placed.
		spawnBloodSpray(level, target, actualDamage, source, bloodType, overrideColor, kind, point, exit, travel);
	}

	/** The share of an impact that goes onto the thing that caused it. */
	private static float weaponShare() {
		return BloodMarksConfig.get(BloodMarksConfig.WEAPON_BLOOD_AMOUNT).floatValue();
	}

	/**
	 * Main spray for a hit.
	 *
	 * <p>The drop count and speed come from the blood type's emission curve.
	 * Drops start at the entry point, or at the body's edge facing the hit
	 * when no entry point is known, and are planned along the hit's path.</p>
	 *
	 * <p>`exit` is where the hit came out; with it the drops are spread
	 * between the two holes. Null leaves every drop at the entry point.</p>
	 */
	private static void spawnBloodSpray(ServerLevel level, LivingEntity target, float actualDamage,
			DamageSource source, BloodTypeDefinition bloodType, int overrideColor,
			SprayPlan.Kind kind, Vec3 point, Vec3 exit, Vec3 projectile) {
		BloodTypeDefinition.Emission emission = bloodType.emission(
				actualDamage, BloodMarksConfig.get(BloodMarksConfig.DAMAGE_MULTIPLIER),
				BloodMarksConfig.get(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
		int droplets = emission.count();
		// A hit that yields no drops stays silent too, since the sound comes after this check.
		if (droplets == 0) {
			return;
		}
		if (BloodMarksConfig.get(BloodMarksConfig.BLOOD_HIT_SOUNDS)) {
			playHitSound(level, target, actualDamage);
		}
		double dropletScale = emission.size();
		double dropletSpeed = emission.speed();

		// Torso height on the body's axis, the fallback origin.
		Vec3 torsoCenter = new Vec3(
				target.getX(),
				target.getEyeY() - target.getBbHeight() * 0.25,
				target.getZ());

		// Which way the victim was hit, away from the attacker.
		Vec3 impactDirection = computeSprayDirection(target, source, level.random);

		// Back toward the attacker, horizontally. Divided by its largest axis
		// it reaches the edge of the bounding box.
		Vec3 bodyExit = new Vec3(-impactDirection.x, 0.0, -impactDirection.z);
		// The normal is not unit length. Dividing by its largest horizontal axis reaches the
		// square box edge. Direction (0.6, 0, 0.8) with width 0.6 scales by (0.3 + 0.04) / 0.8 =
		// 0.425, giving (0.255, 0, 0.34), which is 0.04 outside the face.
		double bodyReach = Math.max(Math.abs(bodyExit.x), Math.abs(bodyExit.z));
		Vec3 struck = HitPlaces.point(target, source);
		// A purely vertical hit has no horizontal part. Then the struck point is used without an
		// outward nudge.
		Vec3 outward = bodyExit.lengthSqr() > 1.0e-9D ? bodyExit.normalize() : Vec3.ZERO;
		// Just outside the struck point, or on the box edge facing the attacker.
		Vec3 offAxis = struck != null ? struck.add(outward.scale(0.06D))
				: bodyReach > 1.0e-6D
						? torsoCenter.add(bodyExit.scale((target.getBbWidth() * 0.5D + 0.04D) / bodyReach))
						: torsoCenter;

		double reach = BloodMarksConfig.get(BloodMarksConfig.BLOOD_SPRAY_REACH);
		Vec3 entryPoint = point != null ? point : offAxis;

		// A direct melee strike hands its swing to the spray shape.
		double swing = kind == SprayPlan.Kind.MELEE
				&& source.getEntity() instanceof LivingEntity attacker
				&& source.getDirectEntity() == attacker
				? Swings.of(attacker) : 0.0D;

		List<SprayPlan.Drop> drops = SprayPlan.plan(kind, droplets, actualDamage,
				new double[] { entryPoint.x, entryPoint.y, entryPoint.z },
				exit == null ? null : new double[] { exit.x, exit.y, exit.z },
				new double[] { projectile.x, projectile.y, projectile.z },
				swing,
				target.getY(), reach, dropletSpeed, level.random::nextDouble);
		throwDrops(level, target, drops, entryPoint, overrideColor, true);
	}

	/**
	 * Bleeding: a small trickle from `wound` on `entity`, drifting away from
	 * the body's centre.
	 */
	static void bleed(ServerLevel level, LivingEntity entity, BloodTypeDefinition bloodType, int overrideColor,
			Vec3 wound) {
		// The trickle's amount is held at least at the blood type's threshold.
		double trickleDamage = Math.max(
				BloodMarksConfig.get(BloodMarksConfig.BLEEDING_AMOUNT), bloodType.threshold());
		// The same emission curve `spawnBloodSpray` reads.
		BloodTypeDefinition.Emission emission = bloodType.emission(
				trickleDamage, BloodMarksConfig.get(BloodMarksConfig.DAMAGE_MULTIPLIER),
				BloodMarksConfig.get(BloodMarksConfig.MAX_DROPLETS_PER_HIT));
		int drops = emission.count();
		if (drops == 0) {
			return;
		}
		// Drift away from the body's centre, so the trickle leaves the side
		// the wound is on; a random horizontal direction when it sits on the axis.
		Vec3 baseCentre = entity.getBoundingBox().getCenter();
		Vec3 woundDrift = new Vec3(wound.x - baseCentre.x, 0.0, wound.z - baseCentre.z);
		woundDrift = woundDrift.lengthSqr() > 1.0e-6D
				? woundDrift.normalize() : randomHorizontalDirection(level.random);
		List<SprayPlan.Drop> plan = SprayPlan.plan(SprayPlan.Kind.OTHER, drops,
				trickleDamage, new double[] { wound.x, wound.y, wound.z }, null,
				new double[] { woundDrift.x, woundDrift.y, woundDrift.z },
				entity.getY(), BloodMarksConfig.get(BloodMarksConfig.BLOOD_SPRAY_REACH), emission.speed(),
				level.random::nextDouble);
		// A trickle is thrown as planned and never broken up.
		throwDrops(level, entity, plan, wound, overrideColor, false);
	}

	/**
	 * Throws already planned drops from `origin`, without breaking them up.
	 */
	static void let(ServerLevel level, LivingEntity entity, List<SprayPlan.Drop> flock,
			Vec3 origin, int overrideColor) {
		throwDrops(level, entity, flock, origin, overrideColor, false);
	}

	/**
	 * Scales the drops by the drop size setting, optionally breaks them up, and
	 * simulates each one.
	 *
	 * <p>When drops may stain what they hit, each drop's flight is followed
	 * first, and the drops that reach an entity are handed to it grouped, one
	 * call per entity.</p>
	 */
	private static void throwDrops(ServerLevel level, LivingEntity entity, List<SprayPlan.Drop> plan,
			Vec3 bodyOrigin, int overrideColor, boolean treeShake) {
		// Sizes are only rebuilt when the setting is not 1. A drop of 0.2 at scale 1.5 becomes
		// 0.3.
		double dropScale = BloodMarksConfig.get(BloodMarksConfig.DROP_SIZE);
		if (dropScale != 1.0D) {
			List<SprayPlan.Drop> resized = new ArrayList<>(plan.size());
			for (SprayPlan.Drop d : plan) {
				resized.add(new SprayPlan.Drop(d.x(), d.y(), d.z(), d.vx(), d.vy(), d.vz(),
						(float) (d.size() * dropScale), d.spread()));
			}
			plan = resized;
		}
		if (treeShake) {
			// Break-up runs on the drops after they have been resized.
			plan = SprayPlan.breakUp(plan);
		}

		boolean contact = BloodMarksConfig.get(BloodMarksConfig.DROPS_STAIN_WHAT_THEY_HIT)
				&& BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED);
		if (contact) {
			// One call per entity reached, not per drop.
			Map<Entity, List<PhysicalBlood.Thrown>> by = null;
			for (PhysicalBlood.Thrown flight : PhysicalBlood.follow(level, entity, plan, bodyOrigin, entity.getY())) {
				SprayPlan.Drop d = flight.drop();
				BloodPhysics.simulate(level, new Vec3(d.x(), d.y(), d.z()),
						new Vec3(d.vx(), d.vy(), d.vz()), overrideColor,
						d.size(), d.spread(), flight.stop());
				if (flight.on() != null) {
					// The map is only made once a drop reaches an entity. Insertion order keeps
					// the calls in the order the entities were first reached.
					if (by == null) {
						by = new LinkedHashMap<>();
					}
					by.computeIfAbsent(flight.on(), __ -> new ArrayList<>()).add(flight);
				}
			}
			if (by != null) {
				by.forEach((e, fs) -> ModelBloodEvents.contacts(e, fs, overrideColor));
			}
			// The contact path has already simulated every drop; falling through would throw them
			// twice.
			return;
		}

		for (SprayPlan.Drop d : plan) {
			BloodPhysics.simulate(level, new Vec3(d.x(), d.y(), d.z()), new Vec3(d.vx(), d.vy(), d.vz()),
					overrideColor, d.size(), d.spread(), 0);
		}
	}

	private static void playHitSound(ServerLevel level, LivingEntity target, float actualDamage) {
		// Heavy hits play the gush, the rest the spray.
		boolean gush = BloodSoundRules.heavy(actualDamage, target.getMaxHealth(), target.getHealth() <= 0.0F);
		SoundEvent sound = gush ? ModSounds.BLOOD_GUSH.get() : ModSounds.BLOOD_SPRAY.get();
		// No player is excluded, so everyone in range hears it, the attacker included.
		level.playSound(null, target, sound, target.getSoundSource(), BloodSoundRules.volume(actualDamage, gush),
				BloodSoundRules.pitch(level.random.nextFloat(), target.getBbHeight()));
	}

	/**
	 * Direction the blood sprays: away from the attacker.
	 */
	private static Vec3 computeSprayDirection(LivingEntity target, DamageSource source, RandomSource random) {
		// The source position comes first, for example an explosion's centre. The causing entity's
		// position is used only when that is absent.
		Vec3 attackerPos = source.getSourcePosition();
		if (attackerPos == null) {
			Entity attackerEntity = source.getEntity();
			if (attackerEntity != null) {
				attackerPos = attackerEntity.position();
			}
		}
		// No attacker position (environmental/unknown): fall back to a random
		// horizontal direction so blood still goes somewhere sensible.
		if (attackerPos == null) {
			return randomHorizontalDirection(random);
		}

		// From attacker position to target body center = spray direction.
		Vec3 bodyCenter = target.position().add(0, target.getBbHeight() * 0.5, 0);
		Vec3 sprayDir = bodyCenter.subtract(attackerPos);

		// An attacker standing exactly on the target makes this zero, and
		// normalizing zero gives NaN. Fall back to a random horizontal
		// direction instead.
		if (sprayDir.lengthSqr() < 1.0E-4) {
			return randomHorizontalDirection(random);
		}

		// Y is not flattened.
		return sprayDir.normalize();
	}

	/** Horizontal random unit vector, fallback when attacker geometry is absent. */
	private static Vec3 randomHorizontalDirection(RandomSource random) {
		double angle = random.nextDouble() * Math.PI * 2;
		return new Vec3(Math.cos(angle), 0, Math.sin(angle));
	}

	/**
	 * Random unit vector within a cone of [maxAngleRadians] half-angle around
	 * mainDir.
	 */
	private static Vec3 randomConeDirection(RandomSource random, Vec3 mainDir, double maxAngleRadians) {
		Vec3 normalizedMain = mainDir.normalize();

		// Orthonormal basis with [normalizedMain] as the z axis.
		Vec3 arbitrary = Math.abs(normalizedMain.y) < 0.99
				? new Vec3(0.0D, 1.0D, 0.0D)
				: new Vec3(1.0D, 0.0D, 0.0D);
		Vec3 right = normalizedMain.cross(arbitrary).normalize();
		Vec3 up = right.cross(normalizedMain).normalize();

		double spreadAngle = random.nextDouble() * maxAngleRadians;
		double rotationAngle = random.nextDouble() * Math.PI * 2.0D;
		double sinSpread = Math.sin(spreadAngle);
		double cosSpread = Math.cos(spreadAngle);
		Vec3 rotatedOffset = right.scale(Math.cos(rotationAngle) * sinSpread)
				.add(up.scale(Math.sin(rotationAngle) * sinSpread));
		return normalizedMain.scale(cosSpread).add(rotatedOffset);
	}
}
