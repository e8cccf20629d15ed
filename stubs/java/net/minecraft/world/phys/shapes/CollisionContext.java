// Stand-in: a plain replacement for the game interface net.minecraft.world.phys.shapes.CollisionContext, written from the mod's callers.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext {
        INSTANCE
    }
}
