package dev.pridaria.flow.geometry;

/** Rate-limits diagnostics for slow render samples. */
public final class RenderDiagnosticGate {
    private final long thresholdNanos;
    private final long quietNanos;
    /**
     * This flag lets the first slow sample report whatever nowNanos is, since lastReport starts at
     * zero.
     */
    private boolean reported;
    private long lastReport;

    public RenderDiagnosticGate(long thresholdNanos, long quietNanos) {
        if (thresholdNanos < 0L || quietNanos < 0L) {
            throw new IllegalArgumentException("Invalid diagnostic limits");
        }
        this.thresholdNanos = thresholdNanos;
        this.quietNanos = quietNanos;
    }

    /** Reports a slow sample at most once per quiet interval since the last report. */
    public boolean shouldReport(long elapsedNanos, long nowNanos) {
        if (elapsedNanos < thresholdNanos
                || (reported && nowNanos - lastReport < quietNanos)) {
            return false;
        }
        reported = true;
        lastReport = nowNanos;
        return true;
    }
}
