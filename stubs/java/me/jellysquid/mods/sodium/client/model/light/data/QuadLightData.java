// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package me.jellysquid.mods.sodium.client.model.light.data;

public class QuadLightData {}
