// Stand-in: a plain replacement for the Curios API type of this name, written from the mod's callers.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();
}
