/*
 * Resolves occlusion among rectangles in one shared plane basis. Faces are taken nearest first,
 * each is clipped to the coverage rectangle, and every face already in the output is cut out of it
 * by splitting it into smaller rectangles. Whatever survives is appended, so each later face is
 * trimmed only against earlier output. Output size is capped, and reaching the cap ends the work
 * early with the faces gathered so far.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Deterministically subtracts nearer finite faces in a shared plane parameter space. */
public final class SurfaceProjection {
    /** Upper bound on the number of visible faces produced. */
    private static final int FACE_LIMIT = 4096;
    /**
     * This tolerance is used throughout: overlaps and fragments thinner than it are ignored.
     */
    private static final double EPS = 1.0e-7D;
    private SurfaceProjection() {}

    /** A finite, positive-area rectangle in the caller's shared plane basis. */
    public record Rect(double minU, double maxU, double minV, double maxV) {
        public Rect {
            if (!Double.isFinite(minU) || !Double.isFinite(maxU)
                    || !Double.isFinite(minV) || !Double.isFinite(maxV)
                    || minU >= maxU || minV >= maxV) throw new IllegalArgumentException("Invalid rectangle");
        }
        public double area() { return (maxU - minU) * (maxV - minV); }
    }
    /** A rectangular patch with its finite depth. */
    public record Face(Rect rect, double depth) {
        public Face { if (rect == null || !Double.isFinite(depth)) throw new IllegalArgumentException("Invalid face"); }
    }

    /** Returns the fragments of each face, clipped to coverage, not hidden by faces of smaller depth; equal depths keep input precedence. */
    public static List<Face> visible(List<Face> faces, Rect coverage) {
        List<Face> result = new ArrayList<>();
        // The stream sort is stable, which is what lets equal depths keep their input order.
        for (Face face : faces.stream().sorted(Comparator.comparingDouble(Face::depth)).toList()) {
            Rect clipped = intersection(face.rect(), coverage);
            if (clipped == null) continue;
            List<Rect> fragments = new ArrayList<>(List.of(clipped));
            for (Face covered : result) {
                // Stays null while no fragment is touched, so the fragment list is copied only
                // after the first overlap.
                List<Rect> next = null;
                for (int i = 0; i < fragments.size(); i++) {
                    Rect fragment = fragments.get(i);
                    Rect cover = covered.rect();
                    // Shrinking by EPS treats rectangles that merely touch, or overlap by a
                    // sliver, as disjoint.
                    boolean overlaps = fragment.minU() < cover.maxU() - EPS && fragment.maxU() > cover.minU() + EPS
                            && fragment.minV() < cover.maxV() - EPS && fragment.maxV() > cover.minV() + EPS;
                    if (!overlaps) {
                        if (next != null) next.add(fragment);
                        continue;
                    }
                    if (next == null) {
                        next = new ArrayList<>(fragments.size() + 3);
                        // Fragments before the first overlap were kept unchanged and are carried
                        // over.
                        next.addAll(fragments.subList(0, i));
                    }
                    subtract(fragment, cover, next);
                }
                if (next != null) fragments = next;
                if (fragments.isEmpty()) break;
                // Stop with the faces found so far once the fragment count would exceed the limit.
                if (fragments.size() + result.size() > FACE_LIMIT) return List.copyOf(result);
            }
            for (Rect fragment : fragments) {
                // Here a face may be added only in part before the cap stops output.
                if (result.size() >= FACE_LIMIT) return List.copyOf(result);
                result.add(new Face(fragment, face.depth()));
            }
        }
        return List.copyOf(result);
    }
    private static Rect intersection(Rect a, Rect b) {
        double u0 = Math.max(a.minU(), b.minU()), u1 = Math.min(a.maxU(), b.maxU());
        double v0 = Math.max(a.minV(), b.minV()), v1 = Math.min(a.maxV(), b.maxV());
        return u1 - u0 > EPS && v1 - v0 > EPS ? new Rect(u0, u1, v0, v1) : null;
    }
    /**
     * Splits source minus overlap into up to four pieces: full-height strips left and right of the
     * overlap, and strips below and above it within the overlap's u-range. For source 0..4 by 0..4
     * and cover 1..2 by 1..2, that gives 0..1×0..4, 2..4×0..4, 1..2×0..1 and 1..2×2..4.
     */
    private static void subtract(Rect source, Rect cover, List<Rect> result) {
        Rect overlap = intersection(source, cover);
        // An overlap thinner than EPS leaves the source whole.
        if (overlap == null) { result.add(source); return; }
        add(result, source.minU(), overlap.minU(), source.minV(), source.maxV());
        add(result, overlap.maxU(), source.maxU(), source.minV(), source.maxV());
        add(result, overlap.minU(), overlap.maxU(), source.minV(), overlap.minV());
        add(result, overlap.minU(), overlap.maxU(), overlap.maxV(), source.maxV());
    }
    private static void add(List<Rect> result, double u0, double u1, double v0, double v1) {
        // Pieces narrower than EPS are dropped, which also keeps the Rect constructor from
        // rejecting zero-width strips.
        if (u1 - u0 > EPS && v1 - v0 > EPS) result.add(new Rect(u0, u1, v0, v1));
    }
}
