// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.AbstractClientPlayer;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AbstractClientPlayerPatch<T extends AbstractClientPlayer> extends LivingEntityPatch<T> {
    public AbstractClientPlayerPatch(T original) {
        super(original, new HumanoidArmature());
    }

    /** Picks this tick's motions: the body's from its movement, and over it the item being used, if any. */
    public void updateMotion(boolean considerInaction) {
        T player = getOriginal();
        currentLivingMotion = player.getDeltaMovement().x * player.getDeltaMovement().x + player.getDeltaMovement().z * player.getDeltaMovement().z > 1.0E-6 ? LivingMotions.WALK : LivingMotions.IDLE;
        currentCompositeMotion = player.isUsingItem() ? LivingMotions.DRINK : currentLivingMotion;
    }
}
