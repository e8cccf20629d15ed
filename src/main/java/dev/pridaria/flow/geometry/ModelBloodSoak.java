package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.WeakIdentityCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Soaking blood into the texture under it: each single-cell stain is recoloured
 * by the texture texels beneath and around it, with porous and metal textures
 * treated differently.
 */
public final class ModelBloodSoak {

    private ModelBloodSoak() {
    }

    /** One soak of a pattern, and the face textures it was computed against. */
    private record Soaked(int[] faces, int[][] bases, String[] textures,
                          ModelBloodMesh.Pattern result) {
    }

    /** Recent soaks of one pattern; access is synchronized on the memo. */
    private static final class Memo {

        /** Most recent soaks first. */
        final ArrayDeque<Soaked> kept = new ArrayDeque<>(4);
    }

    /** Most soaks remembered per pattern. */
    private static final int KEPT = 4;

    /**
     * Keyed by pattern identity and held weakly.
     */
    private static final WeakIdentityCache<ModelBloodMesh.Pattern, Memo> MEMO = new WeakIdentityCache<>();

    /** How far around the struck texel the lightness is averaged. */
    static final int AROUND = 2;

    /**
     * A soaked copy of {@code blood}, or {@code blood} itself when it is null or
     * empty, geometry is null or soaking is off. Results are remembered per
     * pattern and reused while the face textures are the same.
     */
    public static ModelBloodMesh.Pattern soaked(ModelBloodMesh.Pattern blood,
                                                ModelTextureBake.Geometry geometry) {
        if (blood == null || geometry == null || blood.pixels().isEmpty() || !BloodLook.on)
            return blood;
        Memo memo = MEMO.computeIfAbsent(blood, m -> new Memo());
        // One lock per pattern guards the deque against concurrent soaks of the same pattern.
        synchronized (memo) {
            for (Iterator<Soaked> it = memo.kept.iterator(); it.hasNext(); ) {
                Soaked known = it.next();
                if (same(known, geometry)) {
                    // Moves a hit to the front, so eviction drops the least recently used soak.
                    if (memo.kept.peekFirst() != known) {
                        memo.kept.remove(known);
                        memo.kept.addFirst(known);
                    }
                    return known.result();
                }
            }
            // Look each face up once, keeping a null for a face whose lookup failed.
            LinkedHashMap<Integer, ModelTextureBake.Face> faces = new LinkedHashMap<>();
            ArrayList<ModelBloodMesh.Quad> out = new ArrayList<>(blood.pixels().size());
            boolean changed = false;
            for (ModelBloodMesh.Quad q : blood.pixels()) {
                ModelBloodPattern.Cell c = q.cell();
                ModelTextureBake.Face face;
                // Uses containsKey so a failed lookup, stored as null, is not retried.
                if (faces.containsKey(c.face())) {
                    face = faces.get(c.face());
                } else {
                    try {
                        face = geometry.textureFace(c.face());
                    } catch (RuntimeException failed) {
                        face = null;
                    }
                    faces.put(c.face(), face);
                }
                // Only single-cell quads soak.
                float soak = q.spanU() == 1 && q.spanV() == 1 ? soak(face, c) : 1.0F;
                // A multiplier of exactly 1 leaves the quad as it is, so it is reused unchanged.
                if (soak == 1.0F) {
                    out.add(q);
                    continue;
                }
                changed = true;
                out.add(new ModelBloodMesh.Quad(c, q.spanU(), q.spanV(),
                        BloodLook.scaled(q.color(), soak), q.strength(), q.depositedAt()));
            }
            // Records each face's base array and texture name so same() can tell whether a later
            // call sees the same textures.
            int[] ids = new int[faces.size()];
            int[][] bases = new int[faces.size()][];
            String[] textures = new String[faces.size()];
            int i = 0;
            for (Map.Entry<Integer, ModelTextureBake.Face> entry : faces.entrySet()) {
                ModelTextureBake.Face f = entry.getValue();
                ids[i] = entry.getKey();
                bases[i] = f == null ? null : f.base();
                textures[i++] = f == null ? null : f.texture();
            }
            ModelBloodMesh.Pattern result;
            if (changed) {
                List<ModelBloodMesh.Quad> looked = List.copyOf(out);
                result = new ModelBloodMesh.Pattern(looked, ModelBloodMesh.merge(looked));
            } else {
                // Nothing soaked: reuse the original pixels and merged grid.
                result = new ModelBloodMesh.Pattern(blood.pixels(), blood.merged());
            }
            // Drops the oldest soak once KEPT (4) are held.
            if (memo.kept.size() >= KEPT) memo.kept.removeLast();
            memo.kept.addFirst(new Soaked(ids, bases, textures, result));
            return result;
        }
    }

    /** Whether a kept soak was computed against these textures, by identity. */
    private static boolean same(Soaked soaked, ModelTextureBake.Geometry geometry) {
        for (int i = 0; i < soaked.faces().length; i++) {
            ModelTextureBake.Face face;
            try {
                face = geometry.textureFace(soaked.faces()[i]);
            } catch (RuntimeException failed) {
                face = null;
            }
            // The base is compared by reference and the texture by equals. A face that fails now
            // matches one that failed when recorded.
            if ((face == null ? null : face.base()) != soaked.bases()[i]
                    || !Objects.equals(face == null ? null : face.texture(), soaked.textures()[i]))
                return false;
        }
        return true;
    }

    /**
     * The shade multiplier for one cell: {@code 1} where the texture cannot be
     * sampled or the texel under the cell is mostly transparent, otherwise
     * taken from that texel and the mean lightness of the opaque texels within
     * {@link #AROUND} of it.
     */
    static float soak(ModelTextureBake.Face face, ModelBloodPattern.Cell c) {
        if (face == null || face.animated()
                || face.base() == null || face.width() < 1 || face.height() < 1
                || face.base().length != face.width() * face.height()
                || c.width() < 1 || c.height() < 1)
            return 1.0F;
        // Cell centre as a fraction of the face. Example: u = 3, width = 16 gives s = 0.21875.
        double s = (c.u() + 0.5) / c.width();
        double t = (c.v() + 0.5) / c.height();
        // Treats corners 0, 1 and 3 as a parallelogram in texture space.
        double tu = face.u0() + (face.u1() - face.u0()) * s + (face.u3() - face.u0()) * t;
        double tv = face.v0() + (face.v1() - face.v0()) * s + (face.v3() - face.v0()) * t;
        if (!Double.isFinite(tu) || !Double.isFinite(tv)) return 1.0F;
        int w = face.width();
        int h = face.height();
        // floor rather than a cast, so slightly negative coordinates fall outside instead of
        // truncating to texel 0.
        int x = (int) Math.floor(tu * w);
        int y = (int) Math.floor(tv * h);
        if (x < 0 || y < 0 || x >= w || y >= h) return 1.0F;
        int[] base = face.base();
        int under = base[y * w + x];
        // Alpha below 128 counts as transparent; such a texel leaves the shade alone.
        if (under >>> 24 < 128) return 1.0F;
        double sum = 0.0;
        int seen = 0;
        // A 5x5 window, clipped at the texture edge, skipping transparent texels.
        for (int dy = -AROUND; dy <= AROUND; dy++)
            for (int dx = -AROUND; dx <= AROUND; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int p = base[ny * w + nx];
                if (p >>> 24 < 128) continue;
                sum += BloodLook.lightness(p);
                seen++;
            }
        if (seen == 0) return 1.0F;
        return BloodLook.soaking(under, (float) (sum / seen), porous(face.texture()));
    }

    /**
     * Whether a texture takes blood in: false when its name contains one of
     * the metal words, true otherwise or when there is no texture name.
     */
    static boolean porous(String texture) {
        if (texture == null) return true;
        // ROOT keeps the lowercase match independent of the default locale.
        String name = texture.toLowerCase(Locale.ROOT);
        for (String metal : METALS)
            if (name.contains(metal)) return false;
        return true;
    }

    /**
     * Matched as substrings, so any name containing one of these words counts as metal.
     */
    private static final String[] METALS = {
            "iron", "gold", "diamond", "netherite", "chainmail", "copper",
            "steel", "golem", "metal"
    };
}
