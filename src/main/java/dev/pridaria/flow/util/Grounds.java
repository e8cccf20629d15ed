package dev.pridaria.flow.util;

import dev.pridaria.flow.geometry.GroundSoilProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * One classifier for "what kill grime does this ground become".
 */
public final class Grounds {

    private Grounds() {}

    /**
     * Tags live under the bloodmarks namespace, path grime/<name>.
     */
    private static TagKey<Block> tag(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("bloodmarks", "grime/" + name));
    }

    /** Surfaces the world cannot carry grime on. */
    public static final TagKey<Block> CLEAN = tag("clean");
    /** Surfaces a strike wipes its own stains from — soft, absorbent, changeable. */
    public static final TagKey<Block> WIPING = tag("wiping");

    /** Soil surfaces. */
    public static final TagKey<Block> SOIL = tag("soil");
    /** Deep, wet surfaces: fast contagion, long visibility. */
    public static final TagKey<Block> MUD = tag("mud");
    /** Dry, loose surfaces: quick contagion, short visibility. */
    public static final TagKey<Block> SAND = tag("sand");
    /** Cold, light surfaces. */
    public static final TagKey<Block> SNOW = tag("snow");
    /** Settled debris and unworked ground that can hide a stain. */
    public static final TagKey<Block> DUST = tag("dust");

    /**
     * A ground profile. The {@code kind} names the surface a dried stain takes; {@code rate} is how
     * readily it transfers contagion, {@code climb} how far below a settled base its stains are visible.
     *
     * @param kind The surface kind a stain on this ground bakes.
     * @param color Surface color.
     * @param rate Contagion transfer multiplier of this ground.
     * @param climb Visibility rise below the settle zone.
     */
    public record Ground(int kind, int color, double rate, double climb) {}

    /**
     * The ground a strike on {@code state} wipes stains with, when the block is wipeable.
     */
    public static final Ground WIPES = new Ground(-1, 0, 0.0, 0.0);

    /**
     * No entity is passed to the sound-type lookup.
     */
    public static Ground of(Level level, BlockPos pos, BlockState state) {
        return of(level, pos, state, null);
    }

    /**
     * Classify {@code state} as a ground, or {@code null} for air, clean and unmatched blocks.
     * Matched to the block's own tags first, then its sound and map colour, so a modded soil,
     * mud, sand or farmland block resolves without needing its id tagged.
     */
    public static Ground of(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Air and clean-tagged blocks are never classified.
        if (state.isAir() || state.is(CLEAN)) return null;
        SoundType sound = state.getSoundType(level, pos, entity);
        // Wiping is checked before every ground tag, so a block tagged both wiping and mud wipes.
        if (state.is(WIPING) || state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)
                || sound == SoundType.WOOL) return WIPES;
        MapColor mapColor = state.getMapColor(level, pos);
        // A missing map colour falls back to this fixed colour.
        int color = mapColor == null ? 7031343 : mapColor.col;
        // The mod's own tags are checked before vanilla tags and sounds, so tagging a block
        // overrides its sound-based match.
        if (state.is(MUD)) return new Ground(1, color, 3.0, 0.45);
        if (state.is(SAND)) return new Ground(2, color, 1.2, 0.25);
        if (state.is(SOIL)) return new Ground(0, color, 1.0, 0.30);
        if (state.is(DUST)) return new Ground(3, color, 0.8, 0.35);
        if (state.is(SNOW) || state.is(BlockTags.SNOW)
                || sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW) {
            // Snow always uses this fixed colour, not the block's map colour.
            return new Ground(4, 15266036, 1.5, 0.25);
        }
        // Moisture 7 is FarmBlock's maximum, so only fully wet farmland counts as mud. Drier
        // farmland falls through to the soil branch.
        boolean wetFarmland = state.getBlock() instanceof FarmBlock
                && state.getValue(FarmBlock.MOISTURE) >= 7;
        if (sound == SoundType.MUD || sound == SoundType.MUDDY_MANGROVE_ROOTS
                || sound == SoundType.SOUL_SOIL || wetFarmland) {
            return new Ground(1, color, 3.0, 0.45);
        }
        if (state.is(BlockTags.SAND) || sound == SoundType.SAND || sound == SoundType.SOUL_SAND) {
            return new Ground(2, color, 1.2, 0.25);
        }
        // Gravel counts as soil only with the dirt map colour. Other gravel becomes kind 3 below.
        if (state.is(BlockTags.DIRT) || state.getBlock() instanceof FarmBlock
                || sound == SoundType.ROOTED_DIRT || sound == SoundType.MOSS
                || sound == SoundType.GRAVEL && mapColor == MapColor.DIRT) {
            // The grassy flag comes from grass or plant map colours, or moss sound. The wet flag
            // needs a dirt-tagged block with rain at the position above.
            GroundSoilProfile.Profile soil = GroundSoilProfile.of(color, MapColor.DIRT.col,
                    mapColor == MapColor.GRASS || mapColor == MapColor.PLANT || sound == SoundType.MOSS,
                    state.is(BlockTags.DIRT) && level.isRainingAt(pos.above()));
            return new Ground(soil.kind(), soil.color(), soil.rate(), soil.climb());
        }
        if (sound == SoundType.GRAVEL) {
            return new Ground(3, color, 0.8, 0.35);
        }
        // Stone shares kind 3 with dust, but carries less contagion and shows less.
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.STONE_ORE_REPLACEABLES)
                || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
            return new Ground(3, color, 0.3, 0.2);
        }
        // Anything unmatched is not a ground.
        return null;
    }
}
