/*
 * Smooths the strengths of painted pixels so that neighbouring values blend. Pixels are grouped by
 * face and layer colour, where the colour comes from the optional layers array or else from the
 * pixel itself. Each group gets a lookup from texel to strength, and every pixel is resampled
 * through BloodDensityBlend with its own group's lookup. Cell, colour and time are kept unchanged.
 */
package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntBinaryOperator;

public final class ModelBloodBlend {
    private record Layer(int face, int color) {
    }

    private ModelBloodBlend() {
    }

    public static List<ModelBloodPattern.Painted> blend(List<ModelBloodPattern.Painted> painted) {
        return blend(painted, null);
    }

    public static List<ModelBloodPattern.Painted> blend(List<ModelBloodPattern.Painted> painted, int[] layers) {
        // Lists of four or fewer pixels come back as the same list object, unblended.
        if (painted.size() <= 4) {
            return painted;
        }
        HashMap<Layer, Long2IntOpenHashMap> byLayer = new HashMap<>();
        int i = 0;
        for (ModelBloodPattern.Painted pixel : painted) {
            ModelBloodPattern.Cell c = pixel.cell();
            byLayer.computeIfAbsent(new Layer(c.face(), layer(pixel, layers, i++)), ignored -> new Long2IntOpenHashMap())
                    .put(PuddleMask.key(c.u(), c.v()), pixel.strength());
        }
        HashMap<Layer, IntBinaryOperator> samplers = new HashMap<>();
        byLayer.forEach((key, values) -> samplers.put(
                key,
                (u, v) -> values.get(PuddleMask.key(u, v))
        ));
        ArrayList<ModelBloodPattern.Painted> result = new ArrayList<>(painted.size());
        i = 0;
        for (ModelBloodPattern.Painted pixel : painted) {
            ModelBloodPattern.Cell c = pixel.cell();
            int strength = BloodDensityBlend.sample(
                    c.u(), c.v(), pixel.strength(), samplers.get(new Layer(c.face(), layer(pixel, layers, i++)))
            );
            result.add(new ModelBloodPattern.Painted(c, pixel.color(), strength, pixel.depositedAt()));
        }
        // The result is unmodifiable and the same size as the input.
        return List.copyOf(result);
    }

    private static int layer(ModelBloodPattern.Painted pixel, int[] layers, int at) {
        // A missing or short layers array falls back to the pixel's own colour for the remaining
        // pixels.
        return layers == null || at >= layers.length ? pixel.color() : layers[at];
    }
}
