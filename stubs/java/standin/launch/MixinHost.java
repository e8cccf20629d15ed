// Stand-in host: starts the served Mixin library as NeoForge's loader does for this mod. It reads the mixin
// config that META-INF/neoforge.mods.toml names, applies it through HostMixinService, and hands every class
// that HostLoader defines to the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinHost {
    private MixinHost() {
    }

    private static volatile boolean started;
    private static boolean starting;
    private static IMixinTransformer transformer;

    /** The distribution this JVM plays: client (default) or server, from -Dstandin.dist. */
    public static boolean client() {
        return !"server".equalsIgnoreCase(System.getProperty("standin.dist", "client"));
    }

    static synchronized void start() {
        if (started || starting) return;
        if ("false".equals(System.getProperty("standin.mixins"))) {
            started = true;
            return;
        }
        starting = true;
        try {
            System.setProperty("mixin.service", HostMixinService.class.getName());
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(client() ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
            for (String config : configs()) Mixins.addConfiguration(config);
            HostMixinService.phase(MixinEnvironment.Phase.INIT);
            HostMixinService.phase(MixinEnvironment.Phase.DEFAULT);
            transformer = HostMixinService.transformer();
            com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
            started = true;
        } finally {
            starting = false;
        }
    }

    static byte[] transform(String name, byte[] bytes) {
        IMixinTransformer current = transformer;
        return current == null ? bytes : current.transformClassBytes(name, name, bytes);
    }

    /** The mixin configs that the mod's neoforge.mods.toml lists under [[mixins]]. */
    static List<String> configs() {
        List<String> configs = new ArrayList<>();
        try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return configs;
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher block = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            while (block.find()) configs.add(block.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return configs;
    }
}
