/*
 * Sizes a texture page and its tile grid for one source size, with each slot two texels larger
 * than the source to leave a one-texel gutter on every side.
 */
package dev.pridaria.flow.geometry;

/** Grid for square/rectangular tiles in an adaptive, capped texture page. */
public record ModelTexturePageLayout(int width, int height, int slotWidth, int slotHeight, int columns, int capacity) {
    public static final int MAX_SOURCE = 2048;

    public static ModelTexturePageLayout of(int sourceWidth, int sourceHeight) {
        if (sourceWidth < 1 || sourceHeight < 1 ||
                sourceWidth > MAX_SOURCE || sourceHeight > MAX_SOURCE) throw new IllegalArgumentException("Unsupported source dimensions");
        // Sources up to 256 on both sides share a 1024-square page, so 100x60 gives 102x62 slots,
        // 10 columns, 16 rows and capacity 160; larger sources get a page exactly one slot in
        // size.
        int slotWidth = sourceWidth + 2, slotHeight = sourceHeight + 2; boolean sharedPage = sourceWidth <= 256 && sourceHeight <= 256;
        int width = sharedPage ? 1024 : slotWidth, height = sharedPage ? 1024 : slotHeight, columns = width / slotWidth;
        return new ModelTexturePageLayout(width, height, slotWidth, slotHeight, columns, columns * (height / slotHeight));
    }
    /**
     * Four bytes per texel.
     */
    public long bytes() { return 4L * width * height; }
    @Override public boolean equals(Object other) {
        return other instanceof ModelTexturePageLayout that && width == that.width && height == that.height
                && slotWidth == that.slotWidth && slotHeight == that.slotHeight && columns == that.columns
                && capacity == that.capacity;
    }
    @Override public int hashCode() {
        return ((((width * 31 + height) * 31 + slotWidth) * 31 + slotHeight) * 31 + columns) * 31 + capacity;
    }
}
