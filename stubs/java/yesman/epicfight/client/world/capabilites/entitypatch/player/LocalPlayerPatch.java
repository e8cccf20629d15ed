// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.LocalPlayer;

/** The patch of the player this client plays. */
public class LocalPlayerPatch extends AbstractClientPlayerPatch<LocalPlayer> {
    public LocalPlayerPatch(LocalPlayer original) {
        super(original);
    }
}
