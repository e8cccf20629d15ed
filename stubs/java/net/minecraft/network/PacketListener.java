// Stand-in: a plain replacement for the game's PacketListener, the bound of the stand-in Packet.
package net.minecraft.network;

public interface PacketListener {
}
