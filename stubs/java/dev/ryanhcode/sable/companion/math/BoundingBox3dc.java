// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.companion.math;

/** A box in world space, read only. */
public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
