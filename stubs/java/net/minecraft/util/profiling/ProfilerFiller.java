// Stand-in: a plain replacement for the game's ProfilerFiller, written from the mod's callers.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
