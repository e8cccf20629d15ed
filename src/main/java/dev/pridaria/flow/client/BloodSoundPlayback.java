package dev.pridaria.flow.client;

import dev.pridaria.flow.mixin.SoundEngineExecutorAccessor;
import dev.pridaria.flow.util.FrameSoundQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Spreads blood one-shot sounds over frames so they don't all start at once. A queued sound plays when the
 * sound thread is nearly idle or once it has waited LATE_NANOS, with about 2 ms of playback per frame.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodSoundPlayback {
    /** How long a sound waits for the sound thread before playing however deep the backlog. */
    private static final long LATE_NANOS = 100_000_000L;
    /**
     * queued is the System.nanoTime() at deferral and is what LATE_NANOS is measured against.
     */
    private static final class Voice {
        private final SoundEngine engine;
        private final SoundInstance sound;
        private final long queued;
        Voice(SoundEngine engine, SoundInstance sound, long queued) {
            this.engine = engine;
            this.sound = sound;
            this.queued = queued;
        }
        SoundEngine engine() { return engine; }
        SoundInstance sound() { return sound; }
        long queued() { return queued; }
        @Override public boolean equals(Object other) {
            return other instanceof Voice that && java.util.Objects.equals(engine, that.engine)
                && java.util.Objects.equals(sound, that.sound) && queued == that.queued;
        }
        @Override public int hashCode() {
            return (((engine == null ? 0 : engine.hashCode()) * 31 + (sound == null ? 0 : sound.hashCode())) * 31)
                + Long.hashCode(queued);
        }
    }
    /**
     * This is written by a task on the sound thread and read on the render thread, hence volatile.
     */
    private static volatile boolean settled = true;
    private static final FrameSoundQueue<Voice> VOICES = new FrameSoundQueue<>(256);
    private static net.minecraft.client.multiplayer.ClientLevel world;
    /** Set while queued voices are played, so they are not deferred again. */
    private static boolean replaying;
    /** At most this many tasks waiting on the sound thread, it counts as free. */
    private static final int QUEUE_SLACK = 3;
    private BloodSoundPlayback() {}

    /**
     * Queues a bloodmarks spray, gush or drip sound for a later frame and returns whether it was taken.
     * Looping and other sounds are never deferred.
     */
    public static boolean defer(SoundEngine engine, SoundInstance sound) {
        // replaying stops play() from re-entering here and queuing the same sound again. Setting
        // the property to false turns spreading off.
        if (replaying || sound == null || sound.isLooping()
            || !Boolean.parseBoolean(System.getProperty("bloodmarks.spreadBloodSounds", "true"))) return false;

        ResourceLocation id = sound.getLocation();
        if (!(id.getNamespace().equals("bloodmarks") && (id.getPath().equals("blood.spray")
            || id.getPath().equals("blood.gush") || id.getPath().equals("blood.drip")))) return false;
        Minecraft mc = Minecraft.getInstance();
        // Deferral only happens on the game thread while a level exists. Otherwise the caller
        // plays the sound at once.
        if (!mc.isSameThread() || mc.level == null) return false;
        // A changed level drops sounds queued for the old one.
        if (world != mc.level) {
            VOICES.clear();
            world = mc.level;
        }
        // The queue's answer is returned, so a refused sound is played by the caller immediately.
        return VOICES.defer(new Voice(engine, sound, System.nanoTime()));
    }

    /** Forget every queued (but unplayed) voice. */
    public static void clear() {
        VOICES.clear();
        world = null;
        settled = true;
    }

    private static boolean soundThreadFree(SoundEngine engine) {
        // Free means the marker task after the last played voice has run and at most QUEUE_SLACK
        // tasks wait.
        return settled && ((SoundEngineExecutorAccessor) engine).bloodmarks$executor().getPendingTasksCount() <= QUEUE_SLACK;
    }

    /**
     * Plays queued voices while the sound thread is free or the next voice is overdue,
     * stopping after about 2 ms. Nothing plays while the game is paused.
     */
    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        long soundsTimed = BloodTimings.start();
        try {
            Minecraft mc = Minecraft.getInstance();
            // Leaving or switching level drops the whole queue.
            if (mc.level == null || world != mc.level) {
                clear();
                world = mc.level;
            }
            // While paused, sounds stay queued; the outer finally still stops the timing.
            if (mc.isPaused()) return;
            VOICES.frame(System.nanoTime());
            replaying = true;
            long started = System.nanoTime();
            try {
                Voice voice;
                while ((voice = VOICES.peek()) != null
                    && (soundThreadFree(voice.engine()) || (started - voice.queued()) >= LATE_NANOS)) {
                    VOICES.poll();
                    voice.engine().play(voice.sound());
                    // Until the marker task runs, only overdue voices follow, unless the sound
                    // thread has already caught up.
                    settled = false;
                    // settled again once the sound thread has worked through to this task
                    ((SoundEngineExecutorAccessor) voice.engine()).bloodmarks$executor().execute(() -> settled = true);
                    // The 2 ms budget is checked after playing, so a frame plays at least one
                    // eligible voice.
                    if (System.nanoTime() - started >= java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(2)) break;
                }
            } finally {
                // Always runs, so a failing play() never leaves deferral disabled or a frame
                // unfinished.
                replaying = false;
                VOICES.finishFrame();
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.SOUNDS, soundsTimed);
        }
    }
}
