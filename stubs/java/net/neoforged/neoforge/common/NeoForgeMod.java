// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = new DeferredHolder<>(
            ResourceLocation.fromNamespaceAndPath("minecraft", "water"), () -> new FluidType("water"));

    private NeoForgeMod() {}
}
