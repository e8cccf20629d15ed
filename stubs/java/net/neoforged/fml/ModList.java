// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void addMod(String modId, IModFileInfo file) {
        mods.put(modId, file);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }
}
