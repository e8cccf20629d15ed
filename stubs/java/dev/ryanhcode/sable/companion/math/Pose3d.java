// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** The plot point rotationPoint turned by orientation and set at position in the world. */
public class Pose3d implements Pose3dc {
    private final Vector3d rotationPoint;
    private final Quaterniond orientation;
    private final Vector3d position;

    public Pose3d(Vector3d rotationPoint, Quaterniond orientation, Vector3d position) {
        this.rotationPoint = rotationPoint;
        this.orientation = orientation;
        this.position = position;
    }

    @Override
    public Vector3d transformPosition(Vector3d point) {
        return point.sub(rotationPoint).rotate(orientation).add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3d point) {
        return point.sub(position).rotate(orientation.conjugate(new Quaterniond())).add(rotationPoint);
    }
}
