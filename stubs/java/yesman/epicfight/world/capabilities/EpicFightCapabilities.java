// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** The Epic Fight patch each entity carries, once Epic Fight has patched it. */
public final class EpicFightCapabilities {
    private static final Map<Entity, EntityPatch<?>> PATCHES = new WeakHashMap<>();

    private EpicFightCapabilities() {
    }

    public static synchronized void attach(Entity entity, EntityPatch<?> patch) {
        PATCHES.put(entity, patch);
    }

    public static synchronized EntityPatch<?> getEntityPatch(Entity entity) {
        return PATCHES.get(entity);
    }
}
