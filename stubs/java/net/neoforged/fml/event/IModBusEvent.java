// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.fml.event;

public interface IModBusEvent {}
