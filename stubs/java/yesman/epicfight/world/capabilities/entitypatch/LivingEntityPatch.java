// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.model.Armature;

public class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    public LivingMotion currentLivingMotion;
    public LivingMotion currentCompositeMotion;
    private final Armature armature;
    private final Animator animator = new Animator();

    public LivingEntityPatch(T original) {
        this(original, new Armature());
    }

    public LivingEntityPatch(T original, Armature armature) {
        super(original);
        this.armature = armature;
    }

    public Armature getArmature() {
        return armature;
    }

    public Animator getAnimator() {
        return animator;
    }
}
