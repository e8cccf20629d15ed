package dev.pridaria.flow.geometry;

/**
 * Transparency of grime materials. Every material kind lays its grain at the
 * soot alpha; liquids darken what lies beneath through {@link #wet}.
 */
public final class GrimeOpacity
{
    /** Material alpha: soot. */
    public static final int SOOT_ALPHA = 204;
    /** A fully opaque pixel. */
    public static final int OPAQUE_ALPHA = 255;

    /**
     * Only static helpers; never instantiated.
     */
    private GrimeOpacity() { }

    /** The grain alpha of a grime/spot material kind. Every kind currently
     *  shares the soot alpha. */
    public static int materialAlpha(int kind)
    {
        return SOOT_ALPHA;
    }

    /** Whether this alpha lays a material (occluding) grain. */
    static boolean material(int alpha)
    {
        // Every grain built by grain() passes this test, since materialAlpha gives 204 for every
        // kind.
        return alpha >= SOOT_ALPHA;
    }

    /** A material's grain on one cell: the given colour at the layer kind's
     *  material alpha, stamped with the layer's deposit time. */
    static ModelBloodPattern.Painted grain(ModelBloodPattern.Cell cell, Grime.Layer layer, int color)
    {
        return new ModelBloodPattern.Painted(cell, color, materialAlpha(layer.kind()), layer.depositedAt());
    }

    /** A grain composited over the pixel below it. The result keeps the top
     *  grain's cell and deposit time; with nothing below, the top is returned. */
    static ModelBloodPattern.Painted over(ModelBloodPattern.Painted top, ModelBloodPattern.Painted under)
    {
        if (under == null) return top;
        var pixel = GrimePattern.over(top.cell(), top.color(), top.strength(),
            under.color(), under.strength());
        // The strength is the composite's, not the top grain's: top 204 over under 255 gives 255.
        return new ModelBloodPattern.Painted(top.cell(), pixel.color(), pixel.strength(), top.depositedAt());
    }

    /** Darkens a pixel's colour toward black by the wetness alpha, keeping its
     *  strength and deposit time. Zero wetness leaves it untouched. */
    static ModelBloodPattern.Painted wet(ModelBloodPattern.Painted material, int wet)
    {
        if (wet == 0) return material;
        // Black is laid at the wetness alpha over the colour at full opacity. For example, wet 64
        // on a channel of 200 gives round(200 × 191/255) = 150.
        int color = GrimePattern.over(material.cell(), 0, wet, material.color(), OPAQUE_ALPHA).color();
        return new ModelBloodPattern.Painted(material.cell(), color, material.strength(), material.depositedAt());
    }
}
