// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;

public class WeightedBakedModel implements BakedModel {
    private final int totalWeight;
    private final List<WeightedEntry.Wrapper<BakedModel>> list;
    private final BakedModel wrapped;

    public WeightedBakedModel(List<WeightedEntry.Wrapper<BakedModel>> list) {
        this.list = List.copyOf(list);
        this.totalWeight = list.stream().mapToInt(WeightedEntry.Wrapper::weight).sum();
        this.wrapped = list.get(0).data();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        if (totalWeight <= 0) return wrapped.getQuads(state, side, random);
        // The game picks with a nextLong value modulo the total weight, so the same seed can
        // choose a different entry here than in the game.
        int pick = random.nextInt(totalWeight);
        for (WeightedEntry.Wrapper<BakedModel> entry : list) {
            pick -= entry.weight();
            if (pick < 0) return entry.data().getQuads(state, side, random);
        }
        return List.of();
    }

    @Override
    public boolean isCustomRenderer() {
        return wrapped.isCustomRenderer();
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return wrapped.getParticleIcon();
    }

    @Override
    public ItemTransforms getTransforms() {
        return wrapped.getTransforms();
    }
}
