// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.Blocks, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = register("air", new Block(SoundType.EMPTY, MapColor.NONE, Shapes.empty(), false,
            RenderShape.INVISIBLE, null, Set.of()));
    /**
     * Water has one state here, with no LEVEL property, unlike the game's liquid block.
     */
    public static final Block WATER = register("water", new Block(SoundType.EMPTY, MapColor.WATER, Shapes.empty(), false,
            RenderShape.INVISIBLE, Fluids.WATER.defaultFluidState(), Set.of()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(SoundType.POWDER_SNOW, MapColor.SNOW,
            Shapes.block(), false, RenderShape.MODEL, null, Set.of()));
    public static final Block CAULDRON = register("cauldron", new Block(SoundType.METAL, MapColor.STONE));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
