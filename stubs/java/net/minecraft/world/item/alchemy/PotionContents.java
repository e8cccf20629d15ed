// Stand-in: a plain replacement for the game record net.minecraft.world.item.alchemy.PotionContents, written from the mod's callers.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import net.minecraft.core.Holder;

public record PotionContents(Optional<Holder<Potion>> potion, int customEffectCount) {
    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    public boolean hasEffects() {
        return customEffectCount > 0 || potion.isPresent() && potion.get().value().hasEffects();
    }
}
