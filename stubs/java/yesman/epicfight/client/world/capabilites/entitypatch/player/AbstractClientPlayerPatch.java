// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.AbstractClientPlayer;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class AbstractClientPlayerPatch<T extends AbstractClientPlayer> extends LivingEntityPatch<T> {
    public AbstractClientPlayerPatch(T original) {
        super(original);
    }

    /** Picks this tick's motions; here no separate composite motion is played over the living one. */
    public void updateMotion(boolean considerInaction) {
        currentCompositeMotion = currentLivingMotion;
    }
}
