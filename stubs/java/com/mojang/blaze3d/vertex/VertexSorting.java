// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = points -> {
        Integer[] order = new Integer[points.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingDouble(i -> -points[i].lengthSquared()));
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    };

    int[] sort(Vector3f[] points);
}
