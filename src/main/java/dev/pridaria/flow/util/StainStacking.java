package dev.pridaria.flow.util;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.geometry.StackGrime;
import dev.pridaria.flow.registry.ModComponents;

import java.util.IdentityHashMap;
import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * Lets stained items merge, blending the stains of both stacks by their counts.
 */
public final class StainStacking implements AutoCloseable {
	/**
	 * The stain and grime state of the other stack in an approved comparison.
	 */
	private record Snapshot(BloodStains stains, Grime grime) {}

	private static final ThreadLocal<StainStacking> ACTIVE = new ThreadLocal<>();
	/**
	 * Keyed by instance, so two stacks with equal contents keep separate sources.
	 */
	private final IdentityHashMap<ItemStack, Snapshot> sources = new IdentityHashMap<>();
	/**
	 * Field initializers run before the constructor body, so this captures the enclosing scope
	 * before this one becomes active.
	 */
	private final StainStacking previous = ACTIVE.get();

	private StainStacking() {
		ACTIVE.set(this);
	}

	/**
	 * Opens a scope on the current thread; the caller must close it, which restores any
	 * enclosing scope.
	 */
	public static StainStacking begin() {
		return new StainStacking();
	}

	@Override
	public void close() {
		// Restoring the enclosing scope lets scopes nest; removing leaves no stale scope on the
		// thread.
		if (previous == null) {
			ACTIVE.remove();
		} else {
			ACTIVE.set(previous);
		}
	}

	/**
	 * Reads blood from the stack itself, or the empty form when it has none.
	 */
	public static BloodStains blood(ItemStack stack) {
		return stack.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
	}

	/**
	 * Stores the empty form by removing the component, preserving vanilla equality for
	 * unstained items.
	 */
	public static void set(ItemStack stack, BloodStains stains) {
		if (stains.isEmpty()) stack.remove(ModComponents.BLOOD.get());
		else stack.set(ModComponents.BLOOD.get(), stains);
	}

	/** Reads grime from a stack. */
	public static Grime grime(ItemStack stack) {
		return ModComponents.grime(stack);
	}

	/** Stores grime on a stack. */
	public static void setGrime(ItemStack stack, Grime grime) {
		ModComponents.setGrime(stack, grime);
	}

	/**
	 * Returns whether two non-empty stacks hold the same item and, when stained items may
	 * stack, whether their only component differences are stain components. Otherwise all
	 * components must match.
	 */
	public static boolean compatible(ItemStack left, ItemStack right) {
		if (left.isEmpty() || right.isEmpty() || !ItemStack.isSameItem(left, right)) return false;
		if (!(boolean) BloodMarksConfig.get(BloodMarksConfig.STAINED_ITEMS_STACK)) {
			return ItemStack.isSameItemSameComponents(left, right);
		}

		DataComponentType<BloodStains> blood = ModComponents.BLOOD.get();
		DataComponentType<Grime> grime = ModComponents.GRIME.get();
		DataComponentMap ac = left.getComponents();
		DataComponentMap bc = right.getComponents();
		// Both key sets are walked so a component on only one stack is caught; Objects.equals
		// compares the absent side as null.
		for (DataComponentType<?> key : ac.keySet()) {
			if (key != blood && key != grime && !Objects.equals(ac.get(key), bc.get(key))) return false;
		}
		for (DataComponentType<?> key : bc.keySet()) {
			if (key != blood && key != grime && !Objects.equals(ac.get(key), bc.get(key))) return false;
		}
		return true;
	}

	/**
	 * Approves a merge attempt and, inside an open scope, remembers each stack's stains as
	 * the source for the other's later growth. If both stacks are clean, their entries are
	 * removed instead.
	 */
	public static boolean compare(ItemStack left, ItemStack right) {
		if (!compatible(left, right)) return false;
		StainStacking active = ACTIVE.get();
		if (active != null) {
			BloodStains first = blood(left);
			BloodStains second = blood(right);
			Grime firstGrime = grime(left);
			Grime secondGrime = grime(right);
			// Clearing entries keeps an earlier comparison from blending old stains into a later
			// growth.
			if (first.isEmpty() && second.isEmpty() && firstGrime.clean() && secondGrime.clean()) {
				active.sources.remove(left);
				active.sources.remove(right);
			} else {
				// Each stack records the other's state, since that is what flows into it when it
				// grows.
				active.sources.put(left, new Snapshot(second, secondGrime));
				active.sources.put(right, new Snapshot(first, firstGrime));
			}
		}
		return true;
	}

	/**
	 * Called before a stack grows to {@code count}; blends the remembered source's stains
	 * into the stack, weighted by the existing and the added counts.
	 */
	public static void growing(ItemStack stack, int count) {
		StainStacking active = ACTIVE.get();
		// A shrinking or unchanged count brings nothing in, and the source stays recorded.
		if (active == null || count <= stack.getCount()) return;

		Snapshot source = active.sources.remove(stack);
		if (source == null) return;
		int existing = stack.getCount();
		// Growing 3 to 5 weights the stack's own stains by 3 and the source by 2.
		int moved = count - existing;
		set(stack, StackBlood.merge(blood(stack), existing, source.stains, moved));
		setGrime(stack, StackGrime.merge(grime(stack), existing, source.grime, moved));
	}

	/**
	 * Handles a tracked stack being replaced by a larger compatible one: the old stack's
	 * stains are blended with the new one's, weighted by the old count and the added count.
	 */
	public static void replacing(ItemStack next, ItemStack old) {
		StainStacking active = ACTIVE.get();
		// The same instance would blend with itself, so only a distinct, strictly larger stack
		// qualifies.
		if (active == null || !active.sources.containsKey(old) || next == old
				|| next.getCount() <= old.getCount() || !compatible(next, old)) return;

		int existing = old.getCount();
		int moved = next.getCount() - existing;
		set(next, StackBlood.merge(blood(old), existing, blood(next), moved));
		setGrime(next, StackGrime.merge(grime(old), existing, grime(next), moved));
	}
}
