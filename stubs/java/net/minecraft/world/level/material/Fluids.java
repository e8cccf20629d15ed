// Stand-in: a plain replacement for the game class net.minecraft.world.level.material.Fluids, written from the mod's callers.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    /**
     * Only these three fluids exist here; the game also registers flowing water and flowing lava.
     */
    public static final Fluid EMPTY = register("empty", new Fluid(Set.of(), true, new FluidType("empty")));
    public static final Fluid WATER = register("water", new Fluid(Set.of(FluidTags.WATER), false, NeoForgeMod.WATER_TYPE.value()));
    public static final Fluid LAVA = register("lava", new Fluid(Set.of(), false, new FluidType("lava")));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
