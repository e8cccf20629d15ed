/*
 * Builds a per-texel mask for an effect texture sheet that marks which texture coordinates are
 * blocked, sized to one frame and capped at 128 by 128 texels. read stops early in three cases:
 * invalid sizes give a 1x1 allowed mask, names accepted by FireTextureClassifier.knownFlame or
 * knownLiquid block everything, and painting, mob effect, gui and icon paths block nothing.
 * Otherwise it samples up to eight distinct animation frames and ORs colour and motion flags per
 * texel. It then picks hazard colour classes from the name hint and from counts of motion,
 * outlines, transparency and brightness, and blocks texels that carry a picked class. For warm or
 * cool picks it also spreads the block over connected bright core texels.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntBinaryOperator;
import java.util.regex.Pattern;

public final class EffectTextureClassifier
{
    /**
     * Cap on the mask's side length; larger frames are sampled at cell centres instead of being
     * stored at full size.
     */
    private static final int SIDE = 128;
    /**
     * Most distinct sheet frames sampled for one texture.
     */
    private static final int FRAMES = 8;

    /**
     * Per-texel bit flags held in a byte: WARM, COOL, ACID and BLUE are colour classes that can be
     * selected and blocked, CORE marks near-white texels, MOVED marks a colour change from the
     * first sampled frame and OUTLINE a visibility change from it.
     */
    private static final int WARM = 1;
    private static final int COOL = 2;
    private static final int ACID = 4;
    private static final int CORE = 8;
    private static final int BLUE = 16;
    private static final int MOVED = 32;
    private static final int OUTLINE = 64;
    /**
     * Only these classes are considered for selection; CORE, MOVED and OUTLINE only feed the
     * counts and the flood fill.
     */
    private static final int[] TYPES = {WARM, COOL, ACID, BLUE};
    /**
     * Matches poison or toxic only as a whole token bounded by the string ends or by an
     * underscore, hyphen or dot, so poison_cloud matches and poisonous does not.
     */
    private static final Pattern TOXIC_HINT = Pattern.compile(
        ".*(?:^|[_\\-.])(?:poison|toxic)(?:[_\\-.]|$).*"
    );

    private EffectTextureClassifier()
    {
    }

    /**
     * blocked is row-major with width times height entries, true where the texel is blocked;
     * frameWidth and frameHeight keep the source frame size.
     */
    public record Mask(int width, int height, int frameWidth, int frameHeight, boolean[] blocked)
    {
        public boolean allowed(double u, double v)
        {
            // NaN or infinite coordinates count as not allowed.
            if (!Double.isFinite(u) || !Double.isFinite(v))
            {
                return false;
            }

            // Coordinates wrap, so any finite u and v land in the grid; with width 16, u 1.25
            // floors to 20 and maps to column 4, and u -0.1 floors to -2, which floorMod turns
            // into column 14.
            int x = Math.floorMod((int) Math.floor(u * this.width), this.width);
            int y = Math.floorMod((int) Math.floor(v * this.height), this.height);
            return !this.blocked[y * this.width + x];
        }

        @Override
        public boolean equals(Object other)
        {
            // The blocked check uses array equals, which is identity, so masks with equal contents
            // in different arrays are unequal; hashCode uses the array's identity hash to stay
            // consistent with this.
            return other instanceof Mask mask
                && this.width == mask.width
                && this.height == mask.height
                && this.frameWidth == mask.frameWidth
                && this.frameHeight == mask.frameHeight
                && (this.blocked == mask.blocked || this.blocked != null && this.blocked.equals(mask.blocked));
        }

        @Override
        public int hashCode()
        {
            int result = this.width;
            result = 31 * result + this.height;
            result = 31 * result + this.frameWidth;
            result = 31 * result + this.frameHeight;
            return 31 * result + (this.blocked == null ? 0 : this.blocked.hashCode());
        }
    }

    /**
     * True only for the water and lava still and flow textures in the minecraft namespace, with
     * the textures/ prefix and .png suffix optional; minecraft:textures/block/lava_flow.png
     * reduces to block/lava_flow and matches, while null or any other namespace gives false.
     */
    public static boolean knownLiquid(String texture)
    {
        if (texture == null || !texture.startsWith("minecraft:"))
        {
            return false;
        }

        String path = texture.substring("minecraft:".length());
        if (path.startsWith("textures/"))
        {
            path = path.substring("textures/".length());
        }
        if (path.endsWith(".png"))
        {
            path = path.substring(0, path.length() - ".png".length());
        }
        return path.equals("block/water_still")
            || path.equals("block/water_flow")
            || path.equals("block/lava_still")
            || path.equals("block/lava_flow");
    }

    /**
     * Returns class bits suggested by the lowercased file name after the last slash; in read a
     * hinted class is picked once at least one texel also carries that colour.
     */
    private static int hint(String texture)
    {
        if (texture == null)
        {
            return 0;
        }

        String path = texture.toLowerCase(Locale.ROOT);
        path = path.substring(path.lastIndexOf('/') + 1);
        int result = 0;
        // Fire-like names set both WARM and COOL; firework is excluded, and magma must be the
        // whole name or be followed by a dot.
        if ((path.contains("fire") && !path.contains("firework"))
            || path.contains("flame")
            || path.contains("ember")
            || path.contains("molten")
            || path.equals("magma")
            || path.startsWith("magma.")
            || path.contains("lava"))
        {
            result |= WARM | COOL;
        }
        if (path.contains("water")
            || path.contains("liquid")
            || path.contains("fluid"))
        {
            result |= COOL | ACID;
        }
        // Water names add BLUE on top of COOL and ACID.
        if (path.contains("water"))
        {
            result |= BLUE;
        }
        if (path.contains("acid") || TOXIC_HINT.matcher(path).matches())
        {
            result |= COOL | ACID;
        }
        return result;
    }

    public static Mask read(
        String texture,
        int frameWidth,
        int frameHeight,
        int sheetWidth,
        int sheetHeight,
        int animationFrames,
        int[] frameOrder,
        IntBinaryOperator pixels
    )
    {
        // Passing null makes the private read run flame detection itself.
        return read(
            texture,
            frameWidth,
            frameHeight,
            sheetWidth,
            sheetHeight,
            animationFrames,
            frameOrder,
            pixels,
            null
        );
    }

    public static Mask read(
        String texture,
        int frameWidth,
        int frameHeight,
        int sheetWidth,
        int sheetHeight,
        int animationFrames,
        int[] frameOrder,
        IntBinaryOperator pixels,
        boolean wholeFlame
    )
    {
        // Boxing the flag selects the private overload with a forced answer in place of flame
        // detection.
        return read(
            texture,
            frameWidth,
            frameHeight,
            sheetWidth,
            sheetHeight,
            animationFrames,
            frameOrder,
            pixels,
            (Boolean) wholeFlame
        );
    }

    private static Mask read(
        String texture,
        int frameWidth,
        int frameHeight,
        int sheetWidth,
        int sheetHeight,
        int animationFrames,
        int[] frameOrder,
        IntBinaryOperator pixels,
        Boolean forcedFlame
    )
    {
        // Frames must fit inside the sheet; invalid input yields a 1x1 mask whose single texel is
        // allowed.
        if (frameWidth <= 0
            || frameHeight <= 0
            || sheetWidth < frameWidth
            || sheetHeight < frameHeight
            || pixels == null)
        {
            return new Mask(1, 1, 1, 1, new boolean[1]);
        }

        int width = Math.min(SIDE, frameWidth);
        int height = Math.min(SIDE, frameHeight);
        boolean[] blocked = new boolean[width * height];
        if (FireTextureClassifier.knownFlame(texture) || knownLiquid(texture))
        {
            Arrays.fill(blocked, true);
            return new Mask(width, height, frameWidth, frameHeight, blocked);
        }

        if (texture != null)
        {
            // Drops everything up to the first colon, or nothing when there is none, so namespaced
            // and bare names are checked the same way.
            String resource = texture.substring(texture.indexOf(':') + 1);
            if (resource.startsWith("textures/"))
            {
                resource = resource.substring("textures/".length());
            }
            // These categories are never blocked, whatever their pixels are.
            if (resource.startsWith("painting/")
                || resource.startsWith("mob_effect/")
                || resource.startsWith("gui/")
                || resource.startsWith("icon/"))
            {
                return new Mask(width, height, frameWidth, frameHeight, blocked);
            }
        }

        // A single-frame texture always uses sheet frame 0; an animated one with a null or empty
        // order is left fully allowed.
        int[] actualOrder = animationFrames <= 1 ? new int[] {0} : frameOrder;
        if (actualOrder == null || actualOrder.length == 0)
        {
            return new Mask(width, height, frameWidth, frameHeight, blocked);
        }

        // An explicit flag from the public overload wins over FireTextureClassifier.flame; a true
        // result blocks the whole frame.
        boolean wholeEffect = forcedFlame != null
            ? forcedFlame.booleanValue()
            : FireTextureClassifier.flame(
            texture,
            frameWidth,
            frameHeight,
            sheetWidth,
            sheetHeight,
            animationFrames,
            actualOrder,
            pixels
        );

        if (wholeEffect)
        {
            Arrays.fill(blocked, true);
            return new Mask(width, height, frameWidth, frameHeight, blocked);
        }

        // Frames sit row-major in a grid of columns by rows.
        int columns = sheetWidth / frameWidth;
        int rows = sheetHeight / frameHeight;
        int[] tint = new int[width * height];
        byte[] flags = new byte[width * height];
        int[] used = new int[Math.min(FRAMES, actualOrder.length)];
        int usedCount = 0;
        // Sample up to FRAMES frames spread evenly over the playback order
        for (int slot = 0; slot < used.length; slot++)
        {
            // Spreads slots evenly from the first to the last order entry; with 20 entries and 8
            // slots the indices are 0, 2, 5, 8, 10, 13, 16 and 19.
            int sequenceAt = used.length == 1 ? 0 : (int) ((long) slot * (actualOrder.length - 1) / (used.length - 1));
            int sheetFrame = actualOrder[sequenceAt];
            // Out-of-grid and already sampled frames are skipped without refilling the slot, so
            // usedCount can end below used.length.
            if (sheetFrame < 0 || sheetFrame >= columns * (long) rows)
            {
                continue;
            }

            boolean unique = true;
            for (int i = 0; i < usedCount; i++)
            {
                if (used[i] == sheetFrame)
                {
                    unique = false;
                }
            }
            if (!unique)
            {
                continue;
            }

            used[usedCount++] = sheetFrame;
            // Example: with 4 columns and 16 pixel frames, frame 6 starts at left 32 and top 16.
            int left = sheetFrame % columns * frameWidth;
            int top = sheetFrame / columns * frameHeight;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Reads the centre of each mask cell; a 256-wide frame in 128 cells reads x 1,
                    // 3, 5 and so on, and equal sizes read each pixel once.
                    int sampleX = left + (int) ((x * 2L + 1L) * frameWidth / (width * 2L));
                    int sampleY = top + (int) ((y * 2L + 1L) * frameHeight / (height * 2L));
                    int color = pixels.applyAsInt(sampleX, sampleY);
                    int index = y * width + x;
                    // tint keeps the first accepted frame's colours; later frames set MOVED when a
                    // colour differs and OUTLINE when the alpha-at-least-26 visibility test
                    // differs from that first frame.
                    if (usedCount == 1)
                    {
                        tint[index] = color;
                    }
                    else
                    {
                        if (tint[index] != color)
                        {
                            flags[index] |= MOVED;
                        }
                        boolean firstVisible = tint[index] >>> 24 >= 26;
                        boolean visible = color >>> 24 >= 26;
                        if (firstVisible != visible)
                        {
                            flags[index] |= OUTLINE;
                        }
                    }

                    // Texels with alpha below 26 get no colour class from this frame but keep
                    // flags set by other frames.
                    if (color >>> 24 < 26)
                    {
                        continue;
                    }

                    // Red is the low byte, green the next, blue bits 16 to 23 and alpha the top
                    // byte.
                    int red = color & 0xFF;
                    int green = color >>> 8 & 0xFF;
                    int blue = color >>> 16 & 0xFF;
                    // Warm needs strong red, green at least 40, red at least 0.85 of green and
                    // little blue; 255, 140, 0 passes since 255 >= 119 and 0 <= 77.
                    if (red >= 140 && green >= 40 && red >= green * 0.85 && blue <= green * 0.55)
                    {
                        flags[index] |= WARM;
                    }
                    if (green >= 130 && blue >= 130 && red <= Math.min(green, blue) * 0.65 && green >= blue * 0.65)
                    {
                        flags[index] |= COOL;
                    }
                    if (green >= 150 && green >= red * 1.05 && blue <= green * 0.68)
                    {
                        flags[index] |= ACID;
                    }
                    if (green >= 25 && blue >= 90 && blue >= green * 1.45 && blue >= red * 1.7)
                    {
                        flags[index] |= BLUE;
                    }
                    // Core needs every channel at least 160 and one at least 230, for example 240,
                    // 220, 180.
                    if (Math.min(red, Math.min(green, blue)) >= 160
                        && Math.max(red, Math.max(green, blue)) >= 230)
                    {
                        flags[index] |= CORE;
                    }
                }
            }
        }

        int named = hint(texture);
        // Counted on the first frame's colours in tint, while cores counts CORE from any sampled
        // frame.
        int empty = 0;
        for (int color : tint)
        {
            if (color >>> 24 < 26)
            {
                empty++;
            }
        }
        int cores = 0;
        for (int flag : flags)
        {
            if ((flag & CORE) != 0)
            {
                cores++;
            }
        }
        int selected = 0;
        for (int hazard : TYPES)
        {
            int count = 0;
            int moving = 0;
            int edges = 0;
            int bright = 0;
            for (int i = 0; i < flags.length; i++)
            {
                if ((flags[i] & hazard) != 0)
                {
                    count++;
                    if ((flags[i] & MOVED) != 0)
                    {
                        moving++;
                    }
                    if ((flags[i] & OUTLINE) != 0)
                    {
                        edges++;
                    }
                    // Brightness uses only the first frame's green channel.
                    if ((tint[i] >>> 8 & 0xFF) >= 210)
                    {
                        bright++;
                    }
                }
            }

            // ACID needs two texels whose first-frame green is at least 210, and WARM and COOL
            // need two core texels anywhere. BLUE is never usable here, so it is picked only
            // through a water name hint.
            boolean usable = hazard == ACID
                ? bright >= 2
                : hazard != BLUE && cores >= 2;
            // && binds tighter than ||, so a class is picked either by a name hint plus one
            // coloured texel, or by the full motion test. That test needs two frames, two
            // coloured, moving and outline texels each, at least a tenth of the first frame
            // transparent (26 texels of a 16 by 16 mask), and the usable check.
            if ((count > 0 && (named & hazard) != 0)
                || usedCount >= 2
                && count >= 2
                && moving >= 2
                && edges >= 2
                && empty >= width * height * 0.10
                && usable)
            {
                selected |= hazard;
            }
        }

        // selected holds only class bits, so CORE, MOVED and OUTLINE never block a texel on their
        // own.
        for (int i = 0; i < blocked.length; i++)
        {
            blocked[i] = (flags[i] & selected) != 0;
        }
        // Extend blocked warm/cool regions over adjacent bright core pixels
        if ((selected & (WARM | COOL)) != 0 && cores > 0)
        {
            // Each core texel is queued at most once because it is marked blocked before being
            // queued, so cores bounds the queue.
            int[] queue = new int[cores];
            int queued = 0;
            // The raster pass seeds from core texels touching a blocked texel, including texels
            // blocked earlier in the same pass; the queue then spreads through four-connected core
            // texels.
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int index = y * width + x;
                    if (blocked[index] || (flags[index] & CORE) == 0)
                    {
                        continue;
                    }
                    boolean attached = x > 0 && blocked[index - 1]
                        || x + 1 < width && blocked[index + 1]
                        || y > 0 && blocked[index - width]
                        || y + 1 < height && blocked[index + width];
                    if (attached)
                    {
                        blocked[index] = true;
                        queue[queued++] = index;
                    }
                }
            }

            for (int cursor = 0; cursor < queued; cursor++)
            {
                int index = queue[cursor];
                int x = index % width;
                int y = index / width;
                if (x > 0)
                {
                    queued = grow(index - 1, flags, blocked, queue, queued);
                }
                if (x + 1 < width)
                {
                    queued = grow(index + 1, flags, blocked, queue, queued);
                }
                if (y > 0)
                {
                    queued = grow(index - width, flags, blocked, queue, queued);
                }
                if (y + 1 < height)
                {
                    queued = grow(index + width, flags, blocked, queue, queued);
                }
            }
        }

        return new Mask(width, height, frameWidth, frameHeight, blocked);
    }

    /**
     * Blocks and queues the texel if it is an unblocked core texel, and returns the new queue
     * length.
     */
    private static int grow(int index, byte[] flags, boolean[] blocked, int[] queue, int queued)
    {
        if (!blocked[index] && (flags[index] & CORE) != 0)
        {
            blocked[index] = true;
            queue[queued++] = index;
        }
        return queued;
    }
}
