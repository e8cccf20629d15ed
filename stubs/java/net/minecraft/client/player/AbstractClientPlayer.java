// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() {
        boolean slim = (getUUID().hashCode() & 1) == 1;
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png"
                : "textures/entity/player/wide/steve.png"), slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }
}
