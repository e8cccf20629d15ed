/*
 * Decides, through one shared gate, whether a model-skin render timing should be logged, and
 * writes a single warning line with stage timings in milliseconds next to face, cell, cache, mesh
 * and body-history counters. The report method never checks the gate itself, so callers must ask
 * shouldReport first for the reporting policy to apply.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.geometry.RenderDiagnosticGate;

import java.util.Locale;

/**
 * Log reporting policy for model-skin CPU regressions.
 */
public final class ModelRenderDiagnostics {
	private static final RenderDiagnosticGate GATE = new RenderDiagnosticGate(4_000_000L, 10_000_000_000L);

	private ModelRenderDiagnostics() {
	}

	/**
	 * Passes elapsed and now unchanged to the shared gate, with no unit conversion here.
	 */
	public static boolean shouldReport(long elapsed, long now) {
		return GATE.shouldReport(elapsed, now);
	}

	public static void report(String model, long total, long capture, long layout, long blood, long grime,
			long draw, int faces, int cells, int marks, long vertices,
			long layoutMisses, long bloodMisses, long grimeMisses, long grimeSources,
			long layoutSourceBytes, long bloodSourceBytes, long grimeSourceBytes,
			long incrementalCells, long retainedTiles, long grimeBuilds, long grimeEvictions,
			long meshRectangles, long meshKeyTexels,
			int affineFaces, int nonaffineFaces, int animatedFaces,
			long bodyHistoryBytes, long bodyHistoryContinuations, long bodyHistoryFallbacks,
			long bodyHistoryRetainedFaces, long bodyHistoryEvictions) {
		// Only the six stage timings go through ms; every counter, byte totals included, is logged
		// raw, and the {} placeholders are filled strictly in argument order.
		PridaRiaFlow.LOGGER.warn(
				"Blood model CPU: {} total={}ms capture={}ms layout={}ms blood={}ms grime={}ms emit={}ms "
						+ "faces={} cells={} marks={} vertices={} misses(layout/blood/grime)={}/{}/{} "
						+ "grimeReferences={} retained(layout/bloodLarge/grime)={}/{}/{} bytes "
						+ "incremental(cells/tiles)={}/{} grimeSessionTotals(prepared/evicted)={}/{} "
						+ "mesh(rectangles/expandedTexels)={}/{} faceModes(affine/nonaffine/animated)={}/{}/{} "
						+ "bodyHistory(bytes/reused/full/pending/evicted)={}/{}/{}/{}/{}",
				model, ms(total), ms(capture), ms(layout), ms(blood), ms(grime), ms(draw),
				faces, cells, marks, vertices, layoutMisses, bloodMisses, grimeMisses, grimeSources,
				layoutSourceBytes, bloodSourceBytes, grimeSourceBytes, incrementalCells, retainedTiles,
				grimeBuilds, grimeEvictions, meshRectangles, meshKeyTexels,
				affineFaces, nonaffineFaces, animatedFaces,
				bodyHistoryBytes, bodyHistoryContinuations, bodyHistoryFallbacks,
				bodyHistoryRetainedFaces, bodyHistoryEvictions);
	}

	private static String ms(long nanos) {
		// Locale.ROOT keeps the decimal separator a dot with three places, so 4,250,000
		// nanoseconds prints as 4.250.
		return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
	}
}
