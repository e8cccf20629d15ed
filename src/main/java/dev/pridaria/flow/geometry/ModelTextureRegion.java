/*
 * Maps native texture coordinates in [0,1] to atlas coordinates for a texture placed inside a
 * larger atlas, or passes them through unchanged when the region covers the whole atlas.
 */
package dev.pridaria.flow.geometry;

/** Placement of a native model texture after it has been given a border gutter. */
public record ModelTextureRegion(int x, int y, int width, int height, int atlasWidth, int atlasHeight) {
    public ModelTextureRegion(int x, int y, int width, int height, int atlasSize) {
        this(x, y, width, height, atlasSize, atlasSize);
    }
    /**
     * Accepts either the whole atlas at the origin or a region leaving at least one texel free on
     * every side: x and y at least 1, x+width at most atlasWidth-1 and y+height at most
     * atlasHeight-1.
     */
    public ModelTextureRegion {
        if (!(x == 0 && y == 0 && width > 0 && height > 0 && width == atlasWidth && height == atlasHeight)
                && (x < 1 || y < 1 ||
                width < 1 || height < 1 || x + width >= atlasWidth || y + height >= atlasHeight))
            throw new IllegalArgumentException("Texture region requires an outer guard texel");
    }
    public boolean identity() { return x == 0 && y == 0 && width == atlasWidth && height == atlasHeight; }
    public static ModelTextureRegion identity(int width, int height) { return new ModelTextureRegion(0, 0, width, height, width, height); }
    /**
     * With x=1, width 32 and atlasWidth 1024, nativeU 0.5 becomes 17/1024.
     */
    public float u(float nativeU) { return identity() ? nativeU : (x + nativeU * width) / atlasWidth; }
    public float v(float nativeV) { return identity() ? nativeV : (y + nativeV * height) / atlasHeight; }
    @Override public boolean equals(Object other) {
        return other instanceof ModelTextureRegion that && x == that.x && y == that.y && width == that.width
                && height == that.height && atlasWidth == that.atlasWidth && atlasHeight == that.atlasHeight;
    }
    @Override public int hashCode() {
        return ((((x * 31 + y) * 31 + width) * 31 + height) * 31 + atlasWidth) * 31 + atlasHeight;
    }
}
