// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client.model.data;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public class ModelDataManager {
    private final ConcurrentHashMap<BlockPos, ModelData> data = new ConcurrentHashMap<>();

    public ModelData getAt(BlockPos pos) {
        return data.getOrDefault(pos, ModelData.EMPTY);
    }

    public void setAt(BlockPos pos, ModelData value) {
        if (value == null || value == ModelData.EMPTY) {
            data.remove(pos);
        } else {
            data.put(pos.immutable(), value);
        }
    }
}
