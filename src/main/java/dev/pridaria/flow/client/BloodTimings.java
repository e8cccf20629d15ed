/*
 * Measures how long client-side blood work takes and reports it in up to three ways. Callers
 * bracket work with start or always and then stop. That adds to per-stage totals, which end logs
 * as a throttled slow-work warning, and, while a frame record is open, to the recorder's current
 * row. note and background add time measured elsewhere, the latter from other threads through
 * atomic counters. The tick and frame events time the whole client tick and close one CSV row per
 * rendered frame. requestRecording must run first for a row or a JFR recording to exist.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLongArray;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Timing of blood work: slow-work warnings, an optional per-frame CSV record and an optional JFR recording. */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodTimings {

    /**
     * Nanosecond start of the open client tick, or zero when none is open; tickEnd resets it, so a
     * Post without a matching Pre records nothing.
     */
    private static long tickStarted;

    /** Longest part, in milliseconds, that makes the work count as slow. */
    static final double SLOW_MS = 30;
    /** Least time, in milliseconds, between two slow-work warnings. */
    static final long QUIET_MS = 10_000;

    private BloodTimings() {
    }

    /** Runs last so the row holds the whole frame's work. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void frame(RenderFrameEvent.Post event) {
        // Does nothing unless requestRecording opened a frame record.
        frameEnded();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tickStart(ClientTickEvent.Pre event) {
        tickStarted = System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickEnd(ClientTickEvent.Post event) {
        if (tickStarted == 0) {
            return;
        }
        // The tick time goes only to the frame record, never to the slow-work totals that end
        // logs.
        note(Work.TICK, System.nanoTime() - tickStarted);
        tickStarted = 0;
    }

    /** Coarse stages for the slow-work summary. */
    public enum Work {
        /**
         * Ordinals index every per-stage array and fix each stage's CSV column, so reordering
         * constants moves columns.
         */
        READ("reading moving parts"),
        CAPTURE("drawing moving parts again"),
        LAY("laying blood on models"),
        PROJECT("spreading settled drops"),
        FLY("drops meeting moving parts"),
        MERGE("merging stains"),
        PARTICLES("ticking settled drops"),
        SURFACE("drawing ground blood"),
        FLAT("baking ground tiles"),
        ATLAS("uploading ground tiles"),
        DROPS("drawing flying blood"),
        MODEL_PREPARE("preparing creature textures"),
        MODEL_FINISH("finishing creature blood"),
        MODEL_UPLOAD("uploading creature blood"),
        EPIC("reading Epic Fight meshes"),
        ENTITY("drawing creatures that carry blood"),
        FLIGHT("moving flying drops"),
        CONTACT("drops landing"),
        SUPPORT("checking what drops lie on"),
        STREAK("ceiling streams"),
        MODEL_READ("reading block models"),
        EPIC_TOPOLOGY("analysing Epic Fight meshes"),
        SNAPSHOT("copying creature poses"),
        AROUND("reading models under ground blood"),
        GROUND_SUBMIT("handing ground blood to the background"),
        GROUND_JOB("preparing ground blood in the background"),
        GROUND_WAIT("ground blood waiting to be shown"),
        PROJECT_COLLECT("finding surfaces under settled drops"),
        PROJECT_RESOLVE("cutting surfaces under settled drops"),
        PROJECT_RASTER("stamping settled drops"),
        PROJECT_RUNOFF("running blood off"),
        MODEL_FACES("reading block textures"),
        MODEL_PARTS("building block model solids"),
        TICK("the whole client tick"),
        SOUNDS("playing blood sounds"),
        SPAWN("creating blood particles"),
        PACKETS("receiving blood packets"),
        BLOCK_BLOOD("placing ground blood in block models"),
        DRIED_TICK("placing dried blood"),
        WEATHER("washing ground blood"),
        PREWARM("reading block models ahead"),
        WETNESS("wetting blocks");

        final String label;

        Work(String label) {
            this.label = label;
        }
    }

    /**
     * With 42 stages every per-stage array has 42 slots, and the CSV header and row width follow
     * from this count.
     */
    private static final int WORKS = Work.values().length;
    /**
     * Slow-work totals since the last end call, indexed by ordinal; plain arrays with no locking,
     * unlike BACKGROUND.
     */
    private static final long[] NANOS = new long[WORKS];
    private static final int[] COUNTS = new int[WORKS];
    /** Far in the past so the first slow work is reported at once. */
    private static long lastReport = Long.MIN_VALUE / 2;

    /** Zero while no diagnostic record is open. */
    public static long start() {
        // stop ignores a zero start, so stages timed this way are skipped entirely while no record
        // is open.
        return recorder != null ? System.nanoTime() : 0;
    }

    /** Start time that is taken even without a diagnostic record. */
    public static long always() {
        // Pairs with stop when the slow-work totals are wanted even without a frame record.
        return System.nanoTime();
    }

    /** Accumulate elapsed time; a zero start means collection was off. */
    public static void stop(Work work, long started) {
        if (started == 0) {
            return;
        }
        long spent = System.nanoTime() - started;
        NANOS[work.ordinal()] += spent;
        COUNTS[work.ordinal()]++;
        // Read once into a local so the null check and the call see the same recorder.
        Recorder r = recorder;
        if (r != null) {
            r.add(work.ordinal(), spent);
        }
    }

    /** Attribute already-measured time to the current diagnostic row. */
    public static void note(Work work, long nanos) {
        // Skips NANOS and COUNTS, so time reported here never triggers the slow-work warning.
        Recorder r = recorder;
        if (r != null) {
            r.add(work.ordinal(), nanos);
        }
    }

    /** Atomic triple per work: total, calls, largest call. */
    private static final AtomicLongArray BACKGROUND = new AtomicLongArray(3 * WORKS);

    /**
     * Set only by requestRecording; volatile so threads calling background see it.
     */
    private static volatile Recorder recorder;

    /** Collects time spent off the render thread; it is folded into the next frame row. */
    public static void background(Work work, long nanos) {
        if (recorder == null) {
            return;
        }
        // Slot 3*ordinal holds total nanoseconds, the next holds calls and the one after holds the
        // largest call; GROUND_JOB, ordinal 25, uses slots 75 to 77.
        int at = 3 * work.ordinal();
        BACKGROUND.addAndGet(at, nanos);
        BACKGROUND.incrementAndGet(at + 1);
        // accumulateAndGet with max keeps the peak correct when several threads report at once.
        BACKGROUND.accumulateAndGet(at + 2, nanos, Math::max);
    }

    /** Logs a summary if one part was slow, then clears the counters. */
    public static void end(String what) {
        // This is the largest total of any one stage, not the longest single call: 40 calls of 1
        // ms to one stage make 40 ms and pass the 30 ms threshold.
        long largest = 0;
        for (long n : NANOS) {
            largest = Math.max(largest, n);
        }

        long now = System.currentTimeMillis();

        // Starting lastReport at Long.MIN_VALUE / 2 keeps now - lastReport below Long.MAX_VALUE,
        // so the first check passes without the overflow Long.MIN_VALUE would cause.
        if (largest / 1e6 >= SLOW_MS && now - lastReport >= QUIET_MS) {
            lastReport = now;
            StringBuilder line = new StringBuilder();
            for (Work work : Work.values()) {
                // Stages under 100,000 ns (0.1 ms) are left out of the line.
                if (NANOS[work.ordinal()] < 100_000) {
                    continue;
                }
                if (!line.isEmpty()) {
                    line.append(", ");
                }
                line.append(String.format(Locale.ROOT, "%s %.1f ms (%d)",
                        work.label, NANOS[work.ordinal()] / 1e6, COUNTS[work.ordinal()]));
            }
            PridaRiaFlow.LOGGER.warn(
                    "Slow blood work in one {} (the longest part {} ms): {}",
                    what,
                    String.format(Locale.ROOT, "%.1f", largest / 1e6),
                    line);
        }
        // Cleared whether or not a warning was logged, so each end call covers only the work since
        // the previous one.
        Arrays.fill(NANOS, 0);
        Arrays.fill(COUNTS, 0);
    }

    /** Count client ticks that belong to the next rendered frame row. */
    public static void tickEnded() {
        Recorder r = recorder;
        if (r != null) {
            // A plain field written here; row copies it into the ticks column and resets it.
            r.ticks++;
        }
    }

    /** Close one rendered-frame row of the diagnostic record. */
    public static void frameEnded() {
        Recorder r = recorder;
        if (r != null) {
            r.row(System.nanoTime());
        }
    }

    /** Starts a JFR recording into the logs directory when its request file exists. */
    private static void requestProfiling(Path game) {
        try {
            // The request file only needs to exist; its contents are never read.
            if (!Files.isRegularFile(game.resolve("config").resolve("bloodmarks-jfr.request"))) {
                return;
            }
            Path directory = game.resolve("logs");
            Files.createDirectories(directory);
            // Uses the JDK's built-in "profile" settings, adds stack traces for class loading and
            // defining, and samples every 2 ms for Java code and every 5 ms for native code.
            Recording recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setName("Blood Bits profile");
            recording.enable("jdk.ClassLoad").withStackTrace();
            recording.enable("jdk.ClassDefine").withStackTrace();
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(5));
            recording.setToDisk(true);
            // Nothing here stops the recording; dump on exit has the JVM write it to the
            // destination when it shuts down.
            recording.setDumpOnExit(true);
            Path file = directory.resolve("bloodmarks-profile-" + System.currentTimeMillis() + ".jfr");
            recording.setDestination(file);
            recording.start();
            PridaRiaFlow.LOGGER.info("Blood Bits profiling recording: {}", file);
        } catch (Exception | LinkageError failure) {
            PridaRiaFlow.LOGGER.warn("Blood Bits profiling recording unavailable", failure);
        }
    }

    /** Starts the diagnostics requested by files in the config directory. */
    public static void requestRecording(Path game) {
        // A null game path skips profiling, the ablation read and the frame record alike.
        if (game != null) {
            requestProfiling(game);
        }
        if (game != null) {
            BloodAblation.read(game);
        }
        try {
            if (game == null || !Files.isRegularFile(game.resolve("config").resolve("bloodmarks-frame-profile.request"))) {
                return;
            }
            Path directory = game.resolve("logs");
            Files.createDirectories(directory);
            Path file = directory.resolve("bloodmarks-frame-profile-" + System.currentTimeMillis() + ".csv");
            // The constructor writes the header and starts the writer before the recorder is
            // published, so no row is added before the file exists.
            Recorder started = new Recorder(file);
            recorder = started;
            // The hook writes the rows still in memory; the writer is a daemon thread and would
            // not keep the JVM alive to do it.
            Runtime.getRuntime().addShutdownHook(new Thread(started::close, "Blood Bits frame record close"));
            PridaRiaFlow.LOGGER.info("Blood Bits diagnostic frame record: {}", file);
        } catch (IOException | RuntimeException failure) {
            // A failure leaves recorder null, so start keeps returning zero and no rows are kept.
            PridaRiaFlow.LOGGER.warn("Blood Bits diagnostic frame record unavailable", failure);
        }
    }

    /** Per-frame CSV record: three blocks of work columns plus class and JIT columns, drained by a writer thread. */
    private static final class Recorder {
        /**
         * The render thread fills one block of this many rows while the writer drains the previous
         * one.
         */
        private static final int ROWS = 4096;
        /**
         * The row holds frame, end_nano and ticks, then nanos, counts and peaks per stage, then
         * loaded classes and JIT milliseconds: 3 + 126 + 2 = 131 longs, matching the header.
         */
        private static final int WIDTH = 3 + 3 * WORKS + 2;

        private static final ClassLoadingMXBean CLASSES = ManagementFactory.getClassLoadingMXBean();
        private static final CompilationMXBean COMPILER = ManagementFactory.getCompilationMXBean();
        /**
         * These are baselines, so each row stores the change since the previous row; the first row
         * counts from the recorder's creation.
         */
        private long lastClasses = CLASSES.getTotalLoadedClassCount();
        private long lastCompiling = compiling();

        private static long compiling() {
            // getCompilationMXBean returns null when the JVM has no compiler, and time monitoring
            // may be unsupported; either way the column reads zero.
            return COMPILER != null && COMPILER.isCompilationTimeMonitoringSupported()
                    ? COMPILER.getTotalCompilationTime() : 0;
        }

        /**
         * Guards rows, used, pending, pendingRows and closed across the render thread, the writer
         * and the shutdown hook.
         */
        private final Object lock = new Object();

        private final Path file;
        private long[] rows = new long[ROWS * WIDTH];
        /**
         * These accumulators for the row under construction are touched without the lock, by add
         * and row on the render thread.
         */
        private final long[] nanos = new long[WORKS];
        private final long[] counts = new long[WORKS];
        private final long[] peaks = new long[WORKS];
        private int used;
        private long frame;
        int ticks;
        private boolean closed;
        private final Thread writer;
        /**
         * Holds a full block awaiting the writer, or null; only one block waits at a time, which
         * is what makes hand block.
         */
        private long[] pending;
        private int pendingRows;

        Recorder(Path file) throws IOException {
            this.file = file;
            StringBuilder header = new StringBuilder("frame,end_nano,ticks");
            for (Work work : Work.values()) {
                header.append(',').append(work.name().toLowerCase(Locale.ROOT)).append("_ns");
            }
            for (Work work : Work.values()) {
                header.append(',').append(work.name().toLowerCase(Locale.ROOT)).append("_n");
            }
            for (Work work : Work.values()) {
                header.append(',').append(work.name().toLowerCase(Locale.ROOT)).append("_max");
            }
            header.append(",classes_loaded,jit_ms");
            // writeString creates or truncates the file; every later block is appended.
            Files.writeString(file, header.append('\n').toString(), StandardCharsets.UTF_8);
            writer = new Thread(this::write, "Blood Bits frame record writer");
            writer.setDaemon(true);
            writer.start();
        }

        /** Render thread only: update the row currently under construction. */
        void add(int work, long spent) {
            nanos[work] += spent;
            counts[work]++;
            // Calls of 2, 7 and 3 ms give 12 ms, 3 calls and a 7 ms peak for the row.
            peaks[work] = Math.max(peaks[work], spent);
        }

        /** Closes the current row, folding in the background time collected since the last one. */
        void row(long end) {
            for (int w = 0; w < WORKS; w++) {
                // Background counters are drained with getAndSet; the count and peak are taken
                // only when the total was nonzero.
                long spent = BACKGROUND.getAndSet(3 * w, 0);
                if (spent != 0) {
                    nanos[w] += spent;
                    counts[w] += BACKGROUND.getAndSet(3 * w + 1, 0);
                    peaks[w] = Math.max(peaks[w], BACKGROUND.getAndSet(3 * w + 2, 0));
                }
            }
            synchronized (lock) {
                // Once closed, no rows are added and the accumulators are left as they are.
                if (closed) {
                    return;
                }
                int at = used * WIDTH;
                // The frame number starts at zero and is not reset when blocks are swapped, so it
                // keeps rising through the whole file.
                rows[at] = frame++;
                rows[at + 1] = end;
                rows[at + 2] = ticks;
                System.arraycopy(nanos, 0, rows, at + 3, WORKS);
                System.arraycopy(counts, 0, rows, at + 3 + WORKS, WORKS);
                System.arraycopy(peaks, 0, rows, at + 3 + 2 * WORKS, WORKS);
                long classes = CLASSES.getTotalLoadedClassCount();
                long compiled = compiling();
                // Stores the change since the previous row: 18,400 loaded classes now against
                // 18,350 before gives 50.
                rows[at + WIDTH - 2] = classes - lastClasses;
                rows[at + WIDTH - 1] = compiled - lastCompiling;
                lastClasses = classes;
                lastCompiling = compiled;
                Arrays.fill(nanos, 0);
                Arrays.fill(counts, 0);
                Arrays.fill(peaks, 0);
                ticks = 0;
                // hand runs inside the lock already held; the lock is reentrant, and wait releases
                // it for the writer.
                if (++used == ROWS) {
                    hand();
                }
            }
        }

        private void hand() {
            synchronized (lock) {
                // If the writer is still busy with the previous block, the render thread waits
                // here until write clears pending or close sets closed.
                while (pending != null && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                if (closed) {
                    return;
                }
                // The full array goes over whole and a fresh one is allocated, so the writer reads
                // it without the lock while rows keep coming.
                pending = rows;
                pendingRows = used;
                lock.notifyAll();
                rows = new long[ROWS * WIDTH];
                used = 0;
            }
        }

        private void write() {
            while (true) {
                long[] block;
                int count;
                synchronized (lock) {
                    while (pending == null && !closed) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                    // Closed with nothing pending ends the thread; a block still pending at close
                    // is written first, and the next pass exits.
                    if (pending == null) {
                        return;
                    }
                    block = pending;
                    count = pendingRows;
                }
                // Written outside the lock so the render thread can keep adding rows meanwhile.
                append(block, count);
                synchronized (lock) {
                    // Wakes a hand waiting to pass the next block and a close waiting for this
                    // one.
                    pending = null;
                    lock.notifyAll();
                }
            }
        }

        private void append(long[] block, int count) {
            // The file is reopened in append mode for each block; a failed write only logs, and
            // that block's rows are lost.
            try (BufferedWriter out = Files.newBufferedWriter(file,
                    StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
                StringBuilder line = new StringBuilder(256);
                for (int r = 0; r < count; r++) {
                    line.setLength(0);
                    for (int c = 0; c < WIDTH; c++) {
                        if (c > 0) {
                            line.append(',');
                        }
                        line.append(block[r * WIDTH + c]);
                    }
                    out.write(line.append('\n').toString());
                }
            } catch (IOException failure) {
                PridaRiaFlow.LOGGER.warn("Blood Bits diagnostic frame record write failed", failure);
            }
        }

        /** Runs at shutdown: writes the rows still held. */
        void close() {
            long[] last;
            int count;
            synchronized (lock) {
                // Gives an in-flight write up to 2 seconds to finish, so this final append lands
                // after it.
                if (pending != null) {
                    try {
                        lock.wait(2_000L);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Stops row and hand and lets the writer thread exit.
                closed = true;
                lock.notifyAll();
                last = rows;
                count = used;
                used = 0;
            }
            // The partly filled block is written on this thread, since the writer may already have
            // exited.
            if (count > 0) {
                append(last, count);
            }
        }
    }

}
