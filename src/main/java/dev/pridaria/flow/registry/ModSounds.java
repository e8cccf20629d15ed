/*
 * Registers five sound events in the "bloodmarks" namespace. Each one goes through register, which
 * builds its id from that namespace and the dotted name given.
 */
package dev.pridaria.flow.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, "bloodmarks");

    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_SPRAY        = register("blood.spray");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_GUSH         = register("blood.gush");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_DRIP         = register("blood.drip");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_SPATTER      = register("blood.spatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOOD_DRIP_WATER   = register("blood.drip_water");

    /**
     * Variable-range events are heard farther the louder they are played. This is because no fixed
     * range is set.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("bloodmarks", name)
        ));
    }
}
