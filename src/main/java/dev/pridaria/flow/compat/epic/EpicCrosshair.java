package dev.pridaria.flow.compat.epic;

import net.minecraft.world.phys.HitResult;

import yesman.epicfight.api.client.camera.EpicFightCameraAPI;

/** Supplies Epic Fight's crosshair hit result while its third-person camera is active. */
public final class EpicCrosshair {
    private EpicCrosshair() {}

    /** Returns the crosshair hit result in third-person mode, or null otherwise. */
    public static HitResult result() {
        EpicFightCameraAPI camera = EpicFightCameraAPI.getInstance();
        // The instance is null-checked. Outside third-person mode this returns null, so callers
        // must handle a null result.
        return camera != null && camera.isTPSMode()
                ? camera.getCrosshairHitResult() : null;
    }
}
