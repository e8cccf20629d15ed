package dev.pridaria.flow.attachment;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class EquipmentUpdateTags { private EquipmentUpdateTags() { }

	/**
	 * True when blood or grime is present on either side and every other key matches between before and after.
	 */
	public static <K> boolean sameExceptStains(final Set<K> beforeKeys, final Function<K, ?> before, final Set<K> afterKeys, final Function<K, ?> after, final K blood, final K grime) {
		Objects.requireNonNull(blood); Objects.requireNonNull(grime);
		// Returns false when no stain key appears on either side, so two equal sets without stains
		// are not treated as a stain-only change.
		if (!beforeKeys.contains(blood) && !beforeKeys.contains(grime) && !afterKeys.contains(blood) && !afterKeys.contains(grime)) return false;
		// Stain keys are skipped by identity, not equals.
		for (final K key : beforeKeys) if (key != blood && key != grime && (!afterKeys.contains(key) || !Objects.equals(before.apply(key), after.apply(key)))) return false;
		for (final K key : afterKeys) if (key != blood && key != grime && !beforeKeys.contains(key)) return false;
		return true; } }
