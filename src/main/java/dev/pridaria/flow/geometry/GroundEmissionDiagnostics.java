package dev.pridaria.flow.geometry;

/**
 * Rate-limits demand-to-emission diagnostics.
 *
 * <p>Mesh laying time is split out of the total, so the reported emission cost excludes it.</p>
 */
public final class GroundEmissionDiagnostics {
    public static final long SLOW_NANOS = 4_000_000L;

    public static final long QUIET_NANOS = 10_000_000_000L;

    public record Report(long cpuNanos, long layNanos, long laidPixels, long vertices) {}

    private final RenderDiagnosticGate gate = new RenderDiagnosticGate(SLOW_NANOS, QUIET_NANOS);

    /** Returns a report when the gate lets this sample through, otherwise null. */
    public Report sample(long now, long emittedNanos, long layNanos, long laidPixels, long vertices) {
        long cpu = Math.max(0L, emittedNanos);
        // Negative inputs count as zero, and lay time is capped at the total. For example, emitted
        // 5 ms with lay 7 ms gives laid 5 ms and batch 0.
        long laid = Math.min(cpu, Math.max(0L, layNanos));
        long batch = cpu - laid;
        // The gate judges the emission cost without laying time.
        if (!gate.shouldReport(batch, now)) return null;
        return new Report(batch, laid, Math.max(0L, laidPixels), Math.max(0L, vertices));
    }
}
