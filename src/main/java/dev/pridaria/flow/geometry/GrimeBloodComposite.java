package dev.pridaria.flow.geometry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Combines grime layers and blood pixels that share a texel.

    <p>Blood is rendered at {@link BloodPigment#renderAlpha} scaled by its strength. Within a
    texel's grime strata it is placed by its deposition stamp: below the first layer deposited
    after it, at the bottom when it has no stamp, or on top when it is newer than every layer. */
public final class GrimeBloodComposite {

    private GrimeBloodComposite() {}

    /**
     * A null pattern gives an empty map. A later pixel on the same cell replaces an earlier one,
     * and the map keeps cells in first-seen order.
     */
    static Map<ModelBloodPattern.Cell, ModelBloodMesh.Quad> bloodPixels(ModelBloodMesh.Pattern blood) {
        LinkedHashMap<ModelBloodPattern.Cell, ModelBloodMesh.Quad> result = new LinkedHashMap<>();
        if (blood != null) {
            for (ModelBloodMesh.Quad pixel : blood.pixels()) result.put(pixel.cell(), pixel);
        }
        return result;
    }

    /**
     * Alpha is the full render alpha scaled by strength: a render alpha of 200 at strength 0.5
     * gives 100.
     */
    static ModelBloodPattern.Painted renderedBlood(ModelBloodMesh.Quad pixel) {
        return new ModelBloodPattern.Painted(pixel.cell(), pixel.color(),
                Math.round(BloodPigment.renderAlpha(1) * pixel.strength()), pixel.depositedAt());
    }

    static ModelBloodPattern.Painted composeTexel(
            ModelBloodPattern.Cell cell, List<ModelBloodPattern.Painted> strata, int wet,
            ModelBloodMesh.Quad blood) {
        ModelBloodPattern.Painted pigment = blood == null ? null : renderedBlood(blood);
        if (strata.isEmpty()) {
            // With no strata and no moisture, the blood is returned as is, or null when there is
            // none.
            if (wet == 0) return pigment;
            // Only moisture over the blood (if any); keep the blood's stamp.
            ModelBloodPattern.Painted moisture = new ModelBloodPattern.Painted(cell, 0, wet);
            ModelBloodPattern.Painted result = GrimeOpacity.over(moisture, pigment);
            return new ModelBloodPattern.Painted(cell, result.color(), result.strength(),
                    pigment == null ? 0 : pigment.depositedAt());
        }
        ModelBloodPattern.Painted result = null;
        boolean inserted = false;
        // Stack strata bottom to top, slipping the blood in below the first newer layer.
        for (ModelBloodPattern.Painted material : strata) {
            // Unstamped blood (stamp 0) goes below the first layer, that is, at the bottom. On an
            // equal stamp the blood goes above that layer.
            if (pigment != null && !inserted
                    && (pigment.depositedAt() == 0
                            || pigment.depositedAt() < material.depositedAt())) {
                result = GrimeOpacity.over(pigment, result);
                inserted = true;
            }
            // Moisture is applied to every grime layer, never to the blood itself.
            result = GrimeOpacity.over(GrimeOpacity.wet(material, wet), result);
        }
        // Blood newer than every layer ends up on top.
        if (pigment != null && !inserted) result = GrimeOpacity.over(pigment, result);
        // Without blood, the strata's own result is returned, stamp included.
        return pigment == null ? result : new ModelBloodPattern.Painted(cell, result.color(),
                result.strength(), Math.max(result.depositedAt(), pigment.depositedAt()));
    }

    /** Merges grime with blood cell by cell. Cells with only one of them keep it as is. Where
        both meet on material grime, blood deposited at or after the grime goes on top, otherwise
        the grime covers it; non-material grime always goes over the blood. */
    public static List<ModelBloodPattern.Painted> compose(
            List<ModelBloodPattern.Painted> grime, ModelBloodMesh.Pattern blood) {
        // Blood cells are inserted first, so a cell shared with grime keeps the blood's place in
        // the output order.
        LinkedHashMap<ModelBloodPattern.Cell, ModelBloodPattern.Painted> result =
                new LinkedHashMap<>();
        HashMap<ModelBloodPattern.Cell, ModelBloodMesh.Quad> bloody = new HashMap<>();
        if (blood != null) {
            for (ModelBloodMesh.Quad pixel : blood.pixels()) {
                int alpha = Math.round(BloodPigment.renderAlpha(1) * pixel.strength());
                result.put(pixel.cell(), new ModelBloodPattern.Painted(
                        pixel.cell(), pixel.color(), alpha, pixel.depositedAt()));
                bloody.put(pixel.cell(), pixel);
            }
        }
        for (ModelBloodPattern.Painted dirt : grime) {
            // A repeated grime cell is mixed again with the original blood and replaces the
            // earlier mix.
            ModelBloodMesh.Quad pigment = bloody.get(dirt.cell());
            if (pigment == null) {
                result.put(dirt.cell(), dirt);
                continue;
            }
            int alpha = Math.round(BloodPigment.renderAlpha(1) * pigment.strength());
            ModelBloodPattern.Painted mixed;
            if (GrimeOpacity.material(dirt.strength())) {
                // Unstamped blood never counts as fresh, and equal stamps put the blood on top.
                boolean fresh = pigment.depositedAt() > 0
                        && pigment.depositedAt() >= dirt.depositedAt();
                mixed = fresh
                        ? GrimePattern.over(dirt.cell(), pigment.color(), alpha,
                                dirt.color(), dirt.strength())
                        : GrimePattern.over(dirt.cell(), dirt.color(), dirt.strength(),
                                pigment.color(), alpha);
            } else {
                mixed = GrimePattern.over(dirt.cell(), dirt.color(), dirt.strength(),
                        pigment.color(), alpha);
            }
            // The merged cell carries the newer of the two stamps.
            result.put(dirt.cell(), new ModelBloodPattern.Painted(
                    dirt.cell(), mixed.color(), mixed.strength(),
                    Math.max(dirt.depositedAt(), pigment.depositedAt())));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result.values());
    }
}
