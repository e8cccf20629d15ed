// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.language.ModFileScanData;

public interface IModFile {
    ModFileScanData getScanResult();
}
