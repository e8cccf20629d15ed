// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.LivingMotion;

public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    public LivingMotion currentLivingMotion;
    public LivingMotion currentCompositeMotion;

    public LivingEntityPatch(T original) {
        super(original);
    }
}
