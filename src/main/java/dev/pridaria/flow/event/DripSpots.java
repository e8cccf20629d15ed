package dev.pridaria.flow.event;

import dev.pridaria.flow.api.ExtraWornGear;
import dev.pridaria.flow.compat.WornEquipment;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.WornItems;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.util.IdentityVisits;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Drips that land on a body, reported by the client and checked here.
 *
 * <p>The server checks the reported arrival against the body, throttles it per
 * body, and looks up which fluid is actually dripping above the spot before it
 * grimes the skin and the worn gear.</p>
 */
public final class DripSpots {

	private DripSpots() {
	}

	/**
	 * How many blocks above the arrival the search for the drip's source reaches.
	 */
	static final int HIGHEST = 24;

	/**
	 * Farthest distance from the sender at which a drip is accepted.
	 */
	static final double SEEN = 48.0D;

	/**
	 * Minimum ticks between two drips landing on the same body.
	 */
	static final int EVERY = 6;

	static final double HEAD = 0.29D;

	/**
	 * A drip reported by `sender` as landing on entity `target` at `(x, y, z)`.
	 *
	 * <p>`across` and `ahead` place it on the body and are clamped to [-1, 1].
	 * The arrival is only accepted near the body's box, within sight of the
	 * sender, and when the fluid dripping above it matches `lava`.</p>
	 */
	public static void hit(ServerPlayer sender, int target, double x, double y, double z, boolean lava, double across,
			double ahead) {
		// One sum covers all five values. A NaN or infinity in any of them, or finite values large
		// enough to overflow, makes it non-finite.
		if (sender == null || !(sender.level() instanceof ServerLevel level) || !Double.isFinite(x + y + z + across + ahead)) {
			return;
		}
		if (!BloodMarksConfig.get(BloodMarksConfig.GRIME_ENABLED)) {
			return;
		}
		// Only living, visible, dry bodies near the sender.
		if (!(level.getEntity(target) instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
				|| living.isInWater() || living.distanceToSqr(sender) > SEEN * SEEN) {
			return;
		}
		// The reported point has to lie close to the body's box.
		if (!living.getBoundingBox().inflate(0.3D, 0.4D, 0.3D).contains(x, y, z)) {
			return;
		}

		long now = level.getGameTime();
		Long last = LAST.get(living);
		// A drip at tick 100 keeps the next one out until tick 106.
		if (last != null && now - last < EVERY) {
			return;
		}
		Fluid fluid = source(level, x, y, z);
		// The reported fluid has to match what actually drips there.
		if (fluid == null || fluid.isSame(Fluids.LAVA) != lava) {
			return;
		}
		// The throttle is stamped only once the fluid matches, so rejected reports do not start
		// the wait.
		LAST.put(living, now);
		land(living, Math.max(-1.0D, Math.min(1.0D, across)), Math.max(-1.0D, Math.min(1.0D, ahead)), lava, now);
	}

	static void land(LivingEntity living, double across, double ahead, boolean lava, long now) {
		int material = lava ? 1 : 0;

		// Near the middle of the top view the drip hits the head, elsewhere the
		// torso; the skin only takes it when that slot is empty.
		boolean head = Math.abs(across) <= 0.48333333333333334D && Math.abs(ahead) <= 0.48333333333333334D;
		boolean covered = !living.getItemBySlot(head ? EquipmentSlot.HEAD : EquipmentSlot.CHEST).isEmpty();

		if (!covered) {
			Grime grime = living.getExistingDataOrNull(ModAttachments.GRIME);
			if (grime == null) {
				grime = Grime.CLEAN;
			}
			living.setData(ModAttachments.GRIME.get(), grime.drop(material, across, ahead, now));
		}

		// Then the worn gear: pieces with no coverage bits, or covering the
		// upper body, take the drip.
		IdentityVisits<ItemStack> carried = new IdentityVisits<>();
		// Owners are gathered by identity, so an owner of several pieces is told only once.
		Set<ExtraWornGear> steeped = Collections.newSetFromMap(new IdentityHashMap<>());
		for (WornItems.Piece<ItemStack, ExtraWornGear> piece : WornEquipment.collect(living)) {
			// Only the low four bits of coverage are read.
			int covers = piece.coverage() & 0xF;
			if (covers != 0 && (covers & 0b1100) == 0) {
				continue;
			}
			// Once per stack, not once per slot.
			if (!carried.first(piece.stack())) {
				continue;
			}
			Grime grime = ModComponents.grime(piece.stack());
			ModComponents.setGrime(piece.stack(), grime.drop(material, across, ahead, now));
			steeped.addAll(piece.owners());
		}
		// One call per owner.
		for (ExtraWornGear from : steeped) {
			from.stained(living);
		}
	}

	/**
	 * The fluid a drip above `(x, y, z)` comes from, or null when there is none.
	 *
	 * <p>The column is walked upward from the arrival. A dripstone that can drip
	 * answers with its cauldron fill fluid. The first solid or fluid block above
	 * the arrival ends the search: a fluid block there means no source, and
	 * otherwise the fluid resting on top of it is the source.</p>
	 */
	static Fluid source(ServerLevel level, double x, double y, double z) {
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		int floor = (int) Math.floor(y);

		// The loop is inclusive, so 25 blocks are checked: the arrival block and 24 above it.
		for (int up = 0; up <= HIGHEST; ++up) {
			at.set(Math.floor(x), floor + up, Math.floor(z));
			if (level.isOutsideBuildHeight(at)) {
				return null;
			}

			BlockState state = level.getBlockState(at);

			// A dripstone tip is its own answer, checked before anything else.
			if (PointedDripstoneBlock.canDrip(state)) {
				Fluid brewing = PointedDripstoneBlock.getCauldronFillFluidType(level, at.immutable());
				return brewing == Fluids.EMPTY ? null : brewing;
			}

			// Blocks without collision and without fluid are passed through.
			if (up != 0 && !state.isAir() && (!state.getCollisionShape(level, at).isEmpty()
					|| !state.getFluidState().isEmpty())) {
				if (!state.getFluidState().isEmpty()) {
					return null;
				}
				// The fluid one block above the first solid block is taken as the source.
				FluidState source = level.getFluidState(at.above());
				return source.isEmpty() ? null : source.getType();
			}
		}
		return null;
	}

	/** The last tick a drip landed on each body. */
	private static final Map<LivingEntity, Long> LAST = java.util.Collections.synchronizedMap(new WeakHashMap<>());
}
