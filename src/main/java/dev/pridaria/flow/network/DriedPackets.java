/*
 * Defines and registers the three dried-stain payloads: client-to-server reports of dried marks
 * and of rinsed moving-block faces, and server-to-client dried tiles for one chunk. Each
 * server-bound payload is handed to DriedGround on the main thread along with the sender, or null
 * when the sender is not a ServerPlayer; tiles go to ClientPackets.dried. Every decoder checks
 * each count against a MOST_ limit before allocating and throws DecoderException on a negative or
 * too large count. The reports decoder also keeps one running pixel total across all reports of a
 * packet, and plane pixel positions travel as zigzag-encoded deltas.
 */
package dev.pridaria.flow.network;

import dev.pridaria.flow.event.DriedGround;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DriedPackets {
    /** Most dried reports one packet may carry. */
    static final int MOST_REPORTS = 512;
    /** Most mosaic planes one report may carry. */
    static final int MOST_PLANES = 64;
    /** Most pixels one plane or moving-face patch may carry. */
    static final int MOST_PLANE_PIXELS = 4096;
    /** Most pixels one packet may carry in total, across every report. */
    static final int MOST_PIXELS = 16384;
    /** Most moving faces one report may contribute a texture patch to. */
    static final int MOST_PART_FACES = 256;

    private DriedPackets() {
    }

    /**
     * Handlers only enqueue work, so the DriedGround and client calls run on the main thread
     * rather than the network thread.
     */
    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Reports.TYPE, Reports.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            DriedGround.reported(player instanceof ServerPlayer serverPlayer ? serverPlayer : null, payload);
        }));
        // ClientPackets.dried drops the tiles when no client level is loaded.
        registrar.playToClient(Tiles.TYPE, Tiles.CODEC, (payload, context) -> context.enqueueWork(() -> ClientPackets.dried(payload)));
        registrar.playToServer(PartsRinsed.TYPE, PartsRinsed.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            DriedGround.partsRinsed(player instanceof ServerPlayer serverPlayer ? serverPlayer : null, payload);
        }));
    }

    /** A dried mark's patch on one face of a moving block: texel indices and their coverage. */
    public record PartFace(long block, int face, int[] texel, byte[] coverage) {
    }

    /**
     * Maps signed ints to unsigned so small negative deltas stay short as varints: 0→0, -1→1, 1→2,
     * -2→3. value >> 31 is all ones for a negative value, so -1 gives (-2) ^ (-1) = 1, while 1
     * gives 2 ^ 0 = 2.
     */
    static int zigzag(int value) {
        return (value << 1) ^ (value >> 31);
    }

    /**
     * Inverse of zigzag: for 3, 3 >>> 1 = 1 and -(3 & 1) = -1 (all ones), so 1 ^ -1 = -2, the
     * value zigzag mapped to 3.
     */
    static int unzigzag(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * One plane of a dried mark: pixel positions with a coverage byte each. On the wire the positions
     * are sent as zigzag-encoded deltas from the previous pixel.
     */
    public record Plane(int frame, long coordinate, int[] x, int[] z, byte[] coverage) {
    }

    /**
     * One dried stain report: its planes, its moving-face patches, its kind and the entity it belongs to.
     */
    public record Report(int id, int parent, List<Plane> planes, List<PartFace> parts, int kind, int entity) {
        /**
         * Kinds are sent as one unsigned byte, and decode rejects any kind above STEPPED.
         */
        public static final int STAIN = 0;
        public static final int BLOOD_PRINT = 1;
        public static final int MUD_PRINT = 2;
        public static final int STEPPED = 3;

        /**
         * Sets kind to STAIN (0) and entity to 0.
         */
        public Report(int id, int parent, List<Plane> planes, List<PartFace> parts) {
            this(id, parent, planes, parts, 0, 0);
        }

        /** A report with no parent and no moving-face patches. */
        public Report(int id, List<Plane> planes) {
            this(id, 0, planes, List.of());
        }

        public Report(int id, List<Plane> planes, List<PartFace> parts) {
            this(id, 0, planes, parts);
        }

        /**
         * Packs {@code across} and {@code forward}, clamped to [-1, 1], and {@code amount}, clamped to
         * [0, 1], into one byte each.
         */
        public static int step(double across, double forward, double amount) {
            // Example: step(0, 1, 0.5) maps across 0 to round(0.5 * 255) = 128, forward 1 to 255
            // and amount 0.5 to 128, giving 0x80FF80.
            return (part(across, -1, 1) << 16) | (part(forward, -1, 1) << 8) | part(amount, 0, 1);
        }

        public static double stepAcross(int id) {
            // Shifts the wanted byte down, and whole masks away the higher bytes; an across byte
            // of 128 decodes to -1 + 128 / 255 * 2 ≈ 0.0039.
            return whole(id >> 16, -1, 1);
        }

        public static double stepForward(int id) {
            return whole(id >> 8, -1, 1);
        }

        public static double stepAmount(int id) {
            return whole(id, 0, 1);
        }

        /** The byte mapping rounds, so encoding a decoded value comes back to the same byte. */
        private static int part(double value, double min, double max) {
            // NaN and infinities fall to the middle of the range, so a non-finite across or
            // forward becomes 0 and a non-finite amount becomes 0.5.
            double kept = Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : (min + max) / 2;
            // kept lies within [min, max], so the result is always 0..255 and fits the byte it is
            // shifted into.
            return (int) Math.round((kept - min) / (max - min) * 0xFF);
        }

        private static double whole(int bits, double min, double max) {
            // The masked byte keeps the result within [min, max]: byte 0 gives min and 255 gives
            // max.
            return min + ((bits & 0xFF) / 255.0) * (max - min);
        }

        /**
         * How many pixels the report carries, counted over every plane and every moving face's patch.
         */
        public int pixels() {
            int pixels = 0;
            // Counts the same lengths decode adds to its running total, so a report this method
            // counts above MOST_PIXELS cannot be decoded.
            for (Plane plane : planes) pixels += plane.x().length;
            for (PartFace part : parts) pixels += part.texel().length;
            return pixels;
        }
    }

    /**
     * Dried stain reports sent from a client to the server.
     */
    public record Reports(List<Report> reports) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Reports> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "dried_reports"));
        /**
         * ofMember pairs the instance encode with the static decode.
         */
        public static final StreamCodec<FriendlyByteBuf, Reports> CODEC = StreamCodec.ofMember(
                Reports::encode, Reports::decode);

        @Override
        public CustomPacketPayload.Type<Reports> type() {
            return TYPE;
        }

        public static Reports decode(FriendlyByteBuf buf) {
            // Both the count and its bounds are checked before the list is allocated, so an
            // oversized count fails without any allocation.
            int count = buf.readVarInt();
            if (count < 0 || count > MOST_REPORTS) throw new DecoderException("Too many dried stains");
            List<Report> reports = new ArrayList<>(count);
            // One total for the whole packet, so MOST_PIXELS caps every report together, not each
            // report alone.
            int pixels = 0;
            for (int i = 0; i < count; i++) {
                // Fields are read in exactly the order encode writes them: id, parent, kind,
                // entity, then the plane count.
                int id = buf.readInt();
                int parent = buf.readInt();
                int kind = buf.readUnsignedByte();
                int entity = buf.readVarInt();
                int planeCount = buf.readVarInt();
                // readUnsignedByte never yields a negative, so only the upper bound needs
                // checking.
                if (kind > Report.STEPPED) throw new DecoderException("Unknown dried stain");
                if (planeCount < 0 || planeCount > MOST_PLANES) throw new DecoderException("Too many planes");
                List<Plane> planes = new ArrayList<>(planeCount);
                for (int p = 0; p < planeCount; p++) {
                    int frame = buf.readUnsignedByte();
                    long coordinate = buf.readLong();
                    int n = buf.readVarInt();
                    // The total is raised before the check, so a plane that would push the packet
                    // past MOST_PIXELS is rejected before its arrays are allocated.
                    pixels += n;
                    if (n < 0 || n > MOST_PLANE_PIXELS || pixels > MOST_PIXELS) throw new DecoderException("Too many dried pixels");
                    int[] x = new int[n];
                    int[] z = new int[n];
                    byte[] coverage = new byte[n];
                    // Deltas restart at (0, 0) for each plane, as in encode, so the first pixel
                    // arrives as its absolute position. Example: pixels (5, 3) then (4, 3) arrive
                    // as deltas (5, 3) and (-1, 0), zigzagged to 10, 6, 1, 0.
                    int ox = 0;
                    int oz = 0;
                    for (int k = 0; k < n; k++) {
                        ox += unzigzag(buf.readVarInt());
                        oz += unzigzag(buf.readVarInt());
                        x[k] = ox;
                        z[k] = oz;
                        coverage[k] = buf.readByte();
                    }
                    planes.add(new Plane(frame, coordinate, x, z, coverage));
                }
                // Moving-face patches follow all planes of the report and share the same pixel
                // total.
                int patches = buf.readVarInt();
                if (patches < 0 || patches > MOST_PART_FACES) throw new DecoderException("Too many moving faces");
                List<PartFace> parts = new ArrayList<>(patches);
                for (int p = 0; p < patches; p++) {
                    long block = buf.readLong();
                    int face = buf.readVarInt();
                    int n = buf.readVarInt();
                    pixels += n;
                    // The same limits as for planes: MOST_PLANE_PIXELS per patch, and the shared
                    // MOST_PIXELS total.
                    if (n < 0 || n > MOST_PLANE_PIXELS || pixels > MOST_PIXELS) throw new DecoderException("Too many dried pixels");
                    int[] texel = new int[n];
                    byte[] coverage = new byte[n];
                    for (int k = 0; k < n; k++) {
                        // Texel indices are absolute varints, with no delta or zigzag coding.
                        texel[k] = buf.readVarInt();
                        coverage[k] = buf.readByte();
                    }
                    parts.add(new PartFace(block, face, texel, coverage));
                }
                reports.add(new Report(id, parent, planes, parts, kind, entity));
            }
            return new Reports(reports);
        }

        public void encode(FriendlyByteBuf buf) {
            // encode checks no limits; a payload over any MOST_ cap is still written, but decode
            // on the other side throws.
            buf.writeVarInt(reports.size());
            for (Report report : reports) {
                buf.writeInt(report.id());
                buf.writeInt(report.parent());
                // writeByte keeps only the low 8 bits, and decode reads them back unsigned.
                buf.writeByte(report.kind());
                buf.writeVarInt(report.entity());
                buf.writeVarInt(report.planes().size());
                for (Plane plane : report.planes()) {
                    // frame is also one byte read back unsigned, so only 0..255 comes back
                    // unchanged.
                    buf.writeByte(plane.frame());
                    buf.writeLong(plane.coordinate());
                    buf.writeVarInt(plane.x().length);
                    int ox = 0;
                    int oz = 0;
                    // Each delta is taken against the previous pixel, and ox and oz move on only
                    // after both are written, mirroring the running sums in decode; z and coverage
                    // must be at least as long as x.
                    for (int k = 0; k < plane.x().length; k++) {
                        buf.writeVarInt(zigzag(plane.x()[k] - ox));
                        buf.writeVarInt(zigzag(plane.z()[k] - oz));
                        ox = plane.x()[k];
                        oz = plane.z()[k];
                        buf.writeByte(plane.coverage()[k]);
                    }
                }
                buf.writeVarInt(report.parts().size());
                for (PartFace part : report.parts()) {
                    buf.writeLong(part.block());
                    buf.writeVarInt(part.face());
                    buf.writeVarInt(part.texel().length);
                    // coverage must be at least as long as texel, since both are indexed by k.
                    for (int k = 0; k < part.texel().length; k++) {
                        buf.writeVarInt(part.texel()[k]);
                        buf.writeByte(part.coverage()[k]);
                    }
                }
            }
        }
    }

    /**
     * Faces of a moving block that a client reports as rinsed.
     */
    public record PartsRinsed(long block, int[] faces) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PartsRinsed> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "dried_parts_rinsed"));
        public static final StreamCodec<FriendlyByteBuf, PartsRinsed> CODEC = StreamCodec.ofMember(
                PartsRinsed::encode, PartsRinsed::decode);
        /** Most rinsed faces one packet may carry. */
        public static final int MOST_FACES = 256;

        @Override
        public CustomPacketPayload.Type<PartsRinsed> type() {
            return TYPE;
        }

        /**
         * Reads the block, then a face count capped at MOST_FACES; faces are plain varints.
         */
        public static PartsRinsed decode(FriendlyByteBuf buf) {
            long block = buf.readLong();
            int count = buf.readVarInt();
            if (count < 0 || count > MOST_FACES) throw new DecoderException("Too many rinsed faces");
            int[] faces = new int[count];
            for (int i = 0; i < count; i++) faces[i] = buf.readVarInt();
            return new PartsRinsed(block, faces);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeLong(block);
            buf.writeVarInt(faces.length);
            for (int face : faces) buf.writeVarInt(face);
        }
    }

    /** Dried tiles for one chunk, with the ids of stains that were retired. */
    public record Tiles(int chunkX, int chunkZ, boolean whole, byte[] tiles, int[] retired) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Tiles> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "dried_tiles"));
        public static final StreamCodec<FriendlyByteBuf, Tiles> CODEC = StreamCodec.ofMember(
                Tiles::encode, Tiles::decode);
        /** Largest tile byte array accepted. */
        public static final int MOST_BYTES = 1_048_576;
        /** Most retired ids one packet may carry. */
        public static final int MOST_RETIRED = 4096;

        @Override
        public CustomPacketPayload.Type<Tiles> type() {
            return TYPE;
        }

        /**
         * readByteArray is given MOST_BYTES as the longest length it accepts, so a longer array
         * fails the decode.
         */
        public static Tiles decode(FriendlyByteBuf buf) {
            int x = buf.readInt();
            int z = buf.readInt();
            boolean whole = buf.readBoolean();
            byte[] tiles = buf.readByteArray(MOST_BYTES);
            int count = buf.readVarInt();
            if (count < 0 || count > MOST_RETIRED) throw new DecoderException("Too many dried drops");
            int[] retired = new int[count];
            // Retired ids are fixed four-byte ints, matching writeInt in encode.
            for (int i = 0; i < count; i++) retired[i] = buf.readInt();
            return new Tiles(x, z, whole, tiles, retired);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(chunkX);
            buf.writeInt(chunkZ);
            buf.writeBoolean(whole);
            buf.writeByteArray(tiles);
            buf.writeVarInt(retired.length);
            for (int id : retired) buf.writeInt(id);
        }
    }
}
