/*
 * Classifies a texture as fire either by its resource path or by sampling its animation frames.
 * knownFlame accepts a fixed set of vanilla paths outright. Otherwise flame samples up to eight
 * evenly spaced played frames, skips repeats, and passes each frame's tile to candidate, which
 * scans at most a 64 by 64 grid of samples and tests coverage, row width, dark share, bounding-box
 * fill, brightness by half and colour shares. A fire word in the file name relaxes several of
 * these tests.
 */
package dev.pridaria.flow.geometry;

import java.util.Locale;
import java.util.function.IntBinaryOperator;

/**
 * Decides whether a texture is a fire or flame animation, either from its vanilla name or from the
 * colours and shape of its sampled frames.
 */
public final class FireTextureClassifier {
    /**
     * Caps the sample grid per axis, so a larger tile is read at the centres of 64 evenly sized
     * cells rather than at every pixel.
     */
    private static final int SIDE = 64;
    private static final int FRAMES = 8;

    private FireTextureClassifier() {
    }

    /** The vanilla fire and flame textures, accepted without their pixels. */
    public static boolean knownFlame(final String texture) {
        if (texture == null || !texture.startsWith("minecraft:")) {
            return false;
        }
        // The "textures/" prefix and ".png" suffix are both optional, so
        // "minecraft:textures/block/fire_0.png" and "minecraft:block/fire_0" reduce to the same
        // path.
        String path = texture.substring("minecraft:".length());
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - ".png".length());
        }
        return switch (path) {
            case "block/fire_0", "block/fire_1", "block/soul_fire_0", "block/soul_fire_1", "block/campfire_fire",
                    "block/soul_campfire_fire" -> true;
            default -> false;
        };
    }

    /** Whether the file name holds the word fire, flame or flames. */
    private static boolean flameName(final String texture) {
        if (texture == null) {
            return false;
        }
        String path = texture.toLowerCase(Locale.ROOT);
        // With no slash, lastIndexOf gives -1 and the whole string is kept.
        final int slash = path.lastIndexOf('/');
        path = path.substring(slash + 1);
        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - ".png".length());
        }
        // Splitting on anything that is not a letter isolates words: "blue_flame2" yields "blue"
        // and "flame", while "fireball" stays one token and does not match.
        for (final String token : path.split("[^a-z]+")) {
            if (token.equals("fire") || token.equals("flame") || token.equals("flames")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the sampled frames read as fire texture. Known vanilla fire is accepted without
     * looking; anything else needs an eligible geometry and at least three fifths of its distinct
     * sampled frames to look like a flame.
     */
    public static boolean flame(
        final String texture,
        final int tileW,
        final int tileH,
        final int imageW,
        final int imageH,
        final int animationFrames,
        final int[] frames,
        final IntBinaryOperator rgbaAt
    ) {
        if (knownFlame(texture)) {
            return true;
        }
        if (tileW <= 0 || tileH <= 0 || imageW < tileW || imageH < tileH || rgbaAt == null) {
            return false;
        }
        // A texture with one or no animation frames is judged on frame 0 alone, whatever the
        // frames array holds.
        final int[] played = animationFrames <= 1 ? new int[] {0} : frames;
        if (played == null || played.length == 0) {
            return false;
        }
        final boolean named = flameName(texture);
        // A named flame may be a single frame; without the name the texture must be animated
        // with at least two played frames.
        if (!named && (animationFrames <= 1 || played.length < 2)) {
            return false;
        }
        final int columns = imageW / tileW;
        final int rows = imageH / tileH;

        final int samples = Math.min(FRAMES, played.length);
        int sampled = 0;
        int accepted = 0;
        final int[] checked = new int[samples];
        for (int i = 0; i < samples; i++) {
            // Spreads the samples from the first played entry to the last: with 20 played entries
            // and 8 samples, i = 1 picks entry 19 / 7 = 2 and i = 7 picks entry 19.
            final int sequence = samples == 1 ? 0 : (int) ((long) i * (played.length - 1) / (samples - 1));
            final int frame = played[sequence];
            // A frame outside the sheet rejects the whole texture rather than being skipped.
            if (frame < 0 || frame >= (long) columns * rows) {
                return false;
            }
            boolean duplicate = false;
            for (int j = 0; j < sampled; j++) {
                if (checked[j] == frame) {
                    duplicate = true;
                }
            }
            if (duplicate) {
                continue;
            }
            checked[sampled++] = frame;
            // Frames are laid out row by row: with 4 columns, frame 6 sits at column 2 of row 1.
            final int left = frame % columns * tileW;
            final int top = frame / columns * tileH;
            if (candidate(tileW, tileH, left, top, rgbaAt, named)) {
                accepted++;
            }
        }
        // Repeated frames count once, so an unnamed texture whose samples hit a single frame
        // fails. With 5 distinct frames, 3 accepted gives 15 >= 15 and passes.
        return sampled > 0
            && (named || sampled >= 2)
            && accepted * 5 >= sampled * 3;
    }

    private static boolean candidate(
        final int tileW,
        final int tileH,
        final int left,
        final int top,
        final IntBinaryOperator rgbaAt,
        final boolean named
    ) {
        final int sideW = Math.min(SIDE, tileW);
        final int sideH = Math.min(SIDE, tileH);
        int total = 0;
        int warm = 0;
        int cool = 0;
        int white = 0;
        int accent = 0;
        int dark = 0;
        int widestRun = 0;
        int minimumX = sideW;
        int minimumY = sideH;
        int maximumX = -1;
        int maximumY = -1;
        int upper = 0;
        int lower = 0;
        double upperBrightness = 0;
        double lowerBrightness = 0;

        for (int y = 0; y < sideH; y++) {
            int run = 0;
            // Reads each sample at its cell's centre: with tileH 128 and sideH 64, row y reads
            // source row 2y + 1; with tileH 16 and sideH 16, row y reads row y.
            final int sourceY = top + (int) ((long) (y * 2 + 1) * tileH / (sideH * 2));
            for (int x = 0; x < sideW; x++) {
                final int sourceX = left + (int) ((long) (x * 2 + 1) * tileW / (sideW * 2));
                final int argb = rgbaAt.applyAsInt(sourceX, sourceY);
                // Alpha is taken from the top byte, red from the lowest and blue from the third.
                // Samples below half alpha are skipped and never enter any count.
                final int alpha = argb >>> 24;
                if (alpha < 0x80) {
                    continue;
                }
                final int red = argb & 0xff;
                final int green = argb >>> 8 & 0xff;
                final int blue = argb >>> 16 & 0xff;
                final int brightest = Math.max(red, Math.max(green, blue));
                // A pixel can be hot, soul and core at once; accent counts it only once.
                final boolean hot = red >= 100 && green >= 40 && red >= green * 0.85 && red >= blue * 1.3;
                final boolean soul = Math.max(green, blue) >= 100
                    && green >= 40
                    && blue >= red * 1.2
                    && green >= red * 1.2
                    && green >= blue * 0.75;
                final boolean core = Math.min(red, Math.min(green, blue)) >= 180;

                if (hot) {
                    warm++;
                }
                if (soul) {
                    cool++;
                }
                if (core) {
                    white++;
                }
                if (hot || soul || core) {
                    accent++;
                }
                if (brightest < 100) {
                    dark++;
                }
                total++;
                // run is never reset within a row, so it counts every opaque sample in the row,
                // gaps included.
                run++;
                minimumX = Math.min(minimumX, x);
                maximumX = Math.max(maximumX, x);
                minimumY = Math.min(minimumY, y);
                maximumY = Math.max(maximumY, y);
                final double brightness = (red + green + blue) / 3.0;
                // For sideH 16, rows 0 to 7 fall in the upper half.
                if (y * 2 < sideH) {
                    upper++;
                    upperBrightness += brightness;
                } else {
                    lower++;
                    lowerBrightness += brightness;
                }
            }
            widestRun = Math.max(widestRun, run);
        }
        final double totalCoverage = (double) total / (sideW * sideH);
        // Both halves must hold opaque samples, which also keeps the brightness averages below
        // from dividing by zero.
        if (totalCoverage < 0.20 || totalCoverage > 0.85 || upper == 0 || lower == 0) {
            return false;
        }
        // A flame has at least one row spanning most of the frame and almost no dark pixels.
        if (widestRun < sideW * 0.55 || dark > total * 0.05) {
            return false;
        }
        // total is positive here, so the bounding box is valid; this is the share of that box that
        // is opaque.
        final double footprint = (double) total / ((maximumX - minimumX + 1) * (maximumY - minimumY + 1));
        if (footprint < 0.45 || footprint > 0.95) {
            return false;
        }
        // The lower half of a flame is clearly brighter than its upper half.
        if (lowerBrightness / lower - upperBrightness / upper < 22.0) {
            return false;
        }
        // With 200 opaque samples, the first case needs 180 accent samples and 120 of one hue. The
        // named case needs 16 near-white and 120 accent samples.
        return accent >= total * 0.90 && Math.max(warm, cool) >= total * 0.60
            || named && white >= total * 0.08 && accent >= total * 0.60;
    }
}
