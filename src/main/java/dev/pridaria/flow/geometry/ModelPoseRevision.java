/*
 * Records the inputs a pose was built from and decides whether a built pose can serve new inputs,
 * with equality and hashing that compare doubles by bit pattern and allow null blood.
 */
package dev.pridaria.flow.geometry;

public record ModelPoseRevision(BloodStains blood, boolean clean, boolean standing,
        double width, double height) {
    /**
     * Reusable when blood, posture and size match and the surface does not go
     * from clean to not clean.
     */
    public boolean canReuse(ModelPoseRevision next) {
        // Reuse needs non-null blood here and exact size, compared with ==, so NaN never matches;
        // a clean revision followed by a not-clean one is refused, while not-clean to clean is
        // allowed.
        return blood.equals(next.blood) && standing == next.standing
                && width == next.width && height == next.height
                && (!clean || next.clean);
    }

    @Override
    public boolean equals(Object other) {
        // Doubles are compared by bit pattern, so NaN equals itself and 0.0 differs from -0.0,
        // consistent with Double.hashCode.
        return other instanceof ModelPoseRevision that && (blood == that.blood
                || blood != null && blood.equals(that.blood)) && clean == that.clean && standing == that.standing
                && Double.doubleToLongBits(width) == Double.doubleToLongBits(that.width)
                && Double.doubleToLongBits(height) == Double.doubleToLongBits(that.height);
    }

    @Override
    public int hashCode() {
        return ((((blood == null ? 0 : blood.hashCode()) * 31 + Boolean.hashCode(clean)) * 31
                + Boolean.hashCode(standing)) * 31 + Double.hashCode(width)) * 31 + Double.hashCode(height);
    }
}
