// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPartBakedModel implements BakedModel {
    private final List<Selector> selectors;

    public MultiPartBakedModel(List<Selector> selectors) {
        this.selectors = List.copyOf(selectors);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        if (state == null) return List.of();
        List<BakedQuad> quads = new ArrayList<>();
        long seed = random.nextLong();
        for (Selector selector : selectors) {
            if (selector.condition().test(state)) {
                random.setSeed(seed);
                quads.addAll(selector.model().getQuads(state, side, random));
            }
        }
        return quads;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        // An empty selector list is accepted here and gives a null icon; the game's class takes
        // its icon and transforms from the first selector and fails on an empty list.
        return selectors.isEmpty() ? null : selectors.get(0).model().getParticleIcon();
    }

    @Override
    public ItemTransforms getTransforms() {
        return selectors.isEmpty() ? ItemTransforms.NO_TRANSFORMS : selectors.get(0).model().getTransforms();
    }

    public record Selector(Predicate<BlockState> condition, BakedModel model) {
    }
}
