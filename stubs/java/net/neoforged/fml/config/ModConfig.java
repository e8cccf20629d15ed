// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.fml.config;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.FileConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds type, spec, owner and file name; the full path is the loaded file's, else the name
 * resolved in the config folder.
 */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public ModContainer getModContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        if (spec.getLoadedConfig() instanceof FileConfig file) {
            return file.getNioPath();
        }
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
