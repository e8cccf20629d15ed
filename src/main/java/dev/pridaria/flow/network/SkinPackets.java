/*
 * Defines two mask payloads: Upload carries width, height and packed bits, and Sync puts a player
 * UUID in front of the same three fields. Both write width and height as VarInts and the bits as a
 * length-prefixed array. Decode reads them back in the same order, with the array capped at 32768
 * bytes.
 */
package dev.pridaria.flow.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Network packets for uploaded skin-mask shapes. */
public final class SkinPackets {
    private SkinPackets() {
    }

    /** Client → server: a player's own skin mask. */
    public record Upload(int width, int height, byte[] bits) implements CustomPacketPayload {
        public static final Type<Upload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("bloodmarks", "skin_mask_upload"));
        public static final StreamCodec<FriendlyByteBuf, Upload> CODEC =
                StreamCodec.ofMember(Upload::encode, Upload::decode);

        /**
         * Arguments are read left to right: width, height, then the byte array. An array longer
         * than 32768 bytes throws.
         */
        static Upload decode(FriendlyByteBuf buffer) {
            return new Upload(buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readByteArray(32768));
        }

        /**
         * Must write in the same order decode reads.
         */
        void encode(FriendlyByteBuf buffer) {
            buffer.writeVarInt(width);
            buffer.writeVarInt(height);
            buffer.writeByteArray(bits);
        }

        @Override
        public Type<Upload> type() {
            return TYPE;
        }
    }

    /** Server → clients: relay a player's uploaded mask. */
    public record Sync(UUID player, int width, int height, byte[] bits)
            implements CustomPacketPayload {
        public static final Type<Sync> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("bloodmarks", "skin_mask_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC =
                StreamCodec.ofMember(Sync::encode, Sync::decode);

        /**
         * Reads the 16-byte UUID first, then the same width, height and bits layout as Upload.
         */
        static Sync decode(FriendlyByteBuf buffer) {
            return new Sync(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readByteArray(32768));
        }

        /**
         * Field order mirrors decode, with the UUID first.
         */
        void encode(FriendlyByteBuf buffer) {
            buffer.writeUUID(player);
            buffer.writeVarInt(width);
            buffer.writeVarInt(height);
            buffer.writeByteArray(bits);
        }

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }
}
