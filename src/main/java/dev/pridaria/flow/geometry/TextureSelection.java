package dev.pridaria.flow.geometry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loader-independent PNG size reader and exclusive Minecraft-pixel drag conversion. */
public final class TextureSelection {
    private TextureSelection() {}

    /** Positive Minecraft texture dimensions. */
    public record Size(int width, int height) {
        /**
         * Both sides must lie in 1..32768, so zero or negative header values fail.
         */
        public Size { if (width < 1 || height < 1 || width > 32768 || height > 32768) throw new IllegalArgumentException("Invalid texture size"); }
    }
    /** Half-open pixel rectangle. */
    public record Rect(int x0, int y0, int x1, int y1) {
        /** Builds a normalized rule covering this rectangle. */
        public TextureRuleSet.Rule rule(String key, TextureRuleSet.Action action, Size size) {
            return new TextureRuleSet.Rule(key, action, (double)x0 / size.width(), (double)y0 / size.height(),
                    (double)x1 / size.width(), (double)y1 / size.height());
        }
    }

    /** Reads only the PNG signature and IHDR dimensions from an already opened resource stream. */
    public static Size png(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Checks the 8-byte PNG signature, then requires the first chunk to be IHDR with length
        // 13. Width and height follow as big-endian ints.
        if (in.readLong() != -8552249625308161526L || in.readInt() != 13 || in.readInt() != 0x49484452) {
            throw new IOException("Invalid PNG header");
        }
        // Values above 2^31-1 read as negative and are rejected by Size.
        return new Size(in.readInt(), in.readInt());
    }
    /** Whole texture. */
    public static Rect whole(Size size) { return new Rect(0,0,size.width(),size.height()); }
    /**
     * Converts normalized drag endpoints, clamped to {@code [0,1]}, to a pixel rectangle.
     * Endpoint order is irrelevant; every rectangle has at least one pixel.
     */
    public static Rect drag(Size size, double x0, double y0, double x1, double y1) {
        // Floor on the low edge and ceil on the high edge include every touched pixel. With width
        // 16, a drag from 0.1 to 0.3 gives floor(1.6)=1 and ceil(4.8)=5, so [1,5).
        int left = low(Math.min(x0,x1), size.width()), top = low(Math.min(y0,y1), size.height());
        // A zero-width drag still yields one pixel: at 0.5 on width 16 this gives [8,9).
        int right = Math.max(left + 1, high(Math.max(x0,x1), size.width()));
        int bottom = Math.max(top + 1, high(Math.max(y0,y1), size.height()));
        return new Rect(left, top, Math.min(size.width(), right), Math.min(size.height(), bottom));
    }

    private static double unit(double value) {
        // Clamping alone would pass NaN through, because Math.max(0, NaN) is NaN.
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid selection coordinate");
        return Math.max(0, Math.min(1, value));
    }
    /**
     * Capped at size-1 so a drag ending at 1.0 still starts inside the texture.
     */
    private static int low(double value, int size) { return Math.min(size - 1, (int)Math.floor(unit(value) * size)); }
    private static int high(double value, int size) { return Math.min(size, (int)Math.ceil(unit(value) * size)); }
}
