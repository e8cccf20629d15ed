// Stand-in: NeoForge's attachment sync, kept plain: NeoForge sends its own payload (one the mod does not register);
// here a synced attachment set on or removed from a server-side entity is written by its sync handler and read into
// the client's copy of that entity (the same id), when the client has one.
package net.neoforged.neoforge.attachment;

import java.util.concurrent.Executor;
import java.util.function.IntFunction;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public final class AttachmentSync {
    private static IntFunction<Entity> client = id -> null;
    private static Executor network = Runnable::run;

    private AttachmentSync() {
    }

    /** Where the client's entities are found by id, and how a written update reaches the client; set by the host when a client joins. */
    public static void setClient(IntFunction<Entity> entities, Executor connection) {
        client = entities;
        network = connection;
    }

    /** Sends every synced attachment of a server entity to a client's copy that starts tracking it. */
    public static void pair(Entity entity, Entity copy) {
        for (AttachmentType<?> type : ((AttachmentHolder) entity).attachmentTypes()) {
            if (type.syncHandler() != null) send(type, entity, copy, true);
        }
    }

    static void changed(IAttachmentHolder holder, AttachmentType<?> type) {
        if (type.syncHandler() == null || !(holder instanceof Entity entity) || entity.level() == null
                || entity.level().isClientSide()) return;
        Entity copy = client.apply(entity.getId());
        if (copy != null && copy != entity) send(type, entity, copy, false);
    }

    private static <T> void send(AttachmentType<T> type, Entity entity, Entity copy, boolean initial) {
        T value = entity.getExistingDataOrNull(type);
        if (value == null) {
            network.execute(() -> copy.removeData(type));
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        type.syncHandler().write(buffer, value, initial);
        network.execute(() -> {
            T read = type.syncHandler().read(copy, buffer, copy.getExistingDataOrNull(type));
            if (read == null) copy.removeData(type);
            else copy.setData(type, read);
        });
    }
}
