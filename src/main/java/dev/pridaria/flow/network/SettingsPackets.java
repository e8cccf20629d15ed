/*
 * Defines the custom payloads that move blood settings between the two sides: a request with no
 * body, a full snapshot sync, and four kinds of edits for entities, textures, texture batches and
 * texture clears. Each payload record wraps one value and has a StreamCodec that calls the paired
 * static read and write helpers further down, so each writer's field order must match its reader
 * exactly. On read, every counted list passes through count, which checks the length against a
 * limit before any list is allocated. On write, the snapshot writer rejects lists above those same
 * limits.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.TextureBatchCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class SettingsPackets {
    /**
     * Character limit used for rule, key and list strings; readUtf rejects longer strings when
     * decoding. Entity ids use a separate limit of 256.
     */
    private static final int MAX_TEXT = 512;
    /**
     * Upper bound on entity defaults in a snapshot, checked when writing and, through count, when
     * reading.
     */
    private static final int MAX_ENTITIES = 16_384;

    private SettingsPackets() {
    }

    /**
     * Has no fields: encode writes nothing and decode reads nothing, so only the packet type
     * identifies it.
     */
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = typeOf("settings_request");
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                StreamCodec.ofMember(Request::encode, Request::decode);

        static Request decode(FriendlyByteBuf buffer) {
            return new Request();
        }

        void encode(FriendlyByteBuf buffer) {
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Full settings state plus a flag; the snapshot is written first and the reply boolean last.
     */
    public record Sync(BloodSettings.Snapshot state, boolean reply) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = typeOf("settings_sync");
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC =
                StreamCodec.ofMember(Sync::encode, Sync::decode);

        /**
         * Rejects a null snapshot at construction, so encode never has to handle one.
         */
        public Sync {
            Objects.requireNonNull(state);
        }

        public static Sync decode(FriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the snapshot is read before the trailing
            // boolean, matching encode.
            return new Sync(snapshot(buffer), buffer.readBoolean());
        }

        public void encode(FriendlyByteBuf buffer) {
            snapshot(state, buffer);
            buffer.writeBoolean(reply);
        }

        @Override
        public Type<Sync> type() {
            return TYPE;
        }
    }

    public record Entity(BloodSettings.EntityEdit edit) implements CustomPacketPayload {
        public static final Type<Entity> TYPE = typeOf("settings_entity");
        /**
         * The lambdas delegate to the shared static entity helpers; the record constructor rejects
         * a null edit on both the sending and the receiving side.
         */
        public static final StreamCodec<FriendlyByteBuf, Entity> CODEC = StreamCodec.ofMember(
                (value, buffer) -> entity(value.edit, buffer),
                buffer -> new Entity(entity(buffer)));

        public Entity {
            Objects.requireNonNull(edit);
        }

        @Override
        public Type<Entity> type() {
            return TYPE;
        }
    }

    /**
     * Single texture rule edit, encoded by the texture helpers below.
     */
    public record Texture(BloodSettings.TextureEdit edit) implements CustomPacketPayload {
        public static final Type<Texture> TYPE = typeOf("settings_texture");
        public static final StreamCodec<FriendlyByteBuf, Texture> CODEC = StreamCodec.ofMember(
                (value, buffer) -> texture(value.edit, buffer),
                buffer -> new Texture(texture(buffer)));

        public Texture {
            Objects.requireNonNull(edit);
        }

        @Override
        public Type<Texture> type() {
            return TYPE;
        }
    }

    /**
     * The batch is serialized by TextureBatchCodec into one length-prefixed byte array, capped at
     * 30000 bytes when read.
     */
    public record TextureBatch(BloodSettings.TextureBatchEdit edit) implements CustomPacketPayload {
        public static final Type<TextureBatch> TYPE = typeOf("settings_texture_batch");
        public static final StreamCodec<FriendlyByteBuf, TextureBatch> CODEC = StreamCodec.ofMember(
                (value, buffer) -> textureBatch(value.edit, buffer),
                buffer -> new TextureBatch(textureBatch(buffer)));

        public TextureBatch {
            Objects.requireNonNull(edit);
        }

        @Override
        public Type<TextureBatch> type() {
            return TYPE;
        }
    }

    /**
     * Clears up to 64 texture keys at once; the cap is enforced only when decoding.
     */
    public record TextureClear(BloodSettings.TextureClearEdit edit) implements CustomPacketPayload {
        public static final Type<TextureClear> TYPE = typeOf("settings_texture_clear");
        public static final StreamCodec<FriendlyByteBuf, TextureClear> CODEC = StreamCodec.ofMember(
                (value, buffer) -> textureClear(value.edit, buffer),
                buffer -> new TextureClear(textureClear(buffer)));

        public TextureClear {
            Objects.requireNonNull(edit);
        }

        @Override
        public Type<TextureClear> type() {
            return TYPE;
        }
    }

    /**
     * Builds a payload type under the bloodmarks namespace, with T inferred from the assigned
     * field; for example, settings_sync becomes bloodmarks:settings_sync.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("bloodmarks", path));
    }

    /**
     * Reads in the exact order the writer below emits: revision as a VarLong, the editable flag,
     * the colors, nonBleeding, modes and textures lists, then the counted entity defaults.
     */
    public static BloodSettings.Snapshot snapshot(FriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        boolean editable = buffer.readBoolean();
        List<String> colors = strings(buffer);
        List<String> nonBleeding = strings(buffer);
        List<String> modes = strings(buffer);
        List<String> textures = strings(buffer);
        int count = count(buffer, MAX_ENTITIES);
        List<BloodSettings.EntityDefault> defaults = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Left-to-right argument evaluation fixes the read order: id of up to 256 characters,
            // a four-byte color, enabled, then inferred.
            defaults.add(new BloodSettings.EntityDefault(
                    buffer.readUtf(256),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        return new BloodSettings.Snapshot(
                revision, editable, colors, nonBleeding, modes, textures, defaults);
    }

    /**
     * A list over its limit throws partway through, after earlier fields are already in the
     * buffer.
     */
    public static void snapshot(BloodSettings.Snapshot snapshot, FriendlyByteBuf buffer) {
        buffer.writeVarLong(snapshot.revision());
        buffer.writeBoolean(snapshot.editable());
        strings(buffer, snapshot.colors());
        strings(buffer, snapshot.nonBleeding());
        strings(buffer, snapshot.modes());
        strings(buffer, snapshot.textures());
        // Checked here so the reader's count limit never rejects a snapshot this side produced.
        if (snapshot.defaults().size() > MAX_ENTITIES)
            throw new IllegalArgumentException("Too many entity defaults");
        buffer.writeVarInt(snapshot.defaults().size());
        for (BloodSettings.EntityDefault value : snapshot.defaults()) {
            buffer.writeUtf(value.id(), 256);
            buffer.writeInt(value.color());
            buffer.writeBoolean(value.enabled());
            buffer.writeBoolean(value.inferred());
        }
    }

    /**
     * Reads revision, id, mode, optional color, then the reset flag. Mode travels as its enum
     * ordinal, so reordering Mode constants changes what a received value means.
     */
    public static BloodSettings.EntityEdit entity(FriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        String id = buffer.readUtf(256);
        BloodSettings.Mode mode = buffer.readEnum(BloodSettings.Mode.class);
        // A presence flag precedes the color: null costs one byte, while a color such as 0xFF0000
        // costs the flag plus four bytes.
        Integer color = buffer.readBoolean() ? buffer.readInt() : null;
        boolean reset = buffer.readBoolean();
        return new BloodSettings.EntityEdit(revision, id, mode, color, reset);
    }

    /**
     * Mirrors the reader above; any field added here must be read at the same position.
     */
    public static void entity(BloodSettings.EntityEdit edit, FriendlyByteBuf buffer) {
        buffer.writeVarLong(edit.revision());
        buffer.writeUtf(edit.id(), 256);
        buffer.writeEnum(edit.mode());
        buffer.writeBoolean(edit.color() != null);
        if (edit.color() != null) buffer.writeInt(edit.color());
        buffer.writeBoolean(edit.reset());
    }

    /**
     * Reads revision, rule, remove and resetTexture in that order, since arguments evaluate left
     * to right.
     */
    public static BloodSettings.TextureEdit texture(FriendlyByteBuf buffer) {
        return new BloodSettings.TextureEdit(
                buffer.readVarLong(),
                buffer.readUtf(MAX_TEXT),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    /**
     * Mirrors the reader above, field for field.
     */
    public static void texture(BloodSettings.TextureEdit edit, FriendlyByteBuf buffer) {
        buffer.writeVarLong(edit.revision());
        buffer.writeUtf(edit.rule(), MAX_TEXT);
        buffer.writeBoolean(edit.remove());
        buffer.writeBoolean(edit.resetTexture());
    }

    /**
     * Reads the batch as one byte array of at most 30000 bytes and hands it to TextureBatchCodec.
     */
    public static BloodSettings.TextureBatchEdit textureBatch(FriendlyByteBuf buffer) {
        byte[] bytes = buffer.readByteArray(30000);
        // Any byte left after the array is rejected, so this payload must end the buffer and
        // cannot be followed by other fields.
        if (buffer.readableBytes() != 0)
            throw new IllegalArgumentException("Trailing texture batch packet data");
        return TextureBatchCodec.decode(bytes);
    }

    /**
     * Encodes the edit with TextureBatchCodec and writes the bytes behind a VarInt length prefix.
     */
    public static void textureBatch(
            BloodSettings.TextureBatchEdit edit,
            FriendlyByteBuf buffer) {
        buffer.writeByteArray(TextureBatchCodec.encode(edit));
    }

    /**
     * Reads revision, then up to 64 keys, then the block flag last.
     */
    public static BloodSettings.TextureClearEdit textureClear(FriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        // A count outside 0 to 64 throws before the list is allocated.
        int count = count(buffer, 64);
        List<String> keys = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
            keys.add(buffer.readUtf(MAX_TEXT));
        // The block flag is read after the keys, matching the writer's order.
        return new BloodSettings.TextureClearEdit(revision, keys, buffer.readBoolean());
    }

    /**
     * Writes the key count as a VarInt before the keys; the reader accepts at most 64 of them.
     */
    public static void textureClear(BloodSettings.TextureClearEdit edit, FriendlyByteBuf buffer) {
        buffer.writeVarLong(edit.revision());
        buffer.writeVarInt(edit.keys().size());
        for (String key : edit.keys()) buffer.writeUtf(key, MAX_TEXT);
        buffer.writeBoolean(edit.block());
    }

    /**
     * Reads a VarInt count between 0 and 4096, followed by that many strings of up to MAX_TEXT
     * characters.
     */
    private static List<String> strings(FriendlyByteBuf buffer) {
        int count = count(buffer, 4096);
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) values.add(buffer.readUtf(MAX_TEXT));
        return values;
    }

    /**
     * Writer for the same format; a list of 4097 entries throws before any part of that list is
     * written.
     */
    private static void strings(FriendlyByteBuf buffer, List<String> values) {
        if (values.size() > 4096) throw new IllegalArgumentException("Too many settings rules");
        buffer.writeVarInt(values.size());
        for (String value : values) buffer.writeUtf(value, MAX_TEXT);
    }

    /**
     * Reads a VarInt length and rejects it when negative or above limit; with limit 64, a read of
     * 65 throws. Callers size their ArrayList from the result only after it passes.
     */
    private static int count(FriendlyByteBuf buffer, int limit) {
        int count = buffer.readVarInt();
        if (count < 0 || count > limit) throw new IllegalArgumentException("Invalid settings count");
        return count;
    }
}
