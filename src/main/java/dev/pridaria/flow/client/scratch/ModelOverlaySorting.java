/*
 * Picks the vertex sorting for overlay meshes: own overlays sorted by distance to origin get
 * RADIX, and every other case keeps the entity's sorting unchanged.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pridaria.flow.geometry.StableDistanceSort;

public final class ModelOverlaySorting {
    private static final int MIN_RADIX_POINTS = 256;
    /**
     * Uses StableDistanceSort for 256 or more supported points, otherwise the vanilla distance
     * sort.
     */
    private static final VertexSorting RADIX = points -> points.length >= MIN_RADIX_POINTS
            && StableDistanceSort.supports(points.length)
            ? StableDistanceSort.distanceToOrigin(points)
            : VertexSorting.DISTANCE_TO_ORIGIN.sort(points);

    private ModelOverlaySorting() {
    }

    public static VertexSorting select(boolean ownOverlay, VertexSorting entitySort) {
        return ownOverlay && entitySort == VertexSorting.DISTANCE_TO_ORIGIN ? RADIX : entitySort;
    }
}
