/*
 * Builds per-cell alpha masks of animated sprite sheets from a pixel sampler supplied by the
 * caller. read locates each requested frame in the sheet grid and maps every mask cell to the
 * block of source pixels it covers. It keeps the lowest alpha and, when downscaled, the lowest
 * opaque fraction across those frames. playback calls read once per frame and folds the results
 * into a layout mask by per-cell maximum, so the layout is filled wherever any frame is.
 */
package dev.pridaria.flow.geometry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/**
 * 精灵图的按格掩膜: alpha 为每格所覆盖源像素 (跨所选各帧) 的最小 alpha; cover 为每格中
 * alpha≥128 的像素比例 (0..255, 跨帧取最小)。未缩放时 cover 与 alpha 是同一数组。
 */
public record AnimatedSpriteMask(byte[] alpha, int width, int height, byte[] cover) {

    /** cover 与 alpha 共用同一数组的便捷构造。 */
    public AnimatedSpriteMask(byte[] alpha, int width, int height) {
        this(alpha, width, height, alpha);
    }

    /** 各帧掩膜, 以及所有帧逐格取最大合并而成的布局掩膜。 */
    public record Playback(AnimatedSpriteMask layout, Map<Integer, AnimatedSpriteMask> frames) {
        /**
         * layout is compared with the equals of AnimatedSpriteMask below, and frames with
         * Map.equals.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Playback that
                    && (layout == that.layout || layout != null && layout.equals(that.layout))
                    && (frames == that.frames || frames != null && frames.equals(that.frames));
        }

        @Override
        public int hashCode() {
            return (layout == null ? 0 : layout.hashCode()) * 31 + (frames == null ? 0 : frames.hashCode());
        }
    }

    public static Playback playback(int frameWidth, int frameHeight, int textureWidth, int textureHeight,
                                    int textureFrames, int[] orderedFrames, IntBinaryOperator sample) {
        // maxWidth 0 means only the 256 cap applies.
        return playback(frameWidth, frameHeight, textureWidth, textureHeight, textureFrames, orderedFrames, sample, 0);
    }

    public static Playback playback(int frameWidth, int frameHeight, int textureWidth, int textureHeight,
                                    int textureFrames, int[] orderedFrames, IntBinaryOperator sample, int maxWidth) {
        Map<Integer, AnimatedSpriteMask> frames = new LinkedHashMap<>();
        // With an empty frame list, read returns an all-zero mask of the final size, which is the
        // starting point for the per-cell maxima.
        AnimatedSpriteMask first = read(
                frameWidth, frameHeight, textureWidth, textureHeight, new int[]{}, sample, maxWidth);
        // A sheet with one frame uses frame 0 and ignores orderedFrames.
        for (int frame : textureFrames == 1 ? new int[]{0} : orderedFrames) {
            AnimatedSpriteMask mask = read(frameWidth, frameHeight, textureWidth, textureHeight, new int[]{frame}, sample, maxWidth);
            frames.put(frame, mask);
            // When the mask is unscaled, cover and alpha are the same array, so the second max
            // repeats the first on the same cell.
            for (int cell = 0; cell < first.alpha.length; cell++) {
                first.alpha[cell] = (byte) Math.max(first.alpha[cell] & 0xff, mask.alpha[cell] & 0xff);
                first.cover[cell] = (byte) Math.max(first.cover[cell] & 0xff, mask.cover[cell] & 0xff);
            }
        }
        // The copy is unmodifiable. A repeated frame number keeps one entry, and it leaves the
        // layout unchanged because taking a maximum twice gives the same result.
        return new Playback(first, Map.copyOf(frames));
    }

    public static AnimatedSpriteMask read(int frameWidth, int frameHeight, int textureWidth, int textureHeight,
                                          int[] stateFrames, IntBinaryOperator sample) {
        return read(frameWidth, frameHeight, textureWidth, textureHeight, stateFrames, sample, 0);
    }

    /**
     * 掩膜边长上限 256。maxWidth>0 时按整数步长缩小, 使长边不超过 maxWidth; 0 = 只用上限 256。
     * 没有帧或有帧号越界时返回全空掩膜。
     */
    public static AnimatedSpriteMask read(int frameWidth, int frameHeight, int textureWidth, int textureHeight,
                                          int[] stateFrames, IntBinaryOperator sample, int maxWidth) {
        if (frameWidth <= 0 || frameHeight <= 0 || textureWidth < frameWidth || textureHeight < frameHeight) {
            throw new IllegalArgumentException("Invalid sprite dimensions");
        }
        int width = Math.min(256, frameWidth);
        int height = Math.min(256, frameHeight);
        if (maxWidth > 0) {
            // Ceiling division: a 40×24 frame with maxWidth 16 gives scale 3 and a 14×8 mask.
            int scale = (Math.max(frameWidth, frameHeight) + maxWidth - 1) / maxWidth;
            width = (frameWidth + scale - 1) / scale;
            height = (frameHeight + scale - 1) / scale;
        }
        byte[] alpha = new byte[width * height];
        // Sharing one array when the mask matches the frame size means cover then holds minimum
        // alpha, not an opaque fraction.
        byte[] cover = width == frameWidth && height == frameHeight ? alpha : new byte[alpha.length];
        // Frames fill the sheet row by row in whole-frame steps; leftover pixels at the right or
        // bottom edge belong to no frame.
        int columns = textureWidth / frameWidth;
        int rows = textureHeight / frameHeight;
        if (stateFrames.length == 0) {
            return new AnimatedSpriteMask(alpha, width, height, cover);
        }
        for (int frame : stateFrames) {
            // The long cast keeps columns * rows from overflowing on very large sheets.
            if (frame < 0 || frame >= (long) columns * rows) {
                return new AnimatedSpriteMask(alpha, width, height, cover);
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int minAlpha = 255;
                int minCover = 255;
                // 该格在帧内所覆盖的源像素区间 [px0, px1) × [py0, py1)
                int px0 = x * frameWidth / width, px1 = (int) (((long) (x + 1) * frameWidth + width - 1) / width);
                int py0 = y * frameHeight / height, py1 = (int) (((long) (y + 1) * frameHeight + height - 1) / height);
                for (int frame : stateFrames) {
                    // Row-major placement: frame 5 with 3 columns sits at column 2, row 1.
                    int ox = (frame % columns) * frameWidth;
                    int oy = (frame / columns) * frameHeight;
                    int cellMin = 255;
                    int opaque = 0;
                    if (cover == alpha) {
                        // 未缩放: 只需最小 alpha, 遇到 0 即可停止
                        boolean done = false;
                        for (int py = py0; py < py1 && !done; py++) {
                            for (int px = px0; px < px1; px++) {
                                // Only the low 8 bits of a sample count. Once the minimum is 0 it
                                // cannot fall further.
                                cellMin = Math.min(cellMin, sample.applyAsInt(ox + px, oy + py) & 0xff);
                                if (cellMin == 0) { done = true; break; }
                            }
                        }
                    } else {
                        // 缩放: cover 需要数满整格, 不能提前停止
                        for (int py = py0; py < py1; py++) {
                            for (int px = px0; px < px1; px++) {
                                int a = sample.applyAsInt(ox + px, oy + py) & 0xff;
                                cellMin = Math.min(cellMin, a);
                                if (a >= 128) opaque++;
                            }
                        }
                    }
                    minAlpha = Math.min(minAlpha, cellMin);
                    if (cover != alpha) {
                        // The fraction is rounded to 0..255: 5 opaque pixels out of 9 give
                        // round(141.7) = 142.
                        minCover = Math.min(minCover, (int) Math.round(255.0 * opaque / Math.max(1, (px1 - px0) * (py1 - py0))));
                    }

                    // Once both minima are 0, later frames cannot lower them, so the loop stops.
                    if (minAlpha == 0 && (cover == alpha || minCover == 0)) {
                        break;
                    }
                }
                alpha[y * width + x] = (byte) minAlpha;
                if (cover != alpha) {
                    cover[y * width + x] = (byte) minCover;
                }
            }
        }
        return new AnimatedSpriteMask(alpha, width, height, cover);
    }

    @Override
    public boolean equals(Object other) {
        // Arrays compare with Object.equals, which is reference identity, so masks are equal only
        // when they hold the same array instances; hashCode uses the matching identity hashes.
        return other instanceof AnimatedSpriteMask that
                && (alpha == that.alpha || alpha != null && alpha.equals(that.alpha))
                && width == that.width && height == that.height
                && (cover == that.cover || cover != null && cover.equals(that.cover));
    }

    @Override
    public int hashCode() {
        return (((alpha == null ? 0 : alpha.hashCode()) * 31 + width) * 31 + height) * 31
                + (cover == null ? 0 : cover.hashCode());
    }
}
