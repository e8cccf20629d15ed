// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

public class EntityPatch<T extends Entity> {
    protected final T original;

    public EntityPatch(T original) {
        this.original = original;
    }

    public T getOriginal() {
        return original;
    }
}
