// Stand-in host: the class loader that NeoForge's loader would be. It defines the game stand-in, the mod and
// everything else from the class path itself, passing each class through the Mixin transformer, so the mod's
// mixins apply to the stand-in. Set it as the JVM's system class loader: -Djava.system.class.loader=standin.launch.HostLoader
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class HostLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Packages the parent keeps: the JDK, the Mixin libraries, the test runner and this launcher. */
    private static final String[] PARENT = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "com.llamalad7.mixinextras.", "org.objectweb.asm.", "standin.launch.", "org.junit.", "org.opentest4j.",
            "org.apiguardian.", "org.apache.maven.", "org.xml.", "org.w3c."};

    private static volatile HostLoader instance;

    public HostLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    public static HostLoader instance() {
        return instance;
    }

    static boolean parentKeeps(String name) {
        for (String prefix : PARENT) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (Mods.absent(name)) throw new ClassNotFoundException(name);
        if (parentKeeps(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                MixinHost.start();
                bytes = MixinHost.transform(name, bytes);
                found = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }

    /** The class file's bytes as the class path holds them, or null. */
    byte[] bytes(String name) {
        if (Mods.absent(name)) return null;
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

}
