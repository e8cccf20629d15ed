package dev.pridaria.flow.geometry;

/**
 * Wear heights and model surface of an item, used together for wound placement.
 */
public record ItemSurface(double[] heights, ModelWounds.Surface body) {
}
