package dev.pridaria.flow.geometry;

import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.util.PortMath;

import java.util.ArrayList;
import java.util.List;

/**
 * The grime mark: one grain test per pixel, placed by each cell's owner-local
 * point so a texel lays the same grain from any viewing direction. Blood is
 * composited with the grime per cell.
 */
public final class GrimePattern
{
    /** A wet cell's grain alpha. */
    static final int WET = 0;
    /** Darkening alpha of standing water at full wetness. */
    public static final int WATER_DARKNESS = 64;
    /** Darkening alpha of rain at full strength. */
    public static final int RAIN_DARKNESS = 51;
    /** The highest relative height a ground layer reaches. */
    static final double GROUND_TOP = 0.4;
    static final int SOAKED = 204;
    /** The ground's full coverage amount. */
    static final int GROUND_FULL = 128;

    private GrimePattern() { }

    /**
     * Grimes the owner's cells with no blood underneath.
     */
    public static List<ModelBloodPattern.Painted> paint(List<ModelBloodPattern.Cell> cells, Grime grime,
                                                        ModelWounds.Surface surface)
    {
        return paint(cells, grime, surface, null);
    }

    static List<ModelBloodPattern.Painted> paint(List<ModelBloodPattern.Cell> cells, Grime grime,
                                                 ModelWounds.Surface surface, ModelBloodMesh.Pattern blood)
    {
        // With nothing to grime, the blood is still composed so it is not dropped.
        if (grime.clean() || surface == null || cells.isEmpty())
            return GrimeBloodComposite.compose(List.of(), blood);
        var result = new ArrayList<ModelBloodPattern.Painted>();
        // Blood pixels by cell; each is taken out as its cell is painted, and the
        // leftovers are rendered as plain blood at the end.
        var bloody = GrimeBloodComposite.bloodPixels(blood);
        // One scratch list, cleared per cell.
        var strata = new ArrayList<ModelBloodPattern.Painted>(grime.layers().size() + 1);
        // The 0.1 floor keeps y / height finite on a flat or zero-height surface. The result is
        // then clamped to [0, 1].
        double height = Math.max(0.1, surface.height());
        // Authored spots are projected onto this surface once, not per cell.
        var spots = GrimeSpots.of(grime.spots(), surface, cells.size());
        for (int c = 0; c < cells.size(); c++)
        {
            var cell = cells.get(c);
            // The owner-local point drives every grain decision.
            double x = surface.x(c), y = surface.y(c), z = surface.z(c);
            double h = PortMath.clamp(y / height, 0.0, 1.0);
            // A cell in a hidden part paints nothing, its blood included.
            if (HiddenParts.drawing() != 0 && surface.width() != 0.0
                && HiddenParts.drawingHiddenAt(x / surface.width(), h)) {
                bloody.remove(cell);
                continue;
            }
            // Water: standing water below its line, else rain's darkening. Both
            // edges wobble along the same blotch noise.
            int wet = 0;
            // A line of 0xFF wets every cell. Otherwise h is compared on the 0–255 scale, and the
            // wobble (blotch − 0.5) × 14 shifts the line by up to ±7.
            if (grime.wet() > 0 && (grime.line() == 0xFF ? true
                : (h * 255.0 <= grime.line() + (blotch(x, y, z, 0x5BL) - 0.5) * 14.0)))
                // Rounded, not floored.
                wet = (int) Math.round(WATER_DARKNESS * grime.wet() / 255.0);
            else if (grime.rain() > 0 && (surface.ny(c) > -0.5 || grime.rain() > 0xCC)
                && RainBands.wetAt(RainBands.of(grime.sky(), grime.rain()),
                    RainBands.side(x, z, surface.nx(c), surface.width()),
                    h + (blotch(x, y, z, 0x5BL) - 0.5) * 14.0 / 255.0))
                wet = (int) Math.round(RAIN_DARKNESS * grime.rain() / 255.0);
            // A water spot can only raise the wetness.
            if (spots != null) wet = Math.max(wet, spots.water(c));
            // Layers covering this cell, in layer order.
            strata.clear();
            for (int i = 0; i < grime.layers().size(); i++)
            {
                var layer = grime.layers().get(i);
                if (!covers(layer, i, x, y, z, h, surface.ny(c))) continue;
                strata.add(GrimeOpacity.grain(cell, layer, shade(layer, x, y, z)));
            }
            // An authored soot spot adds one more material grain.
            if (spots != null && spots.soot(c) >= 0)
                strata.add(new ModelBloodPattern.Painted(cell,
                    shade(ItemGrimePattern.SPOT_SOOT, x, y, z),
                    GrimeOpacity.materialAlpha(5),
                    grime.spots().get(spots.soot(c)).depositedAt()));
            // remove() hands over this cell's blood and takes it out of the map, so the leftover
            // loop does not render it a second time.
            var pixel = GrimeBloodComposite.composeTexel(cell, strata, wet, bloody.remove(cell));
            if (pixel != null)
                result.add(pixel);
        }
        // Blood on cells that were not painted above.
        for (var pixel : bloody.values())
            result.add(GrimeBloodComposite.renderedBlood(pixel));
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * The ground layer's coverage at one height: from its start up to a line
     * set by its reach (capped at {@code top}) and scaled by its amount, with
     * the line's edge wobbled by {@code edge}.
     */
    static boolean groundCovers(Grime.Layer layer, double h, double top, double edge)
    {
        if (layer.amount() <= 0) return false;
        // Reach 255, top 0.4 and amount 32 give line = 0.4 × √0.25 = 0.2, so cover runs up to h ×
        // 255 ≤ 51 ± edge. Any amount of 128 or more uses the full line.
        double line = Math.min((double) layer.reach() / 0xFF, top)
            * Math.sqrt(Math.min(1.0, layer.amount() / (double) GROUND_FULL));
        // The 0.01 slack lets cells just under the start count.
        return h >= layer.from() / 255.0 - 0.01
            && (line >= 1.0 || h * 255.0 <= line * 255.0 + edge);
    }

    /**
     * Frost (kind 6) only reaches up to its reach line; other kinds are not
     * limited here.
     */
    static boolean frostReaches(Grime.Layer layer, double h, double edge)
    {
        // A reach of 0xFF sets no upper limit.
        return layer.kind() != 6 || layer.reach() >= 0xFF
            || h * 255.0 <= layer.reach() + edge;
    }

    /** The per-kind edge wobble of the ground boundaries. */
    static double groundEdge(double x, double y, double z, int kind)
    {
        return (blotch(x, y, z, 5 + kind) - 0.5) * 14.0;
    }

    /**
     * Source-over compositing of two RGB colours with their strengths.
     */
    static ModelBloodPattern.Painted over(ModelBloodPattern.Cell cell, int top, int topStrength,
                                          int under, int underStrength)
    {
        // a is the top's alpha, and b is the under alpha scaled by 1 − a. For example, 204 over
        // 255 gives a = 0.8, b = 0.2 and s = 1.0. Channels are averaged weighted by a and b over
        // s.
        double a = topStrength / 255.0, b = underStrength / 255.0 * (1 - a), s = a + b;
        int color = 0;
        // Only the red, green and blue bytes (shifts 16, 8, 0) are composited; higher bits are
        // dropped.
        for (int shift = 16; shift >= 0; shift -= 8)
            color |= (int) Math.round(
                (((top >> shift & 0xFF) * a) + ((under >> shift & 0xFF) * b)) / s) << shift;
        return new ModelBloodPattern.Painted(cell, color, (int) Math.round(s * 255.0));
    }

    static boolean covers(Grime.Layer layer, int index, double x, double y, double z,
                          double h, double up)
    {
        double amount = layer.amount() / 255.0;
        // The grain hashes the point directly, salted by kind and colour.
        long salt = 17L + layer.kind() * 131L + layer.color();
        // Hashing floor(coord × 32) keeps the grain constant within each 1/32 cube of owner-local
        // space.
        double grain = unit(ModelWounds.mix(
            (long) Math.floor(x * 32) * 73856093L ^ (long) Math.floor(y * 32) * 19349663L
            ^ (long) Math.floor(z * 32) * 83492791L ^ salt));
        // With grain in [0, 1) and factor 0.65–1.35, spot lies in [0, 1.35).
        double spot = grain * (0.65 + 0.7 * blotch(x, y, z, salt));
        // Kind 9 is checked before the ground test, so it uses its own band rule.
        if (layer.kind() == 9)
            // A solid band between the layer's start and its reach.
            return layer.amount() > 0 && h >= layer.from() / 255.0 - 0.01
                && h * 255.0 <= layer.reach() + groundEdge(x, y, z, layer.kind());
        if (layer.ground())
            return groundCovers(layer, h, GROUND_TOP, groundEdge(x, y, z, layer.kind()));
        // At amount 255 the threshold reaches 1.36, which is above any spot, so every cell is
        // covered.
        if (layer.kind() == 5)
            // Thicker higher up; near full amount the coverage closes.
            return spot < amount * (0.55 + 0.45 * h) + amount * amount * amount * amount
                * (1.36 - (0.55 + 0.45 * h));
        if (layer.kind() == 7)
            // Settles on faces that are not facing down.
            return up > -0.15 && spot < amount * (0.3 + 0.7 * Math.max(0, up)) * (0.75 + 0.25 * h);
        // The frost limit applies only to kinds not handled above.
        if (!frostReaches(layer, h, groundEdge(x, y, z, layer.kind())))
            return false;
        return spot < amount * (0.25 + 0.6 * Math.max(0, up)) * (0.7 + 0.3 * h);
    }

    static int shade(Grime.Layer layer, double x, double y, double z)
    {
        // Kind 1 is darkened; every kind steps through three brightness bands
        // (0.9, 1.0, 1.1) by the density blotch.
        double factor = (layer.kind() == 1 ? 0.8 : 1.0)
            * (0.9 + 0.2 * Math.floor(blotch(x, y, z, 311L) * 3) / 2.0);
        // Factor 1.1 can push a channel past 255, for example 240 → 264, so each channel is
        // capped.
        int r = (int) Math.min(255, ((layer.color() >> 16) & 0xFF) * factor);
        int g = (int) Math.min(255, ((layer.color() >> 8) & 0xFF) * factor);
        int b = (int) Math.min(255, (layer.color() & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /** Value noise: smooth blotches in [0, 1). */
    static double blotch(double x, double y, double z, long salt)
    {
        // The lattice spacing is 1/7. Each result is a trilinear blend of 8 hashed corners, and
        // the weights sum to 1, so it stays within [0, 1).
        double gx = x * 7, gy = y * 7, gz = z * 7;
        int x0 = (int) Math.floor(gx), y0 = (int) Math.floor(gy), z0 = (int) Math.floor(gz);
        double fx = smooth(gx - x0), fy = smooth(gy - y0), fz = smooth(gz - z0);
        double sum = 0;
        for (int i = 0; i < 8; i++)
        {
            int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
            double corner = unit(ModelWounds.mix(
                salt * -7046029254386353131L ^ (x0 + dx) * 73856093L
                ^ (y0 + dy) * 19349663L ^ (z0 + dz) * 83492791L));
            sum += corner * (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
        }
        return sum;
    }

    private static double smooth(double t)
    {
        // Smoothstep 3t² − 2t³ has zero slope at 0 and 1, which avoids creases along lattice
        // lines.
        return t * t * (3 - 2 * t);
    }

    private static double unit(long bits)
    {
        // The top 53 bits scaled by 2⁻⁵³ give an exact double in [0, 1).
        return (bits >>> 11) * (1.0 / (1L << 53));
    }
}
