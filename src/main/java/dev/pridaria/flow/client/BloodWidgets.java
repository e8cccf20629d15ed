/*
 * Draws vanilla-textured widget pieces (a nine-sliced panel, slot, stretched track and search
 * field, knob, list backgrounds and separators, a rotated slider scrollbar) and lays generated
 * blood stains over them while the current screen implements BloodStyled. Stain pictures come from
 * GuiBlood.picture, which is given a key string plus a supplier that builds a GuiBlood.Mix through
 * mix or pool; a null picture means nothing is drawn. The builders draw every random choice from
 * next, a SplitMix64 step that advances a one-element long array in place. Because each seed is
 * fixed by position, size, kind or look, a widget gets the same stains every frame. blood picks
 * colours from BLOODS, weighted by SHARES.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.pridaria.flow.geometry.SettingsListScroll;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/** Widget art for blood-styled screens: vanilla panels, slots, tracks, fields and scrollbars,
 *  plus cached blood stains drawn over widgets. */
public final class BloodWidgets {

  private BloodWidgets() {
  }

  /**
   * Every stain method checks this first, so screens that do not implement BloodStyled get the
   * plain art with no stains.
   */
  public static boolean styled() {
    return Minecraft.getInstance().screen instanceof BloodStyled;
  }

  static final ResourceLocation PATCHES = ResourceLocation.fromNamespaceAndPath("bloodmarks", "textures/gui/blood_patches.png");
  static final ResourceLocation GEAR = ResourceLocation.fromNamespaceAndPath("bloodmarks", "textures/gui/blood_gear.png");
  static final ResourceLocation GEAR_STAINS = ResourceLocation.fromNamespaceAndPath("bloodmarks", "textures/gui/blood_gear_stains.png");
  static final int GEAR_LOOKS = 6;
  static final ResourceLocation GEAR_OUTLINE = ResourceLocation.fromNamespaceAndPath("bloodmarks", "textures/gui/blood_gear_outline.png");

  //sides a stain can soak from; 4 to 7 are the corners.
  private static final int TOP = 0;
  private static final int BOTTOM = 1;
  private static final int LEFT = 2;
  private static final int RIGHT = 3;

  /** Stains over a widget when the screen is blood-styled. The pattern is seeded from the
      widget's position and size, so it holds still; inactive widgets get paler stains. */
  public static void splatter(GuiGraphics graphics, int x, int y, int width, int height, boolean active, float alpha) {
    // The stain area is width-2 by height-2, so widgets under 6 pixels on a side would leave 4
    // pixels or less and are skipped.
    if (!styled() || width < 6 || height < 6) {
      return;
    }
    // Height is not part of the seed. It enters only through the picture key and the size of the
    // stain area.
    long seed = (x * 73856093L ^ y * 19349663L ^ width * 83492791L) * 0x9E3779B97F4A7C15L + 7146057691288625177L;
    // The key includes active, so the fresh and dried versions are separate pictures. mix gets the
    // full width for spacing along the edges, for example 200 wide gives 1+200/40=5 stains along a
    // top edge.
    ResourceLocation stains = GuiBlood.picture(x + "," + y + "," + width + "," + height + "," + active, () -> mix(new long[]{seed}, width, width - 2, height - 2, active, false));
    if (stains == null) {
      return;
    }
    RenderSystem.enableBlend();
    // Alpha is applied through the shader colour and reset to opaque afterwards, so later draws
    // are not faded.
    graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
    // Drawn 1 pixel inside the widget at native size, so the texture is never scaled.
    graphics.blit(stains, x + 1, y + 1, 0.0F, 0.0F, width - 2, height - 2, width - 2, height - 2);
    graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
  }

  /** Stains inside one part of a widget, inset from its border, seeded by the part's kind and look. */
  static void splatterPart(GuiGraphics graphics, String kind, long look, int x, int y, int width, int height, int inset, boolean active) {
    // The inset is trimmed from both sides, for example an 8x20 thumb with inset 1 leaves 6x18.
    int inWide = width - 2 * inset;
    int inHigh = height - 2 * inset;
    if (!styled() || inWide < 4 || inHigh < 4) {
      return;
    }
    // The seed depends only on look and kind, not on position, so a part drawn anywhere with the
    // same look keeps the same stains.
    long seed = look * 0x9E3779B97F4A7C15L + kind.hashCode();
    ResourceLocation stains = GuiBlood.picture(kind + "," + look + "," + width + "," + height + "," + inset + "," + active, () -> mix(new long[]{seed}, width, inWide, inHigh, active, true));
    if (stains == null) {
      return;
    }
    RenderSystem.enableBlend();
    graphics.blit(stains, x + inset, y + inset, 0.0F, 0.0F, inWide, inHigh, inWide, inHigh);
  }

  //a 16x16 pool of two stains in one colour, one of eight looks.
  static void pool(GuiGraphics graphics, long look, int x, int y) {
    if (!styled()) {
      return;
    }
    // floorMod keeps negative looks in range, for example -3 gives 5, so there are at most eight
    // pool pictures.
    int pick = (int) Math.floorMod(look, 8L);
    ResourceLocation stains = GuiBlood.picture("pool," + pick, () -> {
      float[][] patches = GuiBlood.patches();
      if (patches.length == 0) {
        return null;
      }
      // Seeded from pick alone, so each of the eight looks always builds the same pool.
      long[] state = {pick * 0x9E3779B97F4A7C15L + 2685821657736338717L};
      GuiBlood.Mix mix = new GuiBlood.Mix(16, 16);
      int colour = blood(state);
      for (int n = 0; n < 2; n++) {
        // Both stains share one colour. The offsets fall between -26 and -22 in x and between -14
        // and -10 in y.
        mix.add(patches[next(state, patches.length)], 64, colour, -24 + next(state, 5) - 2, -12 + next(state, 5) - 2, 1.0F);
      }
      return mix;
    });
    if (stains == null) {
      return;
    }
    RenderSystem.enableBlend();
    graphics.blit(stains, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
  }

  /**
   * Builds the stain layer for splatter and splatterPart, or null when GuiBlood has no patches. It
   * picks one or two sides or corners, one or two colours, and then places the patches along each
   * chosen side.
   */
  private static GuiBlood.Mix mix(long[] state, int width, int inWide, int inHigh, boolean active, boolean part) {
    float[][] patches = GuiBlood.patches();
    if (patches.length == 0) {
      return null;
    }
    //one side or corner soaks; more than half the time a second one does too.
    int main = next(state, 8);
    // The second side comes up 6 times in 10. Adding 1 to 7 modulo 8 never lands on main, for
    // example main 5 with a roll of 4 gives 10%8=2, the left side.
    int second = next(state, 10) < 6 ? (main + 1 + next(state, 7)) % 8 : -1;
    int first = blood(state);
    // Half the time a second colour is drawn, though blood may still return the same one.
    int other = next(state, 10) < 5 ? blood(state) : first;
    GuiBlood.Mix mix = new GuiBlood.Mix(inWide, inHigh);
    // Inactive widgets get every patch at the DRIED shade of 0.55.
    float shade = active ? 1.0F : DRIED;
    for (int side : new int[]{main, second}) {
      if (side < 0) {
        continue;
      }
      boolean edge = side == 0 || side == 1;
      // Top and bottom get 1+width/40 stains. Left and right get 1+inHigh/40 inside parts.
      // Whole-widget sides and corners get 2.
      int count = edge ? 1 + width / 40 : part && (side == 2 || side == 3) ? 1 + inHigh / 40 : 2;
      for (int n = 0; n < count; n++) {
        int cx;
        int cy;
        if (edge) {
          // Each stain gets its own slice of the width. Math.max keeps the bound at least 1,
          // because next with bound 0 would throw ArithmeticException from floorMod.
          int share = Math.max(1, inWide / count);
          cx = n * share + next(state, share);
          // Top stains sit from y -1 to 2. Bottom stains sit from inHigh-3 to inHigh.
          cy = side == 0 ? next(state, 4) - 1 : inHigh - 1 - next(state, 4) + 1;
        } else if (side == 2 || side == 3) {
          cx = side == 2 ? next(state, 4) - 1 : inWide - 1 - next(state, 4) + 1;
          // On whole widgets a side stain can land anywhere along the height; in parts the height
          // is sliced like an edge.
          int share = part ? Math.max(1, inHigh / count) : Math.max(1, inHigh);
          cy = part ? n * share + next(state, share) : next(state, share);
        } else {
          //corner stains sit within a few pixels of their corner.
          cx = (side == 4 || side == 6) ? next(state, 3) : inWide - 1 - next(state, 3);
          cy = (side == 4 || side == 5) ? next(state, 3) : inHigh - 1 - next(state, 3);
        }
        float[] patch = patches[next(state, patches.length)];
        // 7 stains in 10 use the first colour.
        int colour = next(state, 10) < 7 ? first : other;
        mix.add(patch, 64, colour, cx - 32, cy - 20, shade);
      }
    }
    return mix;
  }

  //a share-weighted pick from the palette.
  static int blood(long[] state) {
    // SHARE_TOTAL is 26. A pick of 12 passes the first share (12-6=6), then the second (6-4=2),
    // and stops at BLOODS[2] because 2<3.
    int pick = next(state, SHARE_TOTAL);
    for (int i = 0; i < BLOODS.length; i++) {
      if (pick < SHARES[i]) {
        return BLOODS[i];
      }
      pick -= SHARES[i];
    }
    return BLOODS[0];
  }

  /**
   * Each call adds the golden-ratio increment to state[0] and scrambles it with the SplitMix64
   * mixer, so one array yields a repeatable sequence. floorMod keeps the result in 0 to bound-1,
   * and bound must be positive.
   */
  static int next(long[] state, int bound) {
    long z = state[0] += 0x9E3779B97F4A7C15L;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    z = z ^ (z >>> 31);
    return (int) Math.floorMod(z, (long) bound);
  }

  //the stain palette, with each colour's odds in SHARES.
  private static final int[] BLOODS = {0xB2000A, 0x8C051E, 0x6C0519, 0xC4110F, 0x1E7A1E, 0x44782C, 0x8A2BE2, 0x5B3298, 0x267C91, 0xB84E29, 0x72743A};

  private static final int[] SHARES = {6, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1};
  private static final int SHARE_TOTAL = Arrays.stream(SHARES).sum();
  private static final float DRIED = 0.55F;
  private static final int POOLS = 8;

  private static final ResourceLocation PANEL = game("textures/gui/demo_background.png");
  private static final ResourceLocation CREATIVE = game("textures/gui/container/creative_inventory/tab_items.png");
  private static final ResourceLocation CREATIVE_SEARCH = game("textures/gui/container/creative_inventory/tab_item_search.png");
  private static final ResourceLocation KNOB = game("container/creative_inventory/scroller");
  private static final ResourceLocation KNOB_OFF = game("container/creative_inventory/scroller_disabled");
  private static final ResourceLocation SLOT = game("container/slot");
  static final int SLOT_SIZE = 18;
  static final int KNOB_WIDE = 12;
  static final int KNOB_HIGH = 15;

  private static ResourceLocation game(String path) {
    return ResourceLocation.withDefaultNamespace(path);
  }

  /** The demo-screen panel, drawn as nine slices to the requested size. */
  static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
    // Nine slices with 4-pixel corners taken from the 248x166 panel in a 256x256 texture; the
    // edges and centre are stretched. Sizes under 8 leave the middle pieces zero or negative.
    int b = 4;
    int right = 248;
    int bottom = 166;
    graphics.blit(PANEL, x, y, 0.0F, 0.0F, b, b, 256, 256);
    graphics.blit(PANEL, x + width - b, y, right - b, 0.0F, b, b, 256, 256);
    graphics.blit(PANEL, x, y + height - b, 0.0F, bottom - b, b, b, 256, 256);
    graphics.blit(PANEL, x + width - b, y + height - b, right - b, bottom - b, b, b, 256, 256);
    graphics.blit(PANEL, x + b, y, width - 2 * b, b, b, 0.0F, right - 2 * b, b, 256, 256);
    graphics.blit(PANEL, x + b, y + height - b, width - 2 * b, b, b, bottom - b, right - 2 * b, b, 256, 256);
    graphics.blit(PANEL, x, y + b, b, height - 2 * b, 0.0F, b, b, bottom - 2 * b, 256, 256);
    graphics.blit(PANEL, x + width - b, y + b, b, height - 2 * b, right - b, b, b, bottom - 2 * b, 256, 256);
    graphics.blit(PANEL, x + b, y + b, width - 2 * b, height - 2 * b, b, b, right - 2 * b, bottom - 2 * b, 256, 256);
  }

  /** The classic 18x18 slot frame. */
  static void slot(GuiGraphics graphics, int x, int y) {
    graphics.blitSprite(SLOT, x, y, SLOT_SIZE, SLOT_SIZE);
  }

  /** The creative tab's scroll track, 14 wide, stretched to the given height. */
  static void track(GuiGraphics graphics, int x, int y, int height) {
    // A 1-pixel cap at v=17, the 110 rows from v=18 stretched to height-2, and a 1-pixel cap at
    // v=128, so height must be at least 2.
    graphics.blit(CREATIVE, x, y, 174.0F, 17.0F, 14, 1, 256, 256);
    graphics.blit(CREATIVE, x, y + 1, 14, height - 2, 174.0F, 18.0F, 14, 110, 256, 256);
    graphics.blit(CREATIVE, x, y + height - 1, 174.0F, 128.0F, 14, 1, 256, 256);
  }

  /** The creative search box (80,4 of the search tab texture), 12 tall, stretched to the given width. */
  static void field(GuiGraphics graphics, int x, int y, int width) {
    // 1-pixel end caps around the 88-pixel middle, which is stretched to width-2.
    graphics.blit(CREATIVE_SEARCH, x, y, 80.0F, 4.0F, 1, 12, 256, 256);
    graphics.blit(CREATIVE_SEARCH, x + 1, y, width - 2, 12, 81.0F, 4.0F, 88, 12, 256, 256);
    graphics.blit(CREATIVE_SEARCH, x + width - 1, y, 169.0F, 4.0F, 1, 12, 256, 256);
  }

  /** The classic knob: 12 wide, 15 tall. */
  static void knob(GuiGraphics graphics, int x, int y, boolean canScroll) {
    graphics.blitSprite(canScroll ? KNOB : KNOB_OFF, x, y, KNOB_WIDE, KNOB_HIGH);
  }

  //list backgrounds and separators, in their in-world or menu variants.
  private static final ResourceLocation MENU_LIST = game("textures/gui/menu_list_background.png");
  private static final ResourceLocation WORLD_LIST = game("textures/gui/inworld_menu_list_background.png");

  private static boolean inWorld() {
    // A loaded level selects the in-world variants of the list textures.
    return Minecraft.getInstance().level != null;
  }

  static void listBack(GuiGraphics graphics, int x0, int y0, int x1, int y1, int scrolled) {
    RenderSystem.enableBlend();
    // Passing x1 and y1+scrolled as texture offsets shifts the background by scrolled pixels as
    // the list moves.
    graphics.blit(inWorld() ? WORLD_LIST : MENU_LIST, x0, y0, x1, y1 + scrolled, x1 - x0, y1 - y0, 32, 32);
    RenderSystem.disableBlend();
  }

  static void listEdges(GuiGraphics graphics, int x0, int y0, int x1, int y1) {
    RenderSystem.enableBlend();
    // Each separator is 2 pixels tall: the header sits just above y0 and the footer starts at y1.
    graphics.blit(inWorld() ? Screen.INWORLD_HEADER_SEPARATOR : Screen.HEADER_SEPARATOR, x0, y0 - 2, 0.0F, 0.0F, x1 - x0, 2, 32, 2);
    graphics.blit(inWorld() ? Screen.INWORLD_FOOTER_SEPARATOR : Screen.FOOTER_SEPARATOR, x0, y1, 0.0F, 0.0F, x1 - x0, 2, 32, 2);
    RenderSystem.disableBlend();
  }

  /** Selection outline for a list row: white when focused, grey otherwise, black inside. */
  static void chosenRow(GuiGraphics graphics, int x0, int top, int x1, int bottom, boolean focused) {
    int border = focused ? 0xFFFFFFFF : 0xFF808080;
    // Filling the whole row with the border colour and then the inside with black leaves a 1-pixel
    // outline.
    graphics.fill(x0, top, x1, bottom, border);
    graphics.fill(x0 + 1, top + 1, x1 - 1, bottom - 1, 0xFF000000);
  }

  //vanilla's slider art, rotated to run vertically, with a stain on the handle.
  private static final ResourceLocation SLIDER = game("widget/slider");
  private static final ResourceLocation HANDLE = game("widget/slider_handle");
  private static final ResourceLocation HANDLE_LIT = game("widget/slider_handle_highlighted");
  static final int BAR = 8;
  static final int HANDLE_HIGH = 20;

  static void scrollBar(GuiGraphics graphics, long look, int x, int top, int bottom, SettingsListScroll.Thumb thumb, boolean lit) {
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    PoseStack pose = graphics.pose();
    pose.pushPose();
    // Rotating -90 degrees about the bottom point maps (a,b) to (b,-a), so the slider's length
    // runs upward to top while its BAR height becomes the horizontal width.
    pose.translate(x, bottom, 0.0F);
    pose.mulPose(Axis.ZP.rotationDegrees(-90.0F));
    graphics.blitSprite(SLIDER, 0, 0, bottom - top, BAR);
    // The pose is popped before the handle so the handle draws upright at thumb.y().
    pose.popPose();
    graphics.blitSprite(lit ? HANDLE_LIT : HANDLE, x, thumb.y(), BAR, HANDLE_HIGH);
    RenderSystem.disableBlend();
    // The handle stain comes after blending is disabled; splatterPart enables blending again
    // itself.
    splatterPart(graphics, "thumb", look, x, thumb.y(), BAR, HANDLE_HIGH, 1, true);
  }

  static final int TRACK_WIDE = 14;
  static final int FIELD_HIGH = 12;

  //label text colour.
  static final int LABEL = 0x404040;
}
