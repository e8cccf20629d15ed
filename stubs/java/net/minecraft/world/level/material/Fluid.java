// Stand-in: a plain replacement for the game class net.minecraft.world.level.material.Fluid, written from the mod's callers.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * A fluid with a fixed default state; isSame here is plain identity, unlike the game, where a
 * fluid's source and flowing forms count as the same.
 */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;
    private final FluidType fluidType;

    public Fluid(Set<TagKey<Fluid>> tags, boolean empty, FluidType fluidType) {
        this.tags = Set.copyOf(tags);
        this.fluidType = fluidType;
        this.defaultState = new FluidState(this, empty ? 0 : 8, !empty);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public FluidType getFluidType() {
        return fluidType;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag) || tag.holds(net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this));
    }
}
