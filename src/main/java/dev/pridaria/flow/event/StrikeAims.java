/*
 * Remembers, per player, which body place they last reported aiming at on up to four nearby living
 * targets, so a strike can look it up on its victim. aimed checks and stores a report; place
 * returns it only within two seconds, measured by System.nanoTime rather than game ticks.
 */
package dev.pridaria.flow.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class StrikeAims {
    private static final int TARGETS = 4;
    private record Aim(int target, int place, long at) {
    }

    /**
     * Once 1024 players are tracked, a new player clears the whole map instead of evicting one
     * entry.
     */
    private static final Map<UUID, Aim[]> AIMS = new HashMap<>();
    private static final long KEEP_NANOS = 2_000_000_000L;

    private StrikeAims() {
    }

    public static void aimed(ServerPlayer player, int target, int place) {
        // Place 0 is the same value place returns for no aim, so it is not stored.
        if (player == null || place == 0) {
            return;
        }
        Entity entity = player.level().getEntity(target);
        // The target must be living, not the player, and within 24 blocks, compared as 576
        // squared.
        if (!(entity instanceof LivingEntity) || entity == player || entity.distanceToSqr(player) > 24.0 * 24.0) {
            return;
        }
        if (AIMS.size() >= 1024 && !AIMS.containsKey(player.getUUID())) {
            AIMS.clear();
        }
        Aim[] aims = AIMS.computeIfAbsent(player.getUUID(), ignored -> new Aim[TARGETS]);
        // Reuse the slot for this target, else a free one, else the oldest
        int slot = -1;
        for (int i = 0; i < aims.length && slot < 0; i++) {
            if (aims[i] != null && aims[i].target == target) {
                slot = i;
            }
        }
        for (int i = 0; i < aims.length && slot < 0; i++) {
            if (aims[i] == null) {
                slot = i;
            }
        }
        // Reached only when all four slots are filled, so every aims[i] is non-null here.
        if (slot < 0) {
            slot = 0;
            for (int i = 1; i < aims.length; i++) {
                if (aims[i].at < aims[slot].at) {
                    slot = i;
                }
            }
        }
        aims[slot] = new Aim(target, place, System.nanoTime());
    }

    static int place(Player striker, LivingEntity victim) {
        Aim[] aims = AIMS.get(striker.getUUID());
        if (aims == null) {
            return 0;
        }
        long now = System.nanoTime();
        for (Aim aim : aims) {
            // Each target has at most one slot because aimed reuses it, so the first match is the
            // only one.
            if (aim != null && aim.target == victim.getId() && now - aim.at <= KEEP_NANOS) {
                return aim.place;
            }
        }
        return 0;
    }
}
