// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforgespi.language;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public record ClassData(Type clazz) {}
}
