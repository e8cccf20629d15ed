package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Where an item's grime lies: wetness, grime layers and spot soot per cell, composited with any
 * blood already painted on the model.
 */
public final class ItemGrimePattern {
    /** Salt for the per-cell coverage noise. */
    private static final long COVERAGE = 7146057691288625177L;

    /** Default upper reach of ground layers and cap for most layer reaches. */
    static final double DIRT = 0.38;

    /** Soot painted where a spot left soot. */
    static final Grime.Layer SPOT_SOOT = new Grime.Layer(5, 0x1c1814, 255, 0, 255);

    private ItemGrimePattern() {
    }

    /** Paints grime over the given cells. */
    public static List<ModelBloodPattern.Painted> paint(List<ModelBloodPattern.Cell> cells, Grime grime) {
        return paint(cells, grime, (ModelBloodMesh.Pattern) null, (ItemSurface) null);
    }

    public static List<ModelBloodPattern.Painted> paintOn(
            List<ModelBloodPattern.Cell> cells, Grime grime, ItemSurface surface) {
        return paint(cells, grime, (ModelBloodMesh.Pattern) null, surface);
    }

    /**
     * Composite grime over already painted model blood; each blood quad takes part exactly once in
     * the texel pass.
     */
    static List<ModelBloodPattern.Painted> paint(
            List<ModelBloodPattern.Cell> cells, Grime grime, ModelBloodMesh.Pattern blood) {
        return paint(cells, grime, blood, null);
    }

    static List<ModelBloodPattern.Painted> paint(
            List<ModelBloodPattern.Cell> cells, Grime grime, ModelBloodMesh.Pattern blood, ItemSurface surface) {
        // Empty or clean grime still passes blood through compose, so painted blood is never
        // dropped here.
        if (cells.isEmpty() || grime.clean()) return GrimeBloodComposite.compose(List.of(), blood);

        ArrayList<ModelBloodPattern.Painted> out = new ArrayList<>();
        // Each blood quad is consumed by the first grime cell equal to it.
        Map<ModelBloodPattern.Cell, ModelBloodMesh.Quad> pendingBlood = GrimeBloodComposite.bloodPixels(blood);
        ArrayList<ModelBloodPattern.Painted> layers = new ArrayList<>(grime.layers().size() + 1);
        double[] heights = surface == null ? null : surface.heights();
        GrimeSpots.Footprint smeared = GrimeSpots.of(grime.spots(), surface == null ? null : surface.body(), cells.size());
        for (int ci = 0; ci < cells.size(); ci++) {
            ModelBloodPattern.Cell cell = cells.get(ci);
            double edge = unit(cell.face(), cell.u(), cell.v(), COVERAGE);
            // Measured heights are indexed by cell position, so surface.heights() must be at least
            // as long as cells.
            double top = heights == null ? height(cell.v(), cell.height()) : heights[ci];
            int wetAlpha = wet(cell, grime, edge, top, surface == null ? null : surface.body(), ci);
            // Water left by spots can raise the wetness.
            if (smeared != null) wetAlpha = Math.max(wetAlpha, smeared.water(ci));
            layers.clear();
            for (Grime.Layer layer : grime.layers()) {
                // Layers with no amount, or with a reach at or below their start, never cover
                // anything.
                if (layer.amount() <= 0 || layer.reach() <= layer.from()) continue;
                // Non-ground layers need three things: edge noise in [from/255, reach), a
                // per-layer draw below amount/255, and frost reaching the cell height.
                boolean covers = layer.ground() ? GrimePattern.groundCovers(layer, top, groundTop(heights != null), edge(edge))
                        : edge >= layer.from() / 255.0 && edge < reach(layer)
                        && unit(cell.face(), cell.u(), cell.v(), salt(layer)) < layer.amount() / 255.0
                        && GrimePattern.frostReaches(layer, top, edge(edge));
                if (covers) layers.add(GrimeOpacity.grain(cell, layer, shade(cell, layer)));
            }
            // A soot index below zero means no spot soot. Otherwise it indexes grime.spots().
            if (smeared != null && smeared.soot(ci) >= 0) layers.add(new ModelBloodPattern.Painted(
                    cell, shade(cell, SPOT_SOOT), GrimeOpacity.materialAlpha(5),
                    grime.spots().get(smeared.soot(ci)).depositedAt()));
            ModelBloodPattern.Painted out1 = GrimeBloodComposite.composeTexel(
                    cell, layers, wetAlpha, pendingBlood.remove(cell));
            if (out1 != null) out.add(out1);
        }
        // Blood quads that matched no grime cell are kept as they are.
        for (ModelBloodMesh.Quad quad : pendingBlood.values()) out.add(GrimeBloodComposite.renderedBlood(quad));
        return List.copyOf(out);
    }

    /** Wetness of a cell without a body to test rain against. */
    static int wet(ModelBloodPattern.Cell cell, Grime grime, double edge, double top) {
        return wet(cell, grime, edge, top, null, -1);
    }

    /**
     * Wetness from immersion below the water line or from rain; with a body, rain is tested per side
     * and height of the body.
     */
    static int wet(ModelBloodPattern.Cell cell, Grime grime, double edge, double top,
                   ModelWounds.Surface body, int cellIndex) {
        int alpha = grime.wet() > 0
                && (grime.line() == 255 || top * 255 <= grime.line() + (edge - 0.5) * 14)
                ? (int) Math.round(64 * grime.wet() / 255.0) : 0;
        double rainOffset = (edge - 0.5) * 14 / 255.0;
        int rain = grime.rain() > 0 && rainedAt(grime, top + rainOffset, body, cellIndex, rainOffset)
                ? (int) Math.round(51 * grime.rain() / 255.0) : 0;
        return Math.max(alpha, rain);
    }

    private static boolean rainedAt(Grime grime, double top, ModelWounds.Surface body, int cellIndex, double rimRun) {
        int minutes = RainBands.of(grime.sky(), grime.rain());
        // Without a body, or with a negative index, only the height is tested and the side is not.
        if (body == null || cellIndex < 0) return RainBands.wetAnywhere(minutes, top);
        // The body height is floored at 0.1 to avoid dividing by zero, and the fraction is clamped
        // to [0, 1].
        double height = PortMath.clamp(body.y(cellIndex) / Math.max(0.1, body.height()), 0.0, 1.0);
        return RainBands.wetAt(minutes, RainBands.side(
                body.x(cellIndex), body.z(cellIndex), body.nx(cellIndex), body.width()), height + rimRun);
    }

    /** Upper edge for ground layers: full height when heights are measured, otherwise DIRT. */
    static double groundTop(boolean covered) {
        return covered ? 1 : DIRT;
    }

    /** Coverage noise as a signed offset of up to seven. */
    static double edge(double edge) {
        return (edge - 0.5) * 14;
    }

    /** Height fraction of a cell's row, measured from the bottom. */
    static double height(int v, int rows) {
        // For example, v = 0 in 4 rows gives 0.875. A row count of zero is treated as one.
        return 1.0 - (v + 0.5) / Math.max(1, rows);
    }

    static double reach(Grime.Layer layer) {
        // Kind 6 always reaches exactly DIRT, whatever its own reach.
        if (layer.kind() == 6) return DIRT;
        double reach = layer.reach() / 255.0;
        // Only kind 5 may reach past DIRT.
        return layer.kind() == 5 ? reach : Math.min(reach, DIRT);
    }

    static long salt(Grime.Layer layer) {
        return 17L + layer.kind() * 131L + layer.color();
    }

    /** A layer's colour for one cell, varied in 3x3 blotches; kind 1 is darker overall. */
    static int shade(ModelBloodPattern.Cell cell, Grime.Layer layer) {
        // floorDiv keeps negative u and v in proper 3x3 blocks instead of folding them towards
        // zero.
        double block = unit(cell.face(), Math.floorDiv(cell.u(), 3), Math.floorDiv(cell.v(), 3), salt(layer) ^ 0x137L);
        // Since block is below 1, the gain is 0.9, 0.95 or 1.0. The multiplier never exceeds 1, so
        // channels cannot overflow.
        double gain = 0.9 + 0.1 * Math.floor(block * 3) / 2;
        double multiplier = (layer.kind() == 1 ? 0.8 : 1.0) * gain;
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            result |= (int) (((layer.color() >> shift) & 0xff) * multiplier) << shift;
        }
        return result;
    }

    static double unit(int face, int u, int v, long salt) {
        long hash = ModelWounds.mix(salt ^ face * 0x9e3779b97f4a7c15L ^ u * 73856093L ^ v * 19349663L);
        // The top 53 bits of the hash give a double in [0, 1).
        return (hash >>> 11) * (1.0 / (1L << 53));
    }
}
