package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Collects worn stacks into paint pieces.
 *
 * <p>Stacks are keyed by identity: adding the same instance again merges its coverage bits and
 * owners into the existing piece. Pieces keep insertion order, and each piece's owners keep the
 * order they were added in, without duplicates.
 */
public final class WornItems<T, O> {
    /** One immutable paint piece with its coverage bits and owners. */
    public record Piece<T, O>(T stack, int coverage, List<O> owners) {
        @Override
        public boolean equals(Object other) {
            // Compares stacks with equals, while the builder keys them by identity.
            return other instanceof Piece<?, ?> that && ((stack == that.stack
                    || stack != null && stack.equals(that.stack)) && coverage == that.coverage
                    && (owners == that.owners || owners != null && owners.equals(that.owners)));
        }

        @Override
        public int hashCode() {
            return ((stack == null ? 0 : stack.hashCode()) * 31 + coverage) * 31
                    + (owners == null ? 0 : owners.hashCode());
        }
    }

    /**
     * Mutable accumulator; pieces() snapshots it.
     */
    private static final class Entry<T, O> {
        final T stack;
        int coverage;
        final List<O> owners = new ArrayList<>();

        Entry(T stack, int coverage) {
            this.stack = stack;
            this.coverage = coverage;
        }
    }

    /**
     * Both structures hold the same Entry objects: the map is for lookup and the list keeps
     * insertion order.
     */
    private final IdentityHashMap<T, Entry<T, O>> identities = new IdentityHashMap<>();
    private final List<Entry<T, O>> entries = new ArrayList<>();

    /** Adds one worn stack; a null stack is ignored and a null owner adds no owner. */
    public void add(T stack, int coverage, O owner) {
        if (stack == null) {
            return;
        }
        // Lookup is by identity, so equal but distinct stacks stay separate pieces.
        Entry<T, O> entry = identities.get(stack);
        if (entry == null) {
            // Coverage is stored as given, even 0, so bits added later still OR in.
            entry = new Entry<>(stack, coverage);
            identities.put(stack, entry);
            entries.add(entry);
        } else {
            entry.coverage |= coverage;
        }
        // Owners are de-duplicated by reference with a linear scan.
        if (owner != null && entry.owners.stream().noneMatch(existing -> existing == owner)) {
            entry.owners.add(owner);
        }
    }

    /** The pieces in insertion order; a piece without coverage bits covers the whole body. */
    public List<Piece<T, O>> pieces() {
        return entries.stream()
                .map(entry -> new Piece<>(entry.stack, entry.coverage == 0 ? WornCoverage.ALL : entry.coverage, List.copyOf(entry.owners)))
                .toList();
    }
}
