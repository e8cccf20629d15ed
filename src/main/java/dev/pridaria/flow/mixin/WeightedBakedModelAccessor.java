/*
 * Exposes the weighted list of variant models inside a WeightedBakedModel, so other code can reach
 * each variant and its weight, not just the randomly chosen one.
 */
package dev.pridaria.flow.mixin;

import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.util.random.WeightedEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WeightedBakedModel.class)
public interface WeightedBakedModelAccessor {
    @Accessor("list") List<WeightedEntry.Wrapper<BakedModel>> bloodmarks$variants();
}
