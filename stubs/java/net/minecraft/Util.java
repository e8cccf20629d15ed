// Stand-in: a plain replacement for the game's Util, written from the mod's callers.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), daemon("Worker-Main"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private Util() {
    }

    private static ThreadFactory daemon(String name) {
        // All threads a factory makes share one name, while the game numbers its worker threads.
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static ExecutorService ioPool() {
        return IO;
    }
}
