/*
 * Keeps blood on thrown tridents. A hit adds thinned blood to the trident's pickup item stack,
 * which holds the blood. The entity attachment then copies it after a hit, on joining a level and
 * after every server tick. When the trident is wet the stack's blood is removed before that copy.
 */
package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "pridaria_flow")
public final class TridentBloodEvents {
    private TridentBloodEvents() {
    }

    static void hit(ThrownTrident trident, float damage, int color) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) {
            return;
        }
        ItemStack stack = trident.getPickupItemStackOrigin();
        BloodStains previous = stack.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
        RandomSource random = trident.level().random;
        // The hit's marks are thinned with a factor of one third, each step using its own seed.
        BloodStains next = previous.add(BloodStains.thinned(BloodStains.hit(damage, false, color, random.nextLong()),
                0.3333333333333333, random.nextLong()));
        // Writes the component only when add returned a new instance.
        if (next != previous) {
            stack.set(ModComponents.BLOOD.get(), next);
        }
        // Mirrors at once so the attachment matches the stack without waiting for the next tick.
        sync(trident);
    }

    // Mirrors the pickup stack's blood onto the entity attachment
    private static void sync(ThrownTrident trident) {
        if (!(trident.level() instanceof ServerLevel)) {
            return;
        }
        BloodStains stains = trident.getPickupItemStackOrigin().getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
        // A trident with no blood and no attachment gets nothing written.
        if (stains.isEmpty() && !trident.hasData(ModAttachments.BLOOD_STAINS.get())) {
            return;
        }
        // Compares by equals, so a tick with unchanged blood writes nothing.
        if (!stains.equals(trident.getData(ModAttachments.BLOOD_STAINS.get()))) {
            ModAttachments.setStains(trident, stains);
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ThrownTrident trident) {
            sync(trident);
        }
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ThrownTrident trident) || !(trident.level() instanceof ServerLevel)) {
            return;
        }
        if (BloodWashing.wet(trident)) {
            // Washing clears the stack; the sync below then copies the empty stains onto the
            // attachment.
            trident.getPickupItemStackOrigin().remove(ModComponents.BLOOD.get());
        }
        sync(trident);
    }
}
