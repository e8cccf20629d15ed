// Stand-in host: which of the other mods the code talks to are installed in this run, as NeoForge's mod list
// tells. Their stand-ins lie on the class path always; HostLoader treats the classes of a mod that is not
// installed as absent, so the mixin config's plugin and Class.forName find them missing as in a game without it.
// -Dstandin.mods=curios,epicfight,... names the installed ones ("all" for every one); the default is none.
package standin.launch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Mods {
    /** Each mod's id and the packages of its classes. */
    private static final Map<String, List<String>> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("curios", List.of("top.theillusivec4.curios."));
        PACKAGES.put("epicfight", List.of("yesman.epicfight."));
        PACKAGES.put("sodium", List.of("net.caffeinemc.mods.sodium."));
        PACKAGES.put("embeddium", List.of("me.jellysquid.mods.sodium.", "org.embeddedt.embeddium."));
        PACKAGES.put("vulkanmod", List.of("net.vulkanmod."));
        PACKAGES.put("flywheel", List.of("dev.engine_room.flywheel."));
        PACKAGES.put("create", List.of("com.simibubi.create."));
        PACKAGES.put("sable", List.of("dev.ryanhcode.sable."));
        PACKAGES.put("punchy", List.of("punchy."));
        PACKAGES.put("irons_artifice", List.of("io.redspace.irons_artifice."));
        PACKAGES.put("tacz", List.of("com.tacz.guns."));
        PACKAGES.put("simplebedrockmodel", List.of("com.github.mcmodderanchor.simplebedrockmodel."));
        PACKAGES.put("spore", List.of("com.Harbinger.Spore."));
        PACKAGES.put("ragdollified", List.of("com.raiiiden.ragdollified."));
        PACKAGES.put("realcamera", List.of("com.xtracr.realcamera."));
        PACKAGES.put("iris", List.of("net.irisshaders."));
    }

    /** The mod class the loader constructs when the mod is installed, for the mods that start something. */
    private static final Map<String, String> ENTRIES = Map.of("curios", "top.theillusivec4.curios.Curios",
            "epicfight", "yesman.epicfight.main.EpicFightMod");

    private static final Set<String> LOADED = loaded(System.getProperty("standin.mods", ""));

    private Mods() {
    }

    private static Set<String> loaded(String property) {
        Set<String> loaded = new TreeSet<>();
        for (String id : property.split(",")) {
            id = id.trim();
            if (id.equals("all")) loaded.addAll(PACKAGES.keySet());
            else if (PACKAGES.containsKey(id)) loaded.add(id);
            else if (!id.isEmpty()) throw new IllegalArgumentException("No stand-in for the mod " + id + "; known: " + PACKAGES.keySet());
        }
        return loaded;
    }

    /** The ids of the installed mods. */
    public static Set<String> loaded() {
        return LOADED;
    }

    /** The packages of the mod's classes, which the loader scans for its @EventBusSubscriber classes. */
    public static List<String> packages(String id) {
        return PACKAGES.get(id);
    }

    /** Constructs the installed mod's class, if it starts anything, through the host's class loader. */
    public static void start(String id) {
        String entry = ENTRIES.get(id);
        if (entry == null) return;
        try {
            Class.forName(entry, true, ClassLoader.getSystemClassLoader()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + entry, e);
        }
    }

    /** Whether the class belongs to a mod that is not installed in this run. */
    static boolean absent(String className) {
        for (Map.Entry<String, List<String>> mod : PACKAGES.entrySet()) {
            if (LOADED.contains(mod.getKey())) continue;
            for (String prefix : mod.getValue()) if (className.startsWith(prefix)) return true;
        }
        return false;
    }
}
