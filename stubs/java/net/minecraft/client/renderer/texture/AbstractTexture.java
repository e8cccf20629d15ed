// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public abstract void load(ResourceManager manager) throws IOException;

    public int getId() {
        // Ids come from a counter here, not from OpenGL as in the game.
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void bind() {
        RenderSystem.bindTexture(getId());
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
