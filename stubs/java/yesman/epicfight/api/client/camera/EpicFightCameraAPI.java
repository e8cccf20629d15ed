// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.camera;

import net.minecraft.world.phys.HitResult;

public class EpicFightCameraAPI {
    private static final EpicFightCameraAPI INSTANCE = new EpicFightCameraAPI();

    private boolean tpsMode;
    private HitResult crosshairHitResult;

    public static EpicFightCameraAPI getInstance() {
        return INSTANCE;
    }

    public boolean isTPSMode() {
        return tpsMode;
    }

    public HitResult getCrosshairHitResult() {
        return crosshairHitResult;
    }
}
