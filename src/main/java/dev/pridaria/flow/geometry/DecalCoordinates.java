package dev.pridaria.flow.geometry;

/** Converts world coordinates to light cells and camera-relative positions. */
public final class DecalCoordinates {
    private DecalCoordinates() {
    }

    public static int lightCell(double worldCoordinate) {
        // floor rounds negatives down, so -0.5 becomes cell -1; a plain cast would give 0.
        return (int) Math.floor(worldCoordinate);
    }

    public static float cameraRelative(double worldCoordinate, double cameraCoordinate) {
        // The subtraction is done in double before narrowing, so large world coordinates don't
        // lose precision.
        return (float) (worldCoordinate - cameraCoordinate);
    }
}
