/*
 * Reduces textures to small alpha masks that other code samples by UV to find opaque, covered and
 * pigment-eligible texels. Plain resource textures are read in the background into an
 * access-ordered cache of futures, skins and dynamic textures are read from their images into a
 * weakly keyed map, and atlas sprites are reduced once per SpriteContents. Each path shrinks
 * pixels to a grid through AnimatedSpriteMask, classifies flame and effect texels, and pigment
 * then attaches per-texel eligibility and the bound texture rules. Full-resolution pixels are
 * stored beside reduced masks and reread in the background when missing. The class monitor guards
 * the plain maps and sets, and background tasks take it when they record their outcome.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.config.TextureRules;
import dev.pridaria.flow.geometry.AnimatedSpriteMask;
import dev.pridaria.flow.geometry.EffectTextureClassifier;
import dev.pridaria.flow.geometry.FireTextureClassifier;
import dev.pridaria.flow.geometry.ModelTextureSources;
import dev.pridaria.flow.geometry.ModelUvFootprint;
import dev.pridaria.flow.geometry.TextureRuleSet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads textures and atlas sprites once and reduces them to alpha masks; single images use a 128 grid (64 for skins),
 * sprites use 32 (64 for entity sprites). */
public final class ScratchAlphaCache {
   /** Grid for player skins. */
   static final int SKIN_GRID = 64;
   /** Grid for other single images. */
   static final int PICTURE_GRID = 128;
   /** Grid for atlas sprites. */
   static final int SPRITE_GRID = 32;
   /** Grid for sprites under entity/. */
   static final int ENTITY_SPRITE_GRID = 64;

   /**
    * One reduced texture: alpha, pigmentAlpha, cover and rgba are row-major arrays of sampleWidth
    * by sampleHeight texels, while width and height give the source texture size. pigmentAlpha
    * marks eligible texels with a nonzero byte, and frameUScale and frameVScale give the texture
    * size in frames, which the rules use. The shorter constructors fill defaults in a chain that
    * ends in the canonical one.
    */
   public record Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame, int[] rgba, boolean animated,
         byte[] pigmentAlpha, boolean stainable, String name, double frameUScale, double frameVScale, TextureRuleSet.Bound rules,
         byte[] cover) {
      /** Without a matching cover the physical alpha serves as coverage. */
      public Mask {
         // A cover whose length differs from alpha cannot be indexed like alpha, so it is
         // replaced. The shared array then acts as a flag: coverAt tells a real cover from a
         // fallback by identity.
         if (cover == null || alpha != null && cover.length != alpha.length) {
            cover = alpha;
         }
      }

      /** Coverage defaults to the physical alpha. */
      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame, int[] rgba, boolean animated,
            byte[] pigmentAlpha, boolean stainable, String name, double frameUScale, double frameVScale, TextureRuleSet.Bound rules) {
         // Passing alpha itself, rather than null, gives the same result through the canonical
         // constructor's fallback.
         this(alpha, width, height, sampleWidth, sampleHeight, flame, rgba, animated, pigmentAlpha, stainable, name, frameUScale,
               frameVScale, rules, alpha);
      }

      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight) {
         this(alpha, width, height, sampleWidth, sampleHeight, false);
      }

      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame) {
         this(alpha, width, height, sampleWidth, sampleHeight, flame, null, false);
      }

      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame, int[] rgba, boolean animated) {
         // Defaults make a non-flame mask stainable and a flame mask not, and leave pigmentAlpha
         // null, so every non-flame texel counts as eligible.
         this(alpha, width, height, sampleWidth, sampleHeight, flame, rgba, animated, null, !flame, null);
      }

      /** @param pigmentAlpha null makes every non-flame texel automatically eligible. */
      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame, int[] rgba, boolean animated,
            byte[] pigmentAlpha, boolean stainable, String name) {
         // Scales of 1.0 mean the texture is a single frame.
         this(alpha, width, height, sampleWidth, sampleHeight, flame, rgba, animated, pigmentAlpha, stainable, name, 1.0, 1.0);
      }

      public Mask(byte[] alpha, int width, int height, int sampleWidth, int sampleHeight, boolean flame, int[] rgba, boolean animated,
            byte[] pigmentAlpha, boolean stainable, String name, double frameUScale, double frameVScale) {
         // Rules are bound by texture name, so an unnamed mask has no rules and keeps its
         // automatic eligibility.
         this(alpha, width, height, sampleWidth, sampleHeight, flame, rgba, animated, pigmentAlpha, stainable, name, frameUScale,
               frameVScale, name == null ? null : TextureRules.bind(name));
      }

      /** Returns a copy with the given coverage, or this mask when it is missing or unchanged. */
      public Mask covered(byte[] cover) {
         // The identity test avoids a new record when the same array is passed back.
         return cover == null || cover == this.cover
               ? this
               : new Mask(alpha, width, height, sampleWidth, sampleHeight, flame, rgba, animated, pigmentAlpha, stainable, name, frameUScale,
                     frameVScale, rules, cover);
      }

      public int gridWidth() {
         return sampleWidth;
      }

      public int gridHeight() {
         return sampleHeight;
      }

      /**
       * Returns the physical alpha, 0 to 255, at the texel holding u, v; non-finite coordinates
       * read as transparent.
       */
      public int sample(double u, double v) {
         if (!Double.isFinite(u) || !Double.isFinite(v)) {
            return 0;
         } else {
            // Coordinates wrap instead of clamping. With sampleWidth 32, u = 1.0 gives 32, which
            // wraps to column 0, and u = -0.25 gives -8, which wraps to column 24.
            int x = Math.floorMod((int) Math.floor(u * this.sampleWidth), this.sampleWidth);
            int y = Math.floorMod((int) Math.floor(v * this.sampleHeight), this.sampleHeight);
            return this.alpha[y * this.sampleWidth + x] & 255;
         }
      }

      /** Pigment eligibility at u, v as 255 or 0, including texture name rules. */
      public int samplePigment(double u, double v) {
         if (!Double.isFinite(u) || !Double.isFinite(v)) {
            return 0;
         } else {
            // Without a pigment array, eligibility falls back to the flame flag: flame texels are
            // never automatically eligible.
            boolean automatic = !this.flame;
            if (this.pigmentAlpha != null) {
               int x = Math.floorMod((int) Math.floor(u * this.sampleWidth), this.sampleWidth);
               int y = Math.floorMod((int) Math.floor(v * this.sampleHeight), this.sampleHeight);
               automatic = this.pigmentAlpha[y * this.sampleWidth + x] != 0;
            }

            // Rules get the automatic result as their default and the frame scales along with the
            // UV, so they can allow or deny any texel.
            return this.rules == null ? (automatic ? 255 : 0) : (this.rules.allowedFrame(u, v, this.frameUScale, this.frameVScale, automatic) ? 255 : 0);
         }
      }

      /** Whether the texel at u, v is opaque and eligible; name rules may still allow or deny it. */
      public boolean sampleStainable(double u, double v) {
         if (!Double.isFinite(u) || !Double.isFinite(v)) {
            return false;
         } else {
            int x = Math.floorMod((int) Math.floor(u * this.sampleWidth), this.sampleWidth);
            int y = Math.floorMod((int) Math.floor(v * this.sampleHeight), this.sampleHeight);
            int index = y * this.sampleWidth + x;
            // Texels below alpha 128 are treated as see-through and are never stainable, whatever
            // the rules say.
            if ((this.alpha[index] & 255) < 128) {
               return false;
            } else {
               boolean automatic = this.pigmentAlpha == null ? !this.flame : this.pigmentAlpha[index] != 0;
               return this.rules == null ? automatic : this.rules.allowedFrame(u, v, this.frameUScale, this.frameVScale, automatic);
            }
         }
      }

      /**
       * Coverage at a flat index. When cover is the alpha array itself, alpha is thresholded at
       * 128 to 255 or 0; otherwise the real cover byte is returned unchanged.
       */
      int coverAt(int index) {
         // With no separate cover, alpha 127 counts as 0 and alpha 128 counts as 255, so the
         // thresholds of 1 and 128 in sampleCovered agree on fallback masks.
         return this.cover == this.alpha ? (this.alpha[index] & 255) >= 128 ? 255 : 0 : this.cover[index] & 255;
      }

      /** Whether the texel at u, v has any coverage and is eligible. */
      public boolean sampleCovered(double u, double v) {
         return this.sampleCovered(u, v, 1);
      }

      /** Like sampleCovered, but needs at least half coverage. */
      public boolean sampleHalfCovered(double u, double v) {
         return this.sampleCovered(u, v, 128);
      }

      /**
       * Shared by the one-byte and half-coverage tests: least is the smallest coverage that still
       * counts.
       */
      private boolean sampleCovered(double u, double v, int least) {
         if (!Double.isFinite(u) || !Double.isFinite(v)) {
            return false;
         } else {
            int x = Math.floorMod((int) Math.floor(u * this.sampleWidth), this.sampleWidth);
            int y = Math.floorMod((int) Math.floor(v * this.sampleHeight), this.sampleHeight);
            int index = y * this.sampleWidth + x;
            // Below the coverage threshold the texel fails before pigment or rules are consulted.
            if (this.coverAt(index) < least) {
               return false;
            } else {
               boolean automatic = this.pigmentAlpha == null ? !this.flame : this.pigmentAlpha[index] != 0;
               return this.rules == null ? automatic : this.rules.allowedFrame(u, v, this.frameUScale, this.frameVScale, automatic);
            }
         }
      }

      /** True when every texel is opaque and automatically eligible. */
      public boolean uniformAutomatic() {
         return this.uniformAutomatic(false);
      }

      /**
       * With covered set, coverage replaces physical alpha as the opacity test, which lets
       * LayoutProof build its prefix sums on either.
       */
      private boolean uniformAutomatic(boolean covered) {
         // Any mismatch between the stated grid and the array lengths makes the answer false, so
         // later code never indexes past an array.
         if (this.sampleWidth <= 0 || this.sampleHeight <= 0 || (long) this.sampleWidth * this.sampleHeight != this.alpha.length) {
            return false;
         } else if (this.pigmentAlpha != null && this.pigmentAlpha.length != this.alpha.length) {
            return false;
         } else if (this.pigmentAlpha == null && this.flame) {
            return false;
         } else {
            // One see-through or ineligible texel is enough to return false.
            for (int i = 0; i < this.alpha.length; i++) {
               if ((covered ? this.coverAt(i) : this.alpha[i] & 255) < 128 || this.pigmentAlpha != null && this.pigmentAlpha[i] == 0) {
                  return false;
               }
            }

            return true;
         }
      }

      /** True when no name rule changes the automatic eligibility. */
      public boolean automaticRulesOnly() {
         // An empty rule set leaves every texel at its automatic eligibility, which lets
         // LayoutProof answer from precomputed sums alone.
         return this.rules == null || this.rules.empty();
      }

      /** Stainable by its own eligibility or by an allow rule. */
      public boolean stainable() {
         return this.stainable || this.rules != null && this.rules.hasAllow();
      }

      /**
       * Reads the reduced colour for a full-resolution pixel; outside the texture, or with no
       * colours, it returns 0.
       */
      public int rgbaAt(int x, int y) {
         if (this.rgba == null || x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return 0;
         } else {
            // Full-resolution coordinates are scaled down by flooring. With width 256 and
            // sampleWidth 128, x = 255 maps to column 127. The long product avoids int overflow on
            // large textures.
            int sx = (int) ((long) x * this.sampleWidth / this.width);
            int sy = (int) ((long) y * this.sampleHeight / this.height);
            return this.rgba[sy * this.sampleWidth + sx];
         }
      }

      /** Arrays compare by identity. */
      @Override
      public boolean equals(Object other) {
         // Hand-written equals: arrays match only when they are the same object. Masks that share
         // their arrays are therefore equal, while masks with equal contents in separate arrays
         // are not.
         return other instanceof Mask m
               && (this.alpha == m.alpha || this.alpha != null && this.alpha.equals(m.alpha))
               && this.width == m.width
               && this.height == m.height
               && this.sampleWidth == m.sampleWidth
               && this.sampleHeight == m.sampleHeight
               && this.flame == m.flame
               && (this.rgba == m.rgba || this.rgba != null && this.rgba.equals(m.rgba))
               && this.animated == m.animated
               && (this.pigmentAlpha == m.pigmentAlpha || this.pigmentAlpha != null && this.pigmentAlpha.equals(m.pigmentAlpha))
               && this.stainable == m.stainable
               && (this.name == m.name || this.name != null && this.name.equals(m.name))
               && Double.doubleToLongBits(this.frameUScale) == Double.doubleToLongBits(m.frameUScale)
               && Double.doubleToLongBits(this.frameVScale) == Double.doubleToLongBits(m.frameVScale)
               && (this.rules == m.rules || this.rules != null && this.rules.equals(m.rules))
               && (this.cover == m.cover || this.cover != null && this.cover.equals(m.cover));
      }

      @Override
      public int hashCode() {
         // Hash uses identity hashes of the arrays so that it agrees with equals; a mask that is
         // rebuilt with new arrays will not match an older key.
         int result = this.alpha == null ? 0 : this.alpha.hashCode();
         result = 31 * result + this.width;
         result = 31 * result + this.height;
         result = 31 * result + this.sampleWidth;
         result = 31 * result + this.sampleHeight;
         result = 31 * result + (this.flame ? 1231 : 1237);
         result = 31 * result + (this.rgba == null ? 0 : this.rgba.hashCode());
         result = 31 * result + (this.animated ? 1231 : 1237);
         result = 31 * result + (this.pigmentAlpha == null ? 0 : this.pigmentAlpha.hashCode());
         result = 31 * result + (this.stainable ? 1231 : 1237);
         result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
         // Folds the 64-bit pattern of the double into an int by XOR of its halves, matching the
         // bit comparison used in equals.
         result = 31 * result + (int)(Double.doubleToLongBits(this.frameUScale) ^ Double.doubleToLongBits(this.frameUScale) >>> 32);
         result = 31 * result + (int)(Double.doubleToLongBits(this.frameVScale) ^ Double.doubleToLongBits(this.frameVScale) >>> 32);
         result = 31 * result + (this.rules == null ? 0 : this.rules.hashCode());
         return 31 * result + (this.cover == null ? 0 : this.cover.hashCode());
      }

      /** Prefix sums of ineligible texels, so whole UV boxes are tested in constant time. */
      public static final class LayoutProof {
         /**
          * The mask this proof was built from; its rules are checked on every query.
          */
         private final Mask mask;
         /**
          * Two-dimensional prefix sums with a zero first row and column: entry (y + 1, x + 1)
          * counts ineligible texels in the rectangle from 0, 0 to x, y inclusive. Null when the
          * mask is uniform or unsupported.
          */
         private final int[] forbidden;
         /**
          * True when every texel is eligible, so no sums are needed.
          */
         private final boolean uniform;
         /**
          * Row length of the sum table, one wider than the grid for the zero column.
          */
         private final int stride;

         public LayoutProof(Mask mask) {
            this(mask, false);
         }

         /**
          * With covered set, coverage rather than physical alpha decides opacity.
          */
         public LayoutProof(Mask mask, boolean covered) {
            this.mask = mask;
            this.stride = mask.sampleWidth + 1;
            long pixels = (long) mask.sampleWidth * mask.sampleHeight;
            // Sums are built only for grids up to 256 by 256 and 65,536 texels whose arrays all
            // match the grid, so every count fits an int. Other masks get neither sums nor the
            // uniform flag, and every query answers false.
            if (mask.sampleWidth > 0 && mask.sampleHeight > 0 && mask.sampleWidth <= 256 && mask.sampleHeight <= 256 && pixels <= 65536L && pixels == mask.alpha.length && mask.cover.length == pixels && (mask.pigmentAlpha == null || mask.pigmentAlpha.length == pixels)) {
               this.uniform = mask.uniformAutomatic(covered);
               if (this.uniform) {
                  this.forbidden = null;
               } else {
                  // multiplyExact throws instead of wrapping should the table size overflow.
                  this.forbidden = new int[Math.multiplyExact(this.stride, mask.sampleHeight + 1)];
                  for (int y = 0; y < mask.sampleHeight; y++) {
                     int row = 0;
                     for (int x = 0; x < mask.sampleWidth; x++) {
                        int index = y * mask.sampleWidth + x;
                        boolean automatic = mask.pigmentAlpha == null ? !mask.flame : mask.pigmentAlpha[index] != 0;
                        // Same test as uniformAutomatic: see-through or not automatically eligible
                        // counts as forbidden.
                        if ((covered ? mask.coverAt(index) : mask.alpha[index] & 255) < 128 || !automatic) {
                           row++;
                        }

                        // Running count for this row plus the full rectangle above it. With a 2 by
                        // 2 grid where only texel (1, 0) is forbidden, the bottom-right entry
                        // becomes 1 + 0 = 1.
                        this.forbidden[(y + 1) * this.stride + x + 1] = this.forbidden[y * this.stride + x + 1] + row;
                     }
                  }
               }
            } else {
               this.uniform = false;
               this.forbidden = null;
            }
         }

         /** Whether every texel touched by the quad's UV bounds is eligible. */
         public boolean fullyEligibleQuad(float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int textureWidth,
               int textureHeight, double[] scratch) {
            // A rule could change eligibility anywhere, so the precomputed sums are only trusted
            // when the mask has no effective rules.
            if (textureWidth > 0 && textureHeight > 0 && this.mask.automaticRulesOnly()) {
               // For an all-eligible mask any finite quad qualifies, so the UV bounds are not
               // needed.
               if (this.uniform) {
                  return Float.isFinite(u0)
                        && Float.isFinite(v0)
                        && Float.isFinite(u1)
                        && Float.isFinite(v1)
                        && Float.isFinite(u2)
                        && Float.isFinite(v2)
                        && Float.isFinite(u3)
                        && Float.isFinite(v3);
               } else if (this.forbidden != null && ModelUvFootprint.bounds(u0, v0, u1, v1, u2, v2, u3, v3, textureWidth, textureHeight, scratch)) {
                  // scratch receives the quad's U range in its first two slots and V range in the
                  // next two, as fractions of the texture, which are scaled to grid texels here.
                  int x0 = (int) Math.floor(scratch[0] * this.mask.sampleWidth);
                  int x1 = (int) Math.floor(scratch[1] * this.mask.sampleWidth);
                  int y0 = (int) Math.floor(scratch[2] * this.mask.sampleHeight);
                  int y1 = (int) Math.floor(scratch[3] * this.mask.sampleHeight);
                  // Counts are taken in long so extreme bounds cannot overflow the subtraction.
                  long xCount = (long) x1 - x0 + 1L;
                  long yCount = (long) y1 - y0 + 1L;
                  // A reversed range gives a count of zero or less, and the quad is rejected.
                  if (xCount > 0L && yCount > 0L) {
                     // A span as wide as the grid covers every column, so it starts at 0;
                     // otherwise the start wraps into the grid.
                     int xs = xCount >= this.mask.sampleWidth ? 0 : Math.floorMod(x0, this.mask.sampleWidth);
                     int ys = yCount >= this.mask.sampleHeight ? 0 : Math.floorMod(y0, this.mask.sampleHeight);
                     // Spans longer than the grid are capped at the grid size, since wrapping
                     // repeats the same texels.
                     int xl = (int) Math.min(xCount, this.mask.sampleWidth);
                     int yl = (int) Math.min(yCount, this.mask.sampleHeight);
                     // The span is cut at the right or bottom edge into a part before the wrap and
                     // a remainder that continues from 0. With sampleWidth 32, x0 = 30 and x1 =
                     // 33: xs = 30, xl = 4, xa = 2, so columns 30 to 31 and 0 to 1 are tested.
                     int xa = Math.min(xl, this.mask.sampleWidth - xs);
                     int ya = Math.min(yl, this.mask.sampleHeight - ys);
                     // Up to four rectangles cover a span that wraps in both directions; an empty
                     // remainder counts as clear.
                     return this.clear(xs, ys, xa, ya)
                           && this.clear(0, ys, xl - xa, ya)
                           && this.clear(xs, 0, xa, yl - ya)
                           && this.clear(0, 0, xl - xa, yl - ya);
                  } else {
                     return false;
                  }
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }

         /**
          * Counts forbidden texels in a rectangle by inclusion and exclusion on the prefix sums
          * and reports whether that count is zero.
          */
         private boolean clear(int x, int y, int width, int height) {
            if (width != 0 && height != 0) {
               return this.forbidden[(y + height) * this.stride + x + width]
                     - this.forbidden[y * this.stride + x + width]
                     - this.forbidden[(y + height) * this.stride + x]
                     + this.forbidden[y * this.stride + x]
                     == 0;
            } else {
               // A zero-size rectangle holds no texels.
               return true;
            }
         }
      }
   }

   /**
    * Textures with no name, or with "/player/" or "skin" in the name, use the skin grid;
    * everything else uses the picture grid.
    */
   static int pictureGrid(String texture) {
      return texture == null || texture.contains("/player/") || texture.contains("skin") ? 64 : 128;
   }

   /**
    * Sprites whose path starts with "entity/" get the finer entity grid.
    */
   static int spriteGrid(ResourceLocation texture) {
      return texture != null && texture.getPath().startsWith("entity/") ? 64 : 32;
   }

   /** Full-resolution pixels of reduced masks, bounded by the heap size. */
   private static final ModelTextureSources<Mask> FULL_PIXELS = new ModelTextureSources<>(Math.max(67_108_864L, Math.min(268_435_456L, Runtime.getRuntime().maxMemory() / 8L)));
   /** Full pixels kept for skins and dynamic textures; not cleared with the other caches. */
   private static final ModelTextureSources<Mask> KEPT_PIXELS = new ModelTextureSources<>(134_217_728L);
   /** Derived masks mapped to the mask they were made from. */
   private static final WeakHashMap<Mask, Mask> MADE_FROM = new WeakHashMap<>();
   /**
    * Masks whose pixels are being reread, compared by identity so each object is reread at most
    * once at a time.
    */
   private static final Set<Mask> REREADING = Collections.newSetFromMap(new IdentityHashMap<>());
   /**
    * Masks whose reread failed; weakly held so they drop out with the mask, and cleared with the
    * caches so a later attempt can succeed.
    */
   private static final Set<Mask> UNREADABLE = Collections.newSetFromMap(new WeakHashMap<>());

   /** Full-resolution pixels of a mask, or null while they are reread in the background. */
   static int[] fullPixels(Mask mask) {
      // A mask kept at full resolution already carries its full pixels in rgba, which may be null
      // for unnamed textures.
      if (mask.width() == mask.sampleWidth() && mask.height() == mask.sampleHeight()) {
         return mask.rgba();
      } else {
         // The store stays consistent with Mask.equals, so only masks that share their arrays find
         // each other's pixels.
         int[] pixels = FULL_PIXELS.get(mask);
         return pixels != null ? pixels : otherPixels(mask);
      }
   }

   /** Records that a mask was derived from another. */
   static synchronized void madeFrom(Mask made, Mask from) {
      // A mask recorded as made from itself would make otherPixels look itself up again, so that
      // case is skipped.
      if (made != from) {
         MADE_FROM.put(made, from);
      }
   }

   /**
    * Fallback lookup: first the source of a derived mask, then the kept pixels, and finally a
    * background reread that returns null for now.
    */
   private static synchronized int[] otherPixels(Mask mask) {
      // A derived mask shares no pixel entry with its source, so the source is tried first.
      Mask from = MADE_FROM.get(mask);
      if (from != null) {
         // A source stored at full resolution holds its own pixels in rgba.
         if (from.width() == from.sampleWidth() && from.height() == from.sampleHeight()) {
            return from.rgba();
         } else {
            int[] pixels = FULL_PIXELS.get(from);
            if (pixels != null) {
               return pixels;
            } else {
               // From here on the source stands in for the derived mask, so the kept store and the
               // reread work on the source.
               mask = from;
            }
         }
      }

      int[] kept = KEPT_PIXELS.get(mask);
      if (kept != null) {
         return kept;
      } else {
         // Callers see null until the background read has put the pixels into FULL_PIXELS and a
         // later call finds them.
         reread(mask);
         return null;
      }
   }

   /**
    * Runs under the class lock through otherPixels, so the membership checks and REREADING.add are
    * atomic with each other.
    */
   private static void reread(Mask mask) {
      // Only named masks can be reread; a string that does not parse as a resource location gives
      // null and no read.
      ResourceLocation name = mask.name() == null ? null : ResourceLocation.tryParse(mask.name());
      // Skipped when an earlier read failed or a read is already running; add returns false for
      // the second case.
      if (name != null && !UNREADABLE.contains(mask) && REREADING.add(mask)) {
         ResourceManager resources = Minecraft.getInstance().getResourceManager();
         // Reading runs on the shared background executor so the caller is never blocked on file
         // access.
         CompletableFuture.runAsync(() -> {
            boolean read = false;

            try {
               Optional<Resource> resource = resources.getResource(name);
               if (resource.isPresent()) {
                  try (InputStream stream = resource.get().open();
                        NativeImage image = NativeImage.read(stream)) {
                     int width = image.getWidth();
                     int height = image.getHeight();
                     // An image whose size no longer matches the mask's source size would index
                     // the wrong pixels, so it is not stored and counts as unreadable.
                     if (width == mask.width() && height == mask.height()) {
                        // Example: a 512 by 512 texture gives 262,144 ints; multiplyExact throws
                        // rather than wrapping on larger products.
                        int[] pixels = new int[Math.multiplyExact(width, height)];

                        for (int y = 0; y < height; y++) {
                           for (int x = 0; x < width; x++) {
                              pixels[y * width + x] = image.getPixelRGBA(x, y);
                           }
                        }

                        // Stored under the mask object, so a later fullPixels call with it finds
                        // the pixels.
                        FULL_PIXELS.put(mask, pixels);
                        read = true;
                     }
                  }
               }
            } catch (Exception unreadable) {
               // Any failure, from opening the stream to decoding, marks the mask unreadable in
               // the finally block.
               read = false;
            } finally {
               // Taken under the class lock because otherPixels reads these sets under the same
               // lock.
               synchronized (ScratchAlphaCache.class) {
                  REREADING.remove(mask);
                  // A failure is remembered so that each later call does not start another read.
                  if (!read) {
                     UNREADABLE.add(mask);
                  }
               }
            }
         }, Util.backgroundExecutor());
      }
   }

   /**
    * Access-ordered, so the first key in iteration is the least recently used one, which get
    * evicts at 128 entries. Values are futures, letting callers see a read in progress.
    */
   private static final LinkedHashMap<ResourceLocation, CompletableFuture<Mask>> CACHE = new LinkedHashMap<>(16, 0.75F, true);

   /** Masks read from uploaded skins and dynamic textures. */
   private static final WeakHashMap<Object, Mask> SKINS = new WeakHashMap<>();

   /**
    * Per-sprite masks: layout is the shared mask for the whole sprite, frames holds one mask per
    * uploaded frame index, empty is an all-transparent mask for frames without one, and animated
    * is true when the sprite has more than one frame.
    */
   private record SpriteMasks(Mask layout, Map<Integer, Mask> frames, Mask empty, boolean animated) {
   }

   /** Atlas sprites share the loaded pixels of their SpriteContents, so keying by it shares every derived mask too. */
   private static final WeakHashMap<Object, SpriteMasks> SPRITES = new WeakHashMap<>();
   /**
    * Top-left frame pixels per SpriteContents; a stored null records that the image could not be
    * read.
    */
   private static final WeakHashMap<Object, int[]> SPRITE_PIXELS = new WeakHashMap<>();

   private ScratchAlphaCache() {
   }

   /** Forgets cached masks and pixels, except skins read without a texture name. */
   public static synchronized void clear() {
      // Clears every cache that can be rebuilt from resources. KEPT_PIXELS, MADE_FROM, READING and
      // REREADING are left in place.
      CACHE.clear();
      FULL_PIXELS.clear();
      UNREADABLE.clear();
      SPRITES.clear();
      SPRITE_PIXELS.clear();
      // Masks from unnamed skins cannot be read again from a resource, so only named entries are
      // removed.
      SKINS.values().removeIf(mask -> mask.name() != null);
      // Does the same clearing as refreshMasks and differs only in the call made to
      // ModelBloodPass.
      ModelBloodPass.clear();
   }

   /** Forgets cached masks so they are read again, e.g. after texture rules change. */
   public static synchronized void refreshMasks() {
      // Clears the same caches as clear; mask contents such as rule bindings are rebuilt on the
      // next request.
      CACHE.clear();
      FULL_PIXELS.clear();
      UNREADABLE.clear();
      SPRITES.clear();
      SPRITE_PIXELS.clear();
      SKINS.values().removeIf(mask -> mask.name() != null);
      // Only this call differs from clear.
      ModelBloodPass.refreshMasks();
   }

   /** Pixels of the sprite's top-left frame from its original image, cached per SpriteContents; null when unreadable. */
   static synchronized int[] spritePixels(TextureAtlasSprite sprite) {
      // Keyed by SpriteContents, so sprites sharing contents share one pixel array.
      SpriteContents contents = sprite.contents();
      int[] known = SPRITE_PIXELS.get(contents);
      // containsKey tells a stored null from an absent key, so an unreadable image is not retried
      // until the next clear.
      if (known != null || SPRITE_PIXELS.containsKey(contents)) {
         return known;
      } else {
         int[] pixels = null;

         try {
            NativeImage image = contents.getOriginalImage();
            int width = contents.width();
            int height = contents.height();
            // The image must be at least one frame in size; the loop then reads only the first
            // frame's rectangle at the top left.
            if (image != null && width > 0 && height > 0 && image.getWidth() >= width && image.getHeight() >= height) {
               pixels = new int[width * height];

               for (int y = 0; y < height; y++) {
                  for (int x = 0; x < width; x++) {
                     pixels[y * width + x] = image.getPixelRGBA(x, y);
                  }
               }
            }
         } catch (RuntimeException unreadable) {
            pixels = null;
         }

         // Stores null on failure as well, for the reason above.
         SPRITE_PIXELS.put(contents, pixels);
         return pixels;
      }
   }

   /**
    * Public entry that goes through the same per-contents cache.
    */
   public static int[] pixelsOf(TextureAtlasSprite sprite) {
      return spritePixels(sprite);
   }

   /** Layout mask of a sprite, shared by every sprite with the same SpriteContents. */
   static synchronized Mask sprite(TextureAtlasSprite sprite) {
      // Every public sprite accessor holds the class lock, which spriteMasks needs for the shared
      // SPRITES map.
      return spriteMasks(sprite.contents()).layout();
   }

   /**
    * Same layout mask as sprite(), looked up directly by contents.
    */
   public static synchronized Mask spriteMask(SpriteContents contents) {
      return spriteMasks(contents).layout();
   }

   /** Whether the sprite was classified as flame. */
   public static synchronized boolean flame(SpriteContents contents) {
      // Builds the sprite's masks on first call, since the flame flag is computed with them.
      return spriteMasks(contents).layout().flame();
   }

   /** Mask of the currently uploaded frame of an animated sprite, or null when the sprite is not animated. */
   static synchronized Mask spriteFrame(TextureAtlasSprite sprite) {
      SpriteMasks masks = spriteMasks(sprite.contents());
      // The uploaded frame index comes from the contents through SpritePlayback; a frame with no
      // stored mask falls back to the all-transparent mask.
      return masks.animated() ? masks.frames().getOrDefault(((SpritePlayback) sprite.contents()).bloodmarks$uploadedFrame(), masks.empty()) : null;
   }

   /**
    * Builds all masks of a sprite once and caches them per contents; callers must hold the class
    * lock.
    */
   private static SpriteMasks spriteMasks(SpriteContents contents) {
      return SPRITES.computeIfAbsent(contents, ignored -> {
         NativeImage image = contents.getOriginalImage();
         // Frame count and the frames actually played are both passed to the classifiers, which
         // look at the frames in use.
         int count = ((SpritePlayback)contents).bloodmarks$frameCount();
         int[] played = contents.getUniqueFrames().toArray();
         // Flame is decided first because effect classification and pigment eligibility both
         // depend on it.
         boolean flame = FireTextureClassifier.flame(
               contents.name().toString(),
               contents.width(),
               contents.height(),
               image.getWidth(),
               image.getHeight(),
               count,
               played,
               image::getPixelRGBA
         );
         // Effect classification marks which texels are automatically eligible, in frame
         // coordinates.
         EffectTextureClassifier.Mask effects = EffectTextureClassifier.read(
               contents.name().toString(),
               contents.width(),
               contents.height(),
               image.getWidth(),
               image.getHeight(),
               count,
               played,
               image::getPixelRGBA,
               flame
         );
         // Only the alpha byte of each pixel goes to the reducer; sprites under "entity/" get the
         // 64 grid and others 32.
         AnimatedSpriteMask.Playback playback = AnimatedSpriteMask.playback(
               contents.width(), contents.height(), image.getWidth(), image.getHeight(), count, played,
               (x, y) -> image.getPixelRGBA(x, y) >>> 24, spriteGrid(contents.name())
         );
         AnimatedSpriteMask layout = playback.layout();
         // The layout mask gets the reduced coverage first, then pigment adds eligibility and
         // rules.
         Mask shared = pigment(
               new Mask(layout.alpha(), contents.width(), contents.height(), layout.width(), layout.height(), flame).covered(layout.cover()),
               contents.name().toString(),
               effects
         );
         // Each frame mask reuses the layout's pigment array, stainable flag, name, scales and
         // rules, so only alpha and cover vary between frames.
         HashMap<Integer, Mask> frames = new HashMap<>();
         playback.frames().forEach((frame, mask) -> frames.put(
               frame,
               new Mask(mask.alpha(), contents.width(), contents.height(), mask.width(), mask.height(), flame, null, false, shared.pigmentAlpha(), shared.stainable(), shared.name(), shared.frameUScale(), shared.frameVScale(), shared.rules()).covered(mask.cover())
         ));
         // The empty mask keeps the layout grid size, so samplers can use it in the layout's
         // place.
         return new SpriteMasks(
               shared,
               Map.copyOf(frames),
               new Mask(new byte[layout.alpha().length], contents.width(), contents.height(), layout.width(), layout.height(), flame),
               count > 1
         );
      });
   }

   /** Textures whose masks are being read in the background. */
   private static final Set<Object> READING = Collections.newSetFromMap(new WeakHashMap<>());

   /**
    * Small skins are reduced at once on the calling thread; larger images are read in the
    * background without a name and without keeping pixels.
    */
   public static synchronized void uploadedSkin(Object texture, NativeImage image) {
      // Above 64 in either dimension the work is moved off the calling thread.
      if (image.getWidth() > 64 || image.getHeight() > 64) {
         readLater(texture, image, null, false);
         return;
      }
      // Caps SKINS at 128 entries by removing the first key the weak map's iteration gives, which
      // is not necessarily the oldest.
      if (SKINS.size() >= 128 && !SKINS.containsKey(texture)) {
         SKINS.remove(SKINS.keySet().iterator().next());
      }
      // The unnamed read uses the skin grid and skips flame and pigment classification.
      SKINS.put(texture, readAlpha(image));
   }

   /**
    * Copies the image and reduces the copy in the background; with kept set, its full pixels move
    * into the store that clear leaves alone.
    */
   private static void readLater(Object texture, NativeImage image, String name, boolean kept) {
      NativeImage copy;
      // The copy belongs to the background task, so the caller's image can be changed or closed
      // meanwhile; a failed copy drops the request quietly.
      try {
         copy = new NativeImage(image.format(), image.getWidth(), image.getHeight(), false);
         copy.copyFrom(image);
      } catch (RuntimeException unreadable) {
         return;
      }

      // Marks the texture as pending so get does not start a second read for it.
      READING.add(texture);
      CompletableFuture.supplyAsync(() -> {
         Mask read;
         // try-with-resources closes the copy once it is reduced, even if reduction throws.
         try (NativeImage owned = copy) {
            read = name == null ? readAlpha(copy) : readAlpha(copy, name);
         }

         return read;
      }, Util.backgroundExecutor())
            .whenComplete((mask, failure) -> {
               // Results are published under the class lock because SKINS and READING are shared
               // with the synchronized entry points.
               synchronized (ScratchAlphaCache.class) {
                  READING.remove(texture);
                  // A failed read completes with a null mask, which removes the pending mark and
                  // stores nothing, so a later get can try again.
                  if (mask == null) {
                     return;
                  }

                  // A named read put its full pixels into FULL_PIXELS, which clear empties;
                  // copying them here keeps them for dynamic textures.
                  if (kept) {
                     int[] full = FULL_PIXELS.get(mask);
                     if (full != null) {
                        KEPT_PIXELS.put(mask, full);
                     }
                  }

                  // Same cap of 128 as uploadedSkin.
                  if (SKINS.size() >= 128 && !SKINS.containsKey(texture)) {
                     SKINS.remove(SKINS.keySet().iterator().next());
                  }

                  SKINS.put(texture, mask);
               }
            });
   }

   /**
    * Unnamed read: skin grid, no flame, no pigment, and full pixels stored in the kept store.
    */
   private static Mask readAlpha(NativeImage image) {
      return readAlpha(image, null);
   }

   /**
    * Reduces one image to a mask and, when the image was shrunk and is at most 2048 in each
    * dimension, stores its full pixels as well.
    */
   private static Mask readAlpha(NativeImage image, String name) {
      int textureWidth = image.getWidth();
      int textureHeight = image.getHeight();
      // The image is reduced as a single frame, index 0, with the grid chosen from the name.
      AnimatedSpriteMask reduced = AnimatedSpriteMask.read(
         textureWidth,
         textureHeight,
         image.getWidth(),
         image.getHeight(),
         new int[]{0},
         (x, y) -> image.getPixelRGBA(x, y) >>> 24,
         pictureGrid(name)
      );
      // Only named textures are tested for flame; unnamed ones are never flame.
      boolean flame = name != null
            && FireTextureClassifier.flame(
               name, textureWidth, textureHeight, textureWidth, textureHeight, 1, new int[]{0}, image::getPixelRGBA
            );
      int[] rgba = null;
      // Colours are filled for named textures and for images that keep their size; an unnamed
      // image that was shrunk gets null colours.
      if (name != null || textureWidth == reduced.width() && textureHeight == reduced.height()) {
         rgba = new int[reduced.alpha().length];

         for (int y = 0; y < reduced.height(); y++) {
            for (int x = 0; x < reduced.width(); x++) {
               // Samples the source at each texel's centre. With a 256 wide texture on a 128 grid,
               // column 0 reads pixel 1 and column 127 reads pixel 255.
               int px = (int)((x * 2L + 1L) * textureWidth / (reduced.width() * 2L));
               int py = (int)((y * 2L + 1L) * textureHeight / (reduced.height() * 2L));
               int i = y * reduced.width() + x;
               // Keeps the low 24 colour bits of the sampled pixel and replaces the top byte with
               // the reduced alpha, so colours match the mask's opacity.
               rgba[i] = image.getPixelRGBA(px, py) & 16777215 | (reduced.alpha()[i] & 255) << 24;
            }
         }
      }

      // Flame masks start as not stainable through the default chain; pigment below recomputes
      // this for named textures.
      Mask mask = new Mask(reduced.alpha(), textureWidth, textureHeight, reduced.width(), reduced.height(), flame, rgba, false).covered(reduced.cover());
      // Only named textures get pigment and rules, since both are looked up by name.
      Mask result = name == null ? mask : pigment(
            mask,
            name,
            EffectTextureClassifier.read(name, textureWidth, textureHeight, textureWidth, textureHeight, 1, new int[]{0}, image::getPixelRGBA, flame)
      );
      // Pixels are stored only when the grid lost detail; an image kept at full size already has
      // them in rgba.
      if (textureWidth <= 2048 && textureHeight <= 2048 && (textureWidth != reduced.width() || textureHeight != reduced.height())) {
         int[] pixels = new int[Math.multiplyExact(textureWidth, textureHeight)];

         for (int y = 0; y < textureHeight; y++) {
            for (int x = 0; x < textureWidth; x++) {
               pixels[y * textureWidth + x] = image.getPixelRGBA(x, y);
            }
         }

         (name == null ? KEPT_PIXELS : FULL_PIXELS).put(result, pixels);
      }

      return result;
   }

   /**
    * Recomputes per-texel eligibility from the effect classifier and binds rules by name; the
    * physical alpha, colours and cover are kept.
    */
   private static Mask pigment(Mask physical, String name, EffectTextureClassifier.Mask effects) {
      // Eligible texels get byte -1, that is 255; the rest stay 0.
      byte[] allowed = new byte[physical.alpha().length];
      boolean any = false;
      boolean all = true;
      for (int y = 0; y < physical.sampleHeight(); y++) {
         for (int x = 0; x < physical.sampleWidth(); x++) {
            // Texel centres in texture UV.
            double u = (x + 0.5) / physical.sampleWidth();
            double v = (y + 0.5) / physical.sampleHeight();
            // UV is scaled into frame units for the classifier. With a 16 by 64 strip of 16 by 16
            // frames, v = 0.5 becomes 2.0 in frame units.
            boolean automatic = effects.allowed(
                  u * physical.width() / effects.frameWidth(), v * physical.height() / effects.frameHeight()
            );
            if (automatic) {
               allowed[y * physical.sampleWidth() + x] = -1;
            }

            // any records whether at least one texel is eligible, which decides stainable.
            any |= allowed[y * physical.sampleWidth() + x] != 0;
            all &= automatic;
         }
      }
      // All eligible on a non-flame mask is what a null array means already, so the array is
      // dropped. A flame mask must keep it, since null would make it wholly ineligible.
      if (all && !physical.flame()) {
         allowed = null;
      }
      // Rules can allow texels even when none is automatically eligible, which is why hasAllow
      // also makes the mask stainable.
      TextureRuleSet.Bound rules = TextureRules.bind(name);
      // Frame scales are the texture size in frames, e.g. 1.0 and 4.0 for the 16 by 64 strip
      // above.
      return new Mask(
            physical.alpha(),
            physical.width(),
            physical.height(),
            physical.sampleWidth(),
            physical.sampleHeight(),
            physical.flame(),
            physical.rgba(),
            physical.animated(),
            allowed,
            any || rules.hasAllow(),
            name,
            (double)physical.width() / effects.frameWidth(),
            (double)physical.height() / effects.frameHeight(),
            rules
      ).covered(physical.cover());
   }

   /**
    * Reads a file texture: a plain read first, then, when the resource has animation metadata,
    * reclassification by frame so flame and effects use the frames that actually play.
    */
   private static Mask readResource(NativeImage image, ResourceLocation texture, Resource resource) {
      // Full pixels are stored here under this first mask, not under the animated mask built
      // below.
      Mask mask = readAlpha(image, texture.toString());

      try {
         // Without animation metadata the plain named mask is final.
         Optional<AnimationMetadataSection> metadata = resource.metadata().getSection(AnimationMetadataSection.SERIALIZER);
         if (metadata.isEmpty()) {
            return mask;
         }

         // Flagging the mask as animated keeps eligibility, and this is what is returned if a
         // later step bails out or throws.
         mask = new Mask(mask.alpha(), mask.width(), mask.height(), mask.sampleWidth(), mask.sampleHeight(), mask.flame(), mask.rgba(), true, mask.pigmentAlpha(), mask.stainable(), mask.name()).covered(mask.cover());
         AnimationMetadataSection animation = metadata.get();
         // Frame size may be given in the metadata or derived from the image; a zero or negative
         // size stops here.
         FrameSize size = animation.calculateFrameSize(image.getWidth(), image.getHeight());
         if (size.width() <= 0 || size.height() <= 0) {
            return mask;
         }

         // Frames with a positive time are collected in play order, capped at 4096 entries so a
         // huge animation does not build a huge sequence.
         ArrayList<Integer> played = new ArrayList<>();
         boolean[] oversized = new boolean[]{false};
         animation.forEachFrame((frame, time) -> {
            if (time > 0) {
               if (played.size() < 4096) {
                  played.add(frame);
               } else {
                  oversized[0] = true;
               }
            }
         });
         // Past the cap the sequence is incomplete, so the plain animated mask is used instead.
         if (oversized[0]) {
            return mask;
         }

         // With no timed frames, every frame of the grid is used in order. A 16 by 64 image with
         // 16 by 16 frames gives frames 0 to 3.
         if (played.isEmpty()) {
            long count = (long)(image.getWidth() / size.width()) * (image.getHeight() / size.height());
            if (count > 4096L) {
               return mask;
            }

            for (int i = 0; i < count; i++) {
               played.add(i);
            }
         }

         // The sequence may repeat frames; played.size counts entries, not distinct frames.
         int[] sequence = played.stream().mapToInt(Integer::intValue).toArray();
         // Flame is tested again with real frame sizes, which a single-frame read cannot provide.
         boolean flame = FireTextureClassifier.flame(
            texture.toString(),
            size.width(),
            size.height(),
            image.getWidth(),
            image.getHeight(),
            played.size(),
            sequence,
            image::getPixelRGBA
         );
         // pigment rebuilds eligibility, stainable and frame scales for the new flame result;
         // animated holds only when more than one frame plays.
         return pigment(new Mask(mask.alpha(), mask.width(), mask.height(), mask.sampleWidth(), mask.sampleHeight(), flame, mask.rgba(), played.size() > 1).covered(mask.cover()), texture.toString(), EffectTextureClassifier.read(texture.toString(), size.width(), size.height(), image.getWidth(), image.getHeight(), played.size(), sequence, image::getPixelRGBA, flame));
      } catch (Exception ignored) {
         // Any metadata or classifier failure falls back to the mask built so far.
         return mask;
      }
   }

   /** Mask of a texture, waiting up to two seconds for a pending read. */
   public static Mask now(ResourceLocation texture) {
      // The future is taken under the lock but awaited outside it, so other callers are not
      // blocked during the wait.
      CompletableFuture<Mask> future;
      synchronized (ScratchAlphaCache.class) {
         Mask mask = get(texture);
         if (mask != null) {
            return mask;
         }

         future = CACHE.get(texture);
      }

      // No future means the texture is not a file texture, for example an atlas, or that the read
      // is running through the skin path.
      if (future == null) {
         return null;
      } else {
         try {
            // Timeout, interruption or a failed read all give null.
            return future.get(2L, TimeUnit.SECONDS);
         } catch (Exception e) {
            return null;
         }
      }
   }

   /** @return the reduced mask once available, or null for atlases, while it is still being read, or when it cannot be read. */
   static synchronized Mask get(ResourceLocation texture) {
      // The texture manager tells atlases, dynamic textures and uploaded skins apart from plain
      // files.
      AbstractTexture loaded = Minecraft.getInstance().getTextureManager().getTexture(texture);
      // Atlases hold many sprites and are masked per sprite instead.
      if (loaded instanceof TextureAtlas) {
         return null;
      } else {
         // Skins and dynamic textures are keyed by the texture object itself, not by its location.
         Mask skin = SKINS.get(loaded);
         if (skin != null) {
            return skin;
         } else if (loaded instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
            // Dynamic textures are read from their current pixels, not from a resource.
            NativeImage image = dynamic.getPixels();
            // Small images are reduced on the calling thread; their full pixels move to the store
            // that clear leaves alone, and the mask is cached in SKINS.
            if (image.getWidth() <= 64 && image.getHeight() <= 64) {
               Mask mask = readAlpha(image, texture.toString());
               int[] pixels = FULL_PIXELS.get(mask);
               // Present only when the image was shrunk and stored by readAlpha.
               if (pixels != null) {
                  KEPT_PIXELS.put(mask, pixels);
               }

               SKINS.put(loaded, mask);
               return mask;
            } else {
               // READING keeps repeated calls from starting one background read per frame.
               if (!READING.contains(loaded)) {
                  readLater(loaded, image, texture.toString(), true);
               }

               return null;
            }
         } else {
            // File textures are read once into a future cached by location.
            CompletableFuture<Mask> future = CACHE.get(texture);
            if (future == null) {
               // The resource manager is fetched on the calling thread and captured for the
               // background task.
               ResourceManager resources = Minecraft.getInstance().getResourceManager();
               // Every failure inside the task, including a missing resource, completes the future
               // with null, and that null stays cached until the next clear.
               future = CompletableFuture.supplyAsync(() -> {
                  try {
                     Optional<Resource> resource = resources.getResource(texture);
                     if (resource.isEmpty()) {
                        return null;
                     } else {
                        try (InputStream stream = resource.get().open();
                              NativeImage image = NativeImage.read(stream);
                        ) {
                           return readResource(image, texture, resource.get());
                        }
                     }
                  } catch (Exception ignored) {
                     return null;
                  }
               }, Util.backgroundExecutor());
               // Removes the least recently used entry before adding, keeping the cache at 128.
               if (CACHE.size() >= 128) {
                  CACHE.remove(CACHE.keySet().iterator().next());
               }

               // Inserting or reading an entry counts as an access, which moves it to the end of
               // the LRU order.
               CACHE.put(texture, future);
            }

            // Null while the read is pending or when it produced no mask; callers that can wait
            // use now instead.
            return future.getNow(null);
         }
      }
   }
}
