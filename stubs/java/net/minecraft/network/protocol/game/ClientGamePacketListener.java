// Stand-in: a plain replacement for the game's ClientGamePacketListener, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
