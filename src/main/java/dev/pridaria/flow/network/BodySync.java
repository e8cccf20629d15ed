package dev.pridaria.flow.network;

import dev.pridaria.flow.attachment.StainCodecs;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;

import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Blood stains sync (messages in {@link BodyPackets}).
 *
 * <p>Stains are sent either as the whole list or as the marks appended to the previous value.
 * When a delta can't be applied on the client, it keeps its value and asks the server for the
 * whole list, throttled.
 */
public final class BodySync {
    /**
     * First byte of every stain sync. decode throws on any other value.
     */
    static final byte WHOLE = 0;
    static final byte ADDED = 1;

    private BodySync() {
    }

    /**
     * Holds the previous stains only while set runs setData on the server. At any other time it is
     * null and write sends the whole list.
     */
    private static final ThreadLocal<BloodStains> BEFORE = new ThreadLocal<>();
    private static final StainDelta.Requests REQUESTS = new StainDelta.Requests();
    private static final StainDelta.Replies REPLIES = new StainDelta.Replies();

    /**
     * Sets the entity's stains. On the server the previous value is held for the sync handler,
     * so it can send a delta.
     */
    public static void set(Entity entity, BloodStains next) {
        AttachmentType<BloodStains> type = ModAttachments.BLOOD_STAINS.get();
        if (entity.level().isClientSide()) {
            entity.setData(type, next);
            return;
        }
        // Null when the entity had no stains yet, which makes encode send the whole list.
        BEFORE.set(entity.getExistingDataOrNull(type));
        try {
            entity.setData(type, next);
        } finally {
            // Cleared even if setData throws, so a later write on this thread never sees a stale
            // previous value.
            BEFORE.remove();
        }
    }

    public static final AttachmentSyncHandler<BloodStains> STAINS = new AttachmentSyncHandler<>() {
        @Override
        public void write(RegistryFriendlyByteBuf buf, BloodStains stains,
                          boolean initialSync) {
            // An initial sync is always whole, because the receiver has no list to apply a delta
            // to.
            encode(buf, initialSync ? null : BEFORE.get(), stains);
        }

        @Override
        public BloodStains read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf,
                                BloodStains previous) {
            // A holder without stains is treated as EMPTY, so a delta sent against an empty list
            // can still apply.
            BloodStains held = previous == null ? BloodStains.EMPTY : previous;
            BloodStains next = decode(buf, held);
            if (next != null) {
                return next;
            }
            // The delta didn't fit the held list: keep it and ask the server for the whole list
            if (holder instanceof Entity entity
                    && REQUESTS.ask(entity.getId(), Util.getMillis())) {
                PacketDistributor.sendToServer(new BodyPackets.Request(entity.getId()));
            }
            return held;
        }
    };

    // Keeps the previous instance when the decoded value equals it
    public static <T> AttachmentSyncHandler<T> keepingEqual(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new AttachmentSyncHandler<>() {
            @Override
            public void write(RegistryFriendlyByteBuf buf, T value, boolean initialSync) {
                codec.encode(buf, value);
            }

            @Override
            public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previous) {
                T value = codec.decode(buf);
                return value.equals(previous) ? previous : value;
            }
        };
    }

    // before == null (initial sync) or no delta available: whole list. Otherwise the added marks,
    // with the previous size and hash so the receiver can check it holds the same list
    static void encode(FriendlyByteBuf buf, BloodStains before, BloodStains stains) {
        List<BloodStains.Mark> added = before == null
                ? null : StainDelta.added(before, stains);
        // Null when no delta exists, so the whole list is sent even though before is known.
        if (added == null) {
            buf.writeByte(BodySync.WHOLE);
            StainCodecs.BODY_STREAM_CODEC.encode(buf, stains);
            return;
        }
        buf.writeByte(BodySync.ADDED);
        // Example: before has 3 marks and stains has 5. This writes ADDED, 3, before's hash, then
        // a list of the 2 new marks.
        buf.writeVarInt(before.marks().size());
        // The receiver compares this hash with its held list to detect a list that matches in size
        // but differs in content.
        buf.writeInt(before.hashCode());
        StainCodecs.BODY_STREAM_CODEC.encode(buf, new BloodStains(added));
    }

    // Unknown kinds and negative sizes throw DecoderException
    static BloodStains decode(FriendlyByteBuf buf, BloodStains held) {
        byte kind = buf.readByte();
        if (kind == BodySync.WHOLE) {
            BloodStains stains = StainCodecs.BODY_STREAM_CODEC.decode(buf);
            // Returns the held instance when equal, so an unchanged list keeps its identity.
            return stains.equals(held) ? held : stains;
        } else if (kind == BodySync.ADDED) {
            int size = buf.readVarInt();
            int hash = buf.readInt();
            // Checked after reading the hash, so both header fields are consumed before the throw.
            if (size < 0) {
                throw new DecoderException("Invalid blood list size");
            }
            BloodStains added = StainCodecs.BODY_STREAM_CODEC.decode(buf);
            // Null when held does not match size and hash. The sync handler then keeps held and
            // asks for the whole list.
            return StainDelta.apply(held, size, hash, added.marks());
        } else {
            throw new DecoderException("Unknown body blood sync");
        }
    }

    // Answers only for entities the sender can still watch
    static void requested(ServerPlayer player, int id) {
        if (player == null || player.getServer() == null) {
            return;
        }
        Entity target = player.level().getEntity(id);
        // Visibility is judged on the horizontal offset only (dx, dz) against the server view
        // distance.
        if (target == null || target.isRemoved() || !StainDelta.watchable(
                target.getX() - player.getX(), target.getZ() - player.getZ(),
                player.getServer().getPlayerList().getViewDistance())) {
            return;
        }
        BloodStains stains = target.getExistingDataOrNull(ModAttachments.BLOOD_STAINS.get());
        // An entity with no stains is answered with an empty list rather than ignored.
        if (stains == null) {
            stains = BloodStains.EMPTY;
        }
        // Replies are budgeted per player
        if (REPLIES.spend(player, player.level().getGameTime(), stains.marks().size())) {
            PacketDistributor.sendToPlayer(player, new BodyPackets.Whole(id, stains));
        }
    }

    static void received(int id) {
        BodySync.REQUESTS.received(id);
    }
}
