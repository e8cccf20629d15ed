/*
 * Keeps one ModelBloodPass per worn ItemStack inside a per-thread stack of scopes. enter pushes a
 * scope, reusing one of up to four pooled scopes. pass works on the innermost scope and calls
 * ModelBloodPass.beginWorn the first time that scope sees a stack. finish finishes every pass, and
 * close releases the passes, pops the scope and returns it to the pool.
 */
package dev.pridaria.flow.compat.epic;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

/** Caches one wearable pass per item stack within a nested, thread-local scope. */
public final class EpicWearableScope {
	private static final class Scopes {
		final ArrayDeque<EpicWearableScope> open = new ArrayDeque<>();
		final ArrayDeque<EpicWearableScope> closed = new ArrayDeque<>();
	}

	private static final ThreadLocal<Scopes> SCOPES = ThreadLocal.withInitial(Scopes::new);
	private static final int KEPT = 4;

	private final IdentityHashMap<ItemStack, ModelBloodPass> items = new IdentityHashMap<>(8);
	private final List<ModelBloodPass> passes = new ArrayList<>();

	private EpicWearableScope() {}

	public static EpicWearableScope enter() {
		Scopes scopes = SCOPES.get();
		EpicWearableScope scope = scopes.closed.pollFirst();
		if (scope == null) scope = new EpicWearableScope();
		scopes.open.addFirst(scope);
		return scope;
	}

	public static ModelBloodPass pass(
			ItemStack wearable, MultiBufferSource buffers, int light) {
		ArrayDeque<EpicWearableScope> scopes = SCOPES.get().open;
		// Calls to pass must fall between enter and close on the same thread.
		if (scopes.isEmpty()) throw new IllegalStateException("Missing equipped mesh scope");
		EpicWearableScope scope = scopes.peekFirst();
		// Stacks are matched by identity, and a null result is cached too, so beginWorn runs once
		// per stack per scope; only non-null passes are later finished and released.
		if (scope.items.containsKey(wearable)) return scope.items.get(wearable);
		ModelBloodPass pass = ModelBloodPass.beginWorn(wearable, buffers, light);
		scope.items.put(wearable, pass);
		if (pass != null) scope.passes.add(pass);
		return pass;
	}

	public void finish() {
		for (ModelBloodPass pass : passes) pass.finish();
	}

	public void close() {
		try {
			for (ModelBloodPass pass : passes) pass.release();
		} finally {
			Scopes scopes = SCOPES.get();
			// Scopes must close innermost first, or this throws.
			if (scopes.open.peekFirst() != this) {
				throw new IllegalStateException("Unbalanced equipped mesh scope");
			}
			scopes.open.removeFirst();
			items.clear();
			passes.clear();
			// The pool hands this scope out again on a later enter, so the caller must stop using
			// it after close.
			if (scopes.closed.size() < KEPT) scopes.closed.addFirst(this);
		}
	}
}
