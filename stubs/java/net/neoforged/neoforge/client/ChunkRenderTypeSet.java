// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = Collections.unmodifiableList(types);
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Types keep the order they were given in this stub; NeoForge's set iterates in the fixed
        // chunk-layer order whatever the argument order.
        List<RenderType> list = new ArrayList<>();
        for (RenderType type : types) {
            if (!list.contains(type)) {
                list.add(type);
            }
        }
        return new ChunkRenderTypeSet(list);
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        List<RenderType> list = new ArrayList<>();
        for (ChunkRenderTypeSet set : sets) {
            for (RenderType type : set.types) {
                if (!list.contains(type)) {
                    list.add(type);
                }
            }
        }
        return new ChunkRenderTypeSet(list);
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
