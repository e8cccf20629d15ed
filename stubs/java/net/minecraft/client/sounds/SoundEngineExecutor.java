// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.sounds;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SoundEngineExecutor implements Executor {
    private final Queue<Runnable> pending = new ArrayDeque<>();

    @Override
    public void execute(Runnable task) {
        pending.add(task);
        while (!pending.isEmpty()) {
            pending.poll().run();
        }
    }

    public int getPendingTasksCount() {
        return pending.size();
    }
}
