package dev.pridaria.flow.registry;

import com.mojang.serialization.Codec;

import dev.pridaria.flow.attachment.GrimeCodecs;
import dev.pridaria.flow.attachment.StainCodecs;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.network.BodySync;

import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The attachments a body carries: its grime and its blood stains, both saved
 * and synced to clients.
 */
public class ModAttachments {
    /**
     * Registered under the "bloodmarks" namespace. Saved data refers to these ids.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "bloodmarks");

    /**
     * Grime is written only when it is not clean.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Grime>> GRIME = ATTACHMENT_TYPES.register(
        "grime", () -> AttachmentType.builder(() -> Grime.CLEAN)
            .serialize(GrimeCodecs.CODEC, grime -> !grime.clean())
            .sync(BodySync.keepingEqual(GrimeCodecs.STREAM_CODEC))
            .build()
    );

    /**
     * Stains have no write predicate, so they are always serialized.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BloodStains>> BLOOD_STAINS = ATTACHMENT_TYPES.register(
        "blood_stains", () -> AttachmentType.builder(() -> BloodStains.EMPTY)
            .serialize(StainCodecs.BODY_CODEC)
            .sync(BodySync.STAINS)
            .build()
    );

    /** Sets a body's blood stains through {@link BodySync}. */
    public static void setStains(Entity body, BloodStains stains) {
        // Routed through BodySync rather than set directly on the entity.
        BodySync.set(body, stains);
    }

    /**
     * The old "weathering" attachment, still registered so saved data naming
     * it can be read; it is never written back.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Unit>> OLD_WEATHERING = ATTACHMENT_TYPES.register(
        "weathering", () -> AttachmentType.builder(() -> Unit.INSTANCE)
            .serialize(Codec.unit(Unit.INSTANCE), unused -> false)
            .build());
}
