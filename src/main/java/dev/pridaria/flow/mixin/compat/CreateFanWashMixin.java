package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.kinetics.fan.processing.AllFanProcessingTypes;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import dev.pridaria.flow.event.BloodWashing;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Create's washing fans: an entity in the splashing part of a fan's current is sprayed, and the spray washes it. */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.fan.AirCurrent", remap = false)
public abstract class CreateFanWashMixin {

    /** The type read for each caught entity, at its distance along the current, is handed on unchanged. */
    @ModifyExpressionValue(method = "tickAffectedEntities(Lnet/minecraft/world/level/Level;)V", remap = false,
            at = @At(value = "INVOKE", remap = false,
                     target = "Lcom/simibubi/create/content/kinetics/fan/AirCurrent;getTypeAt(F)Lcom/simibubi/create/content/kinetics/fan/processing/FanProcessingType;"))
    private FanProcessingType bloodmarks$spray(FanProcessingType type, @Local Entity entity) {
        if (type == AllFanProcessingTypes.SPLASHING && !entity.level().isClientSide() && BloodWashing.fanWashes()) {
            BloodWashing.splashed(entity);
        }
        return type;
    }
}
