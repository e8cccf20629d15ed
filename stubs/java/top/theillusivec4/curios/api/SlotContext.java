// Stand-in: a plain replacement for the Curios API type of this name, written from the mod's callers.
package top.theillusivec4.curios.api;

public record SlotContext(String identifier, int index, boolean cosmetic) {
}
