// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

/** Where a sub-level stands: carries points of its plot into the world and back, in place. */
public interface Pose3dc {
    Vector3d transformPosition(Vector3d point);

    Vector3d transformPositionInverse(Vector3d point);
}
