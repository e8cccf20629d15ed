/*
 * Hands every thrown potion impact to BodyWashing.splash before the potion's own hit handling
 * runs, whatever the hit result; the hit itself is never cancelled here.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.event.BodyWashing;

import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownPotion.class)
public abstract class ThrownPotionWashMixin {
    @Inject(method = "onHit", at = @At("HEAD"))
    private void bloodmarks$wash(HitResult result, CallbackInfo ci) {
        BodyWashing.splash((ThrownPotion) (Object) this);
    }
}
