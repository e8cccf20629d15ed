// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
