/*
 * Runs three mod handlers on each entity after the server level ticks it, whether it ticks alone
 * or as a passenger, in a fixed order: GrimeHandler.tick, ModelBloodEvents.wash, then
 * TridentBloodEvents.tick.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.event.GrimeHandler;
import dev.pridaria.flow.event.ModelBloodEvents;
import dev.pridaria.flow.event.TridentBloodEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerEntityTickMixin {

    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void bloodmarks$tick(Entity entity, CallbackInfo ci) {
        tick(entity);
    }

    @Inject(method = "tickPassenger", at = @At("TAIL"))
    private void bloodmarks$passenger(Entity vehicle, Entity entity, CallbackInfo ci) {
        // The rider is passed on, not the vehicle, which gets its own tick call.
        tick(entity);
    }

    private static void tick(Entity entity) {
        // When m_213877_ is true none of the three handlers run for that entity.
        if (entity.m_213877_()) return;
        GrimeHandler.tick(entity);
        ModelBloodEvents.wash(entity);
        TridentBloodEvents.tick(entity);
    }
}
