// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable;

public final class Sable {
    /** The companion other mods ask about sub-levels. */
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
