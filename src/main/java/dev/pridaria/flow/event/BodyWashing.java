package dev.pridaria.flow.event;

import dev.pridaria.flow.api.ExtraWornGear;
import dev.pridaria.flow.compat.WornEquipment;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.WornItems;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.util.IdentityVisits;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Washes a whole living entity: its model blood, its grime, its worn and held stacks and any extra
 * worn gear. Splash potions wash everything they hit through {@link #washAll}.
 */
public final class BodyWashing {

    private BodyWashing() {
    }

    /** Washes an entity and everything it wears or holds; server side only. */
    public static void washAll(LivingEntity living) {
        // Nothing is washed on the client.
        if (!(living.level() instanceof ServerLevel)) {
            return;
        }
        ModelBloodEvents.washAll(living);

        // Grime on the body itself.
        Grime body = living.getExistingDataOrNull(ModAttachments.GRIME);
        if (body == null) {
            body = Grime.CLEAN;
        }
        Grime washed = body.washed();
        // Written back only when washing changes it, so an entity that is already clean gets no
        // attachment.
        if (!washed.equals(body)) {
            living.setData(ModAttachments.GRIME.get(), washed);
        }

        // Worn and held stacks, each washed once even when reached more than one way.
        IdentityVisits<ItemStack> visits = new IdentityVisits<>();
        // Identity set: each gear provider is told once, however many pieces it owns.
        Set<ExtraWornGear> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        for (WornItems.Piece<ItemStack, ExtraWornGear> piece : WornEquipment.collect(living)) {
            if (visits.first(piece.stack())) {
                wash(piece.stack());
            }
            owners.addAll(piece.owners());
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = living.getItemInHand(hand);
            if (visits.first(held)) {
                wash(held);
            }
        }

        // Extra gear providers are told once each that their stacks changed.
        for (ExtraWornGear g : owners) {
            g.stained(living);
        }
        // Stamped last, so wet reads true for SPLASH_TICKS after this wash.
        BloodWashing.splashed(living);
    }

    /** Washes the grime off one stack. */
    private static void wash(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        Grime grime = ModComponents.grime(stack);
        Grime washed = grime.washed();
        if (!washed.equals(grime)) {
            ModComponents.setGrime(stack, washed);
        }
    }

    /** Horizontal growth of the potion's box when looking for entities to wash. */
    static final double SPLASH_WIDTH = 4;

    static final double SPLASH_HEIGHT = 2;

    /** Squared distance from the potion within which an entity is washed. */
    static final double SPLASH_DISTANCE_SQUARED = 16;

    /**
     * Washes every living entity near a splash potion that lands, if potion washing is enabled.
     * Lingering potions do not wash.
     */
    public static void splash(ThrownPotion potion) {
        if (!(potion.level() instanceof ServerLevel level)) {
            return;
        }
        if (potion.getItem().is(Items.LINGERING_POTION) || !BloodMarksConfig.get(BloodMarksConfig.POTION_WASHING)) {
            return;
        }
        // The box limits the search to 2 blocks above and below the potion's box. The distance
        // check then keeps only entities within 4 blocks of the potion.
        AABB box = potion.getBoundingBox().inflate(SPLASH_WIDTH, SPLASH_HEIGHT, SPLASH_WIDTH);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            if (potion.distanceToSqr(living) < SPLASH_DISTANCE_SQUARED) {
                washAll(living);
            }
        }
    }
}
