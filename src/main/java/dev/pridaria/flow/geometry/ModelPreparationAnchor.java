/*
 * Declares one mapping operation, detached, plus two value records: a source triangle with three
 * corners of position, texture and normal indices, and a pair of triangles with a mode. Both
 * records compare fields one by one, treating null part or triangle values as equal only to null,
 * and fold their hash codes with multiplier 31 in declaration order.
 */
package dev.pridaria.flow.geometry;

import java.util.function.Function;

public interface ModelPreparationAnchor {
    Object detached(Function<Object, Object> mapper);

    /** A source triangle: owning part, ordinal, and position/texture/normal indices per corner. */
    record Triangle(Object part, int ordinal, int p0, int t0, int n0,
            int p1, int t1, int n1, int p2, int t2, int n2) {
        @Override
        public boolean equals(Object other) {
            // part is compared with equals and allows null; all indices and the ordinal must match
            // exactly.
            return other instanceof Triangle that && (part == that.part || part != null && part.equals(that.part))
                    && ordinal == that.ordinal && p0 == that.p0 && t0 == that.t0 && n0 == that.n0
                    && p1 == that.p1 && t1 == that.t1 && n1 == that.n1
                    && p2 == that.p2 && t2 == that.t2 && n2 == that.n2;
        }

        @Override
        public int hashCode() {
            // Fields are folded in declaration order, so triangles with swapped corners usually
            // hash differently.
            return ((((((((((part == null ? 0 : part.hashCode()) * 31 + ordinal) * 31 + p0) * 31 + t0) * 31 + n0)
                    * 31 + p1) * 31 + t1) * 31 + n1) * 31 + p2) * 31 + t2) * 31 + n2;
        }
    }

    /** Two triangles forming a quad, with a mode. */
    record Rectangle(Triangle first, Triangle second, int mode) {
        @Override
        public boolean equals(Object other) {
            // Triangle order matters: swapping first and second gives an unequal rectangle.
            return other instanceof Rectangle that
                    && (first == that.first || first != null && first.equals(that.first))
                    && (second == that.second || second != null && second.equals(that.second))
                    && mode == that.mode;
        }

        @Override
        public int hashCode() {
            // A null triangle contributes 0, matching the null handling in equals.
            return ((first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode())) * 31
                    + mode;
        }
    }
}
