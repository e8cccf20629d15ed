/*
 * Serializes a texture batch edit into a length-prefixed binary record (revision, rule count, then
 * each ASCII rule) and deflates it; decode reverses both steps. Decoding bounds every stage:
 * compressed size, inflated size, rule count, rule length and byte range. It also rejects trailing
 * bytes after the stream and after the record, so only input shaped like encode's output is
 * accepted.
 */
package dev.pridaria.flow.geometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Compact compressed wire envelope for large batches of texture-rule edits. */
public final class TextureBatchCodec {
    public static final int MAX_COMPRESSED_BYTES = 30_000;
    /**
     * Equals the largest record decode accepts: 8 bytes of revision, 4 of count, and 4096 rules of
     * a 2-byte length plus 512 bytes each, so 12 + 4096 × 514 = 2,105,356.
     */
    public static final int MAX_EXPANDED_BYTES = 2_105_356;

    private TextureBatchCodec() {
    }

    public static byte[] encode(BloodSettings.TextureBatchEdit edit) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeLong(edit.revision());
            out.writeInt(edit.rules().size());
            for (String rule : edit.rules()) {
                byte[] bytes = rule.getBytes(StandardCharsets.US_ASCII);
                // Each rule carries its own length so decode knows how many bytes belong to it.
                out.writeShort(bytes.length);
                out.write(bytes);
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }

        Deflater deflater = new Deflater();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            deflater.setInput(raw.toByteArray());
            // finish() marks the input complete, so deflate keeps producing output until
            // finished() turns true; a zero return before that is treated as failure instead of
            // looping forever.
            deflater.finish();
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                if (count <= 0) throw new IllegalArgumentException("Incomplete texture batch compression");
                // The cap is checked before each write, so an oversized batch fails during
                // compression rather than after the whole output is built.
                if (compressed.size() + count > MAX_COMPRESSED_BYTES) {
                    throw new IllegalArgumentException("Texture batch is too large to send");
                }
                compressed.write(buffer, 0, count);
            }
            return compressed.toByteArray();
        } finally {
            deflater.end();
        }
    }

    public static BloodSettings.TextureBatchEdit decode(byte[] compressed) {
        // The cap encode enforces also bounds input here, before any inflation work is done.
        if (compressed.length == 0 || compressed.length > MAX_COMPRESSED_BYTES) {
            throw new IllegalArgumentException("Invalid texture batch size");
        }
        Inflater inflater = new Inflater();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            inflater.setInput(compressed);
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count > 0) {
                    if (raw.size() + count > MAX_EXPANDED_BYTES) {
                        throw new IllegalArgumentException("Expanded texture batch is too large");
                    }
                    raw.write(buffer, 0, count);
                } else if (!inflater.finished()) {
                    throw new IllegalArgumentException("Incomplete or unsupported texture batch stream");
                }
            }
            // Bytes after the deflate stream's end would otherwise be silently ignored.
            if (inflater.getRemaining() != 0) {
                throw new IllegalArgumentException("Trailing texture batch stream data");
            }
        } catch (DataFormatException invalid) {
            throw new IllegalArgumentException("Malformed texture batch compression", invalid);
        } finally {
            inflater.end();
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw.toByteArray()))) {
            long revision = in.readLong();
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            int count = in.readInt();
            if (count < 0 || count > 4096) {
                throw new IllegalArgumentException("Invalid texture batch rule count");
            }
            ArrayList<String> rules = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int length = in.readUnsignedShort();
                if (length > 512) {
                    throw new IllegalArgumentException("Texture rule is too long");
                }
                byte[] encoded = new byte[length];
                in.readFully(encoded);
                // Bytes at or above 0x80 are rejected because US-ASCII decoding would replace
                // them, and the string would not re-encode to the bytes received.
                for (byte value : encoded) {
                    if (value < 0) throw new IllegalArgumentException("Noncanonical texture rule encoding");
                }
                rules.add(new String(encoded, StandardCharsets.US_ASCII));
            }
            // available() on the in-memory stream reports exactly the unread bytes, so any surplus
            // after the last rule is caught.
            if (in.available() != 0) throw new IllegalArgumentException("Trailing expanded texture batch data");
            return new BloodSettings.TextureBatchEdit(revision, rules);
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Incomplete texture batch data", invalid);
        }
    }
}
