// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Epic Fight's third-person camera. While it is on, each client tick aims the crosshair itself: the nearest entity
 * whose box the player's line of sight crosses within reach, or nothing.
 */
public class EpicFightCameraAPI {
    private static final EpicFightCameraAPI INSTANCE = new EpicFightCameraAPI();
    private static final double REACH = 16.0;

    private boolean tpsMode;
    private HitResult crosshairHitResult;

    public static EpicFightCameraAPI getInstance() {
        return INSTANCE;
    }

    public boolean isTPSMode() {
        return tpsMode;
    }

    /** Switches the third-person camera on or off, as its key does. */
    public void setTPSMode(boolean tpsMode) {
        this.tpsMode = tpsMode;
        if (!tpsMode) crosshairHitResult = null;
    }

    public HitResult getCrosshairHitResult() {
        return crosshairHitResult;
    }

    @SubscribeEvent
    public void tick(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!tpsMode || minecraft.player == null || minecraft.level == null) return;
        Vec3 from = minecraft.player.getEyePosition();
        Vec3 to = from.add(minecraft.player.getViewVector(1.0F).scale(REACH));
        HitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : minecraft.level.getEntities(minecraft.player, new AABB(from, to).inflate(1.0), entity -> true)) {
            Vec3 at = entity.getBoundingBox().clip(from, to).orElse(null);
            if (at != null && from.distanceToSqr(at) < best) {
                best = from.distanceToSqr(at);
                nearest = new EntityHitResult(entity, at);
            }
        }
        crosshairHitResult = nearest;
    }
}
