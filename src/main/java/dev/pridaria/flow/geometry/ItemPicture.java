package dev.pridaria.flow.geometry;

/**
 * A held item's picture as the placer needs it: the canvas to stain, and the geometry behind it.
 *
 * <p>{@link #texels()} describes the {@link #surface()} line for line and column for column.</p>
 */
public record ItemPicture(SkinBlood.Skin skin, int[] texels, ItemSurface surface) {}
