/*
 * Lets the player mark which texels of their worn skin keep stains, holding the choice as a bit
 * set indexed y * texWidth + x over a sheet whose size is read back from the GPU. Clicks and drags
 * paint that set either on a flat, scaled copy of the sheet or on a 3D player model, where a ray
 * through the cursor picks the texel. After each change, refresh rewrites two dynamic textures: an
 * overlay drawn over the skin and a tinted preview used when the real player is shown. init must
 * load the skin before reading the saved mask, Done or Skip store a mask through SkinMasks, and
 * removed releases both textures.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.geometry.SkinModelBoxes;
import dev.pridaria.flow.geometry.SkinStainMask;

import java.util.BitSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Marks which skin pixels keep their stains, either on the flat skin sheet or
 * by picking on a 3D player model; the real player can be shown instead of
 * the paintable model.
 */
public final class SkinMaskScreen extends Screen implements BloodStyled {
    /**
     * Registered lazily by refresh and released in removed; drawn over the skin in both the flat
     * sheet and the paintable model.
     */
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath(
            "bloodmarks", "dynamic/skin_mask_overlay");
    /**
     * Holds the skin with kept texels tinted; only registered when the skin's pixels could be
     * read.
     */
    private static final ResourceLocation PREVIEW = ResourceLocation.fromNamespaceAndPath(
            "bloodmarks", "dynamic/skin_mask_preview");
    private static final int OVERLAY_KEPT = 0xA0FFB040; // translucent blue over kept texels
    /**
     * Packed light value given to both model render passes, so the model is not shaded by world
     * light.
     */
    private static final int LIGHT = 0xF000F0;

    private final Screen parent;
    /** Opened during first-run setup: closing records an empty mask if none was saved. */
    private final boolean first;
    /**
     * Stays null until init finds a local player; while null there is nothing to paint or draw,
     * and Done or Skip save nothing.
     */
    private ResourceLocation skin;
    private boolean slim;
    /** Renders the actual player instead of the paintable model; on by default when Epic Fight is loaded. */
    private boolean realModel;
    /**
     * Whether the outer layer parts are drawn on the paintable model and considered by picking.
     */
    private boolean outer = true;
    /**
     * The value a left click writes into the mask; a right click writes the opposite.
     */
    private boolean keep = true;
    /**
     * True from a press that hit a texel until release; paintValue is the bit written for the
     * whole stroke.
     */
    private boolean painting;
    private boolean paintValue;
    /**
     * Sheet size, reset to 64 x 64 before each read and kept at that default when the GPU size is
     * rejected.
     */
    private int texWidth = 64;
    private int texHeight = 64;
    /**
     * Side length of the square brush in texels; the brush button cycles it through 1, 2 and 3.
     */
    private int brush = 1;
    /**
     * One bit per texel at index y * texWidth + x; a set bit marks a kept texel.
     */
    private BitSet kept = new BitSet();
    /** The skin's pixels; transparent ones are skipped when picking on the model. */
    private int[] skinPixels;
    private DynamicTexture overlay;
    /** The skin with kept texels tinted, used while rendering the real player. */
    private DynamicTexture preview;
    /**
     * Baked from the slim or wide player layer to match the skin, then posed by rest.
     */
    private PlayerModel<AbstractClientPlayer> model;

    /**
     * View angles in degrees; pitch stays within ±80 and zoom within 0.5 to 3.0, while yaw is
     * unbounded.
     */
    private float yaw = -30F;
    private float pitch = 10F;
    private double zoom = 1.0;

    private double pressX;
    private double pressY;
    /**
     * Bounds of the 3D view in screen pixels, recomputed by every init.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Top-left of the flat sheet on screen and the whole number of screen pixels per texel.
     */
    private int flatX;
    private int flatY;
    private int flatScale;
    /**
     * The previous texel of the current stroke, or -1 when none, used to join drag positions into
     * a line.
     */
    private int lastTexel = -1;
    /**
     * The mouse button that started the current press, or -1 when no gesture is active; drags and
     * releases of other buttons go to the widgets.
     */
    private int dragButton = -1;
    /** Press started on the 3D view; drags rotate it unless painting. */
    private boolean pressedInView;
    private Button keepButton;
    private Button brushButton;
    private Button outerButton;
    private Button modelButton;

    public SkinMaskScreen(Screen parent, boolean first) {
        super(Component.translatable("bloodmarks.skin_mask.title"));
        this.parent = parent;
        this.first = first;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("bloodmarks.skin_mask." + key, args);
    }

    /**
     * Every button is 20 pixels high and registered as a widget, so it renders and takes clicks
     * before the painting handlers.
     */
    private Button button(int x, int y, int w, Component name, Runnable click) {
        return addRenderableWidget(Button.builder(name, b -> click.run()).bounds(x, y, w, 20).build());
    }

    /**
     * Called again on every resize; the skin == null guard means skin, mask, model and textures
     * load once, and later calls only redo layout and buttons.
     */
    @Override
    protected void init() {
        LocalPlayer player = minecraft.player;
        if (skin == null && player != null) {
            skin = player.getSkin().texture();
            slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
            loadSkin();
            // The bit set needs the sheet's dimensions, which only come from
            // the GPU after loadSkin — so the saved stains load here.
            SkinStainMask saved = SkinMasks.of(player.getUUID());
            // A saved mask is reused only when its size matches the sheet; for example, a mask
            // saved for 64 x 32 against a 64 x 64 skin starts empty.
            kept = saved.width() == texWidth && saved.height() == texHeight ? saved.bits() : new BitSet();
            realModel = ModList.get().isLoaded("epicfight");
            model = new PlayerModel<>(minecraft.getEntityModels()
                    .bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
            // Resets the freshly baked parts to a standing pose before the first render.
            rest(model);
            // Builds the overlay, and the preview when pixels exist, so the loaded mask shows in
            // the first frame.
            refresh();
        }

        // Content spans from 40 pixels below the top to 86 pixels above the bottom, leaving room
        // for the status line and three button rows.
        int top = 40;
        int bottom = height - 86;
        viewX = 10;
        viewY = top;
        viewW = width / 2 - 15;
        viewH = Math.max(40, bottom - top);

        int areaX = width / 2 + 5;
        int areaW = width / 2 - 15;
        int areaH = Math.max(40, bottom - top);
        // Largest whole scale at which the sheet fits the right half, at least 1; with width 400
        // and height 300, areaW is 185 and areaH is 174, so a 64 x 64 sheet gets scale 2 and is
        // centred at (233, 63).
        flatScale = Math.max(1, Math.min(areaW / texWidth, areaH / texHeight));
        flatX = areaX + (areaW - texWidth * flatScale) / 2;
        flatY = top + (areaH - texHeight * flatScale) / 2;

        int gap = 4;
        // Three equal columns inside 10-pixel margins with 4-pixel gaps; at width 400 each is 124
        // pixels wide.
        int w3 = (width - 20 - gap * 2) / 3;
        int row1 = height - 76;
        int row2 = height - 52;
        int row3 = height - 28;
        keepButton = button(10, row1, w3, Component.empty(),
                () -> {
                    keep = !keep;
                    labels();
                });
        keepButton.setTooltip(Tooltip.create(text("brush_hint")));
        brushButton = button(10 + w3 + gap, row1, w3, Component.empty(),
                () -> {
                    // Cycles 1 → 2 → 3 → 1.
                    brush = brush % 3 + 1;
                    labels();
                });
        outerButton = button(10 + (w3 + gap) * 2, row1, w3, Component.empty(),
                () -> {
                    outer = !outer;
                    labels();
                });
        outerButton.setTooltip(Tooltip.create(text("outer_hint")));
        modelButton = button(10, row2, w3, Component.empty(),
                () -> {
                    realModel = !realModel;
                    labels();
                });
        modelButton.setTooltip(Tooltip.create(text("model_hint")));
        button(10 + w3 + gap, row2, w3, text("view_reset"),
                () -> {
                    yaw = -30F;
                    pitch = 10F;
                    zoom = 1.0;
                });
        button(10 + (w3 + gap) * 2, row2, w3, text("clear"),
                () -> {
                    kept.clear();
                    // The overlay must be rebuilt, or the cleared texels would still show as kept.
                    refresh();
                });
        // Done and Cancel or Skip sit either side of the centre, each at most 150 pixels wide.
        int half = Math.min(150, (width - 24) / 2);
        button(width / 2 - half - 2, row3, half, Component.translatable("gui.done"), this::done);
        // On first run the second button saves an empty mask instead of just closing.
        button(width / 2 + 2, row3, half, first ? text("skip") : Component.translatable("gui.cancel"),
                first ? this::skip : this::onClose);
        labels();
    }

    /**
     * Called after every toggle so button labels follow the current state.
     */
    private void labels() {
        keepButton.setMessage(text(keep ? "brush_clean" : "brush_stain"));
        brushButton.setMessage(text("size", brush));
        outerButton.setMessage(text(outer ? "outer_on" : "outer_off"));
        modelButton.setMessage(text(realModel ? "model_game" : "model_paint"));
    }

    /**
     * Saves the mask at the sheet's current size, so a later init can match it against the skin
     * size.
     */
    private void done() {
        if (skin != null) {
            SkinMasks.own(SkinStainMask.of(texWidth, texHeight, kept));
        }
        onClose();
    }

    /** First-run only: save an empty mask. */
    private void skip() {
        if (skin != null) {
            SkinMasks.own(SkinStainMask.of(texWidth, texHeight, new BitSet()));
        }
        onClose();
    }

    /**
     * On first run, closing by any path stores an empty mask unless one is already saved for this
     * player; the parent screen is then shown again.
     */
    @Override
    public void onClose() {
        LocalPlayer player = minecraft.player;
        if (first && player != null && !SkinMasks.saved(player.getUUID())) {
            SkinMasks.own(SkinStainMask.of(texWidth, texHeight, new BitSet()));
        }
        minecraft.setScreen(parent);
    }

    /**
     * Frees both dynamic textures when the screen goes away; nulling the fields keeps a second
     * call from releasing them again.
     */
    @Override
    public void removed() {
        if (overlay != null) {
            minecraft.getTextureManager().release(OVERLAY);
            overlay = null;
        }
        if (preview != null) {
            minecraft.getTextureManager().release(PREVIEW);
            preview = null;
        }
    }

    /** Reads the worn skin's size and pixels back from the GPU. */
    private void loadSkin() {
        skinPixels = null;
        texWidth = 64;
        texHeight = 64;
        try {
            AbstractTexture texture = minecraft.getTextureManager().getTexture(skin);
            RenderSystem.bindTexture(texture.getId());
            int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            if (w < 1 || h < 1 || w > 512 || h > 512) {
                return;
            }
            texWidth = w;
            texHeight = h;
            // The image is downloaded from the bound texture and closed at the end of the block,
            // freeing its native memory.
            try (NativeImage image = new NativeImage(w, h, false)) {
                image.downloadTexture(0, false);
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Stored row-major with the same indexing as the bit set; the top 8 bits
                        // carry alpha, which opaque reads.
                        pixels[y * w + x] = image.getPixelRGBA(x, y);
                    }
                }
                skinPixels = pixels;
            }
        } catch (RuntimeException ignored) {
            // Without pixels every texel counts as opaque and no preview is built.
            skinPixels = null;
        }
    }

    /** Whether a texel counts as solid skin; without pixels, or off the sheet, it does. */
    private boolean opaque(int x, int y) {
        return skinPixels == null || x < 0 || y < 0
                || x >= texWidth || y >= texHeight
                || ((skinPixels[y * texWidth + x] >>> 24) >= 128);
    }

    /**
     * Resets all twelve parts, then copies each inner part's pose onto its outer layer so the
     * layers line up; clearing young and crouching keeps the default standing proportions.
     */
    private static void rest(PlayerModel<?> model) {
        ModelPart[] parts = {model.head, model.hat, model.body, model.jacket,
                model.rightArm, model.leftArm, model.rightSleeve, model.leftSleeve,
                model.rightLeg, model.leftLeg, model.rightPants, model.leftPants};
        for (ModelPart part : parts) {
            part.resetPose();
        }
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
        model.young = false;
        model.crouching = false;
    }

    /**
     * Rewrites every texel of both textures and uploads them, so each mask change costs a full
     * pass over the sheet; paint calls this only when a bit actually changed.
     */
    private void refresh() {
        if (overlay == null) {
            overlay = new DynamicTexture(new NativeImage(texWidth, texHeight, true));
            minecraft.getTextureManager().register(OVERLAY, overlay);
        }
        NativeImage shown = overlay.getPixels();
        for (int y = 0; y < texHeight; y++) {
            for (int x = 0; x < texWidth; x++) {
                shown.setPixelRGBA(x, y, kept.get(y * texWidth + x) ? OVERLAY_KEPT : 0x00000000);
            }
        }
        overlay.upload();
        // Without skin pixels there is nothing to tint, so the preview is never created and the
        // real-model view uses no replacement texture.
        if (skinPixels == null) {
            return;
        }
        if (preview == null) {
            preview = new DynamicTexture(new NativeImage(texWidth, texHeight, true));
            minecraft.getTextureManager().register(PREVIEW, preview);
        }
        NativeImage tinted = preview.getPixels();
        for (int y = 0; y < texHeight; y++) {
            for (int x = 0; x < texWidth; x++) {
                int pixel = skinPixels[y * texWidth + x];
                tinted.setPixelRGBA(x, y, kept.get(y * texWidth + x) ? tint(pixel) : pixel);
            }
        }
        preview.upload();
    }

    /** Blends the pixel halfway toward a light blue, keeping its alpha. */
    private static int tint(int abgr) {
        int a = (abgr >>> 24) & 0xFF;
        int b = (abgr >> 16) & 0xFF;
        int g = (abgr >> 8) & 0xFF;
        int r = abgr & 0xFF;
        return a << 24 | ((b + 255) / 2) << 16 | ((g + 176) / 2) << 8 | ((r + 64) / 2);
    }

    /** Maps model space onto the 3D view, rotated by the drag and scaled by zoom. */
    private Matrix4f modelMatrix() {
        float scale = (float) (Math.min(viewW / 20.0, viewH * 0.85 / 32.0) * zoom);
        return new Matrix4f()
                .translate(viewX + viewW / 2f, viewY + viewH / 2f, 150f)
                .scale(scale, scale, scale)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw))
                .scale(1f, 1f, -1f)
                .translate(0f, -8f, 0f);
    }

    /** Casts a ray through the cursor into the model and returns the hit texel, or -1. */
    private int pickModel(double mouseX, double mouseY) {
        // Maps two screen points under the cursor, at depths +1000 and -1000, back into model
        // space; their difference gives the ray direction.
        Matrix4f inverse = modelMatrix().invert(new Matrix4f());
        Vector4f near = inverse.transform(new Vector4f((float) mouseX, (float) mouseY, 1000f, 1f));
        Vector4f far = inverse.transform(new Vector4f((float) mouseX, (float) mouseY, -1000f, 1f));
        double[] origin = {near.x / near.w, near.y / near.w, near.z / near.w};
        double[] direction = {far.x / far.w - origin[0], far.y / far.w - origin[1], far.z / far.w - origin[2]};
        // The opaque callback lets the picker skip transparent texels, so clicks reach the part
        // behind them.
        return SkinModelBoxes.pick(slim, outer, origin, direction, texWidth, texHeight, this::opaque);
    }

    /** The texel under the cursor on the flat sheet, or -1. */
    private int flatTexel(double mouseX, double mouseY) {
        if (mouseX < flatX || mouseY < flatY
                || mouseX >= flatX + texWidth * flatScale || mouseY >= flatY + texHeight * flatScale) {
            return -1;
        }
        return (int) ((mouseY - flatY) / flatScale) * texWidth + (int) ((mouseX - flatX) / flatScale);
    }

    private boolean inView(double mouseX, double mouseY) {
        return mouseX >= viewX && mouseY >= viewY && mouseX < viewX + viewW && mouseY < viewY + viewH;
    }

    /**
     * Writes a brush-sized square around the texel, clipped to the sheet. Brush 1 covers just the
     * texel, brush 2 extends one texel right and down, and brush 3 is centred, one texel each way.
     */
    private void paint(int texel, boolean value) {
        if (texel < 0) {
            return;
        }
        int tx = texel % texWidth;
        int ty = texel / texWidth;
        int from = -(brush - 1) / 2;
        int to = brush / 2;
        boolean changed = false;
        for (int by = from; by <= to; by++) {
            for (int bx = from; bx <= to; bx++) {
                int x = tx + bx;
                int y = ty + by;
                if (x < 0 || y < 0 || x >= texWidth || y >= texHeight) {
                    continue;
                }
                int index = y * texWidth + x;
                if (kept.get(index) != value) {
                    kept.set(index, value);
                    changed = true;
                }
            }
        }
        if (changed) {
            refresh();
        }
    }

    /** Fill between two texels, so fast drags leave no gaps in the stroke. */
    private void line(int from, int to, boolean value) {
        int x0 = from % texWidth;
        int y0 = from / texWidth;
        int x1 = to % texWidth;
        int y1 = to / texWidth;
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 1; i <= steps; i++) {
            float x = x0 + (float) ((x1 - x0) * i) / steps;
            float y = y0 + (float) ((y1 - y0) * i) / steps;
            paint(Math.round(y) * texWidth + Math.round(x), value);
        }
        if (steps == 0) {
            paint(to, value);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (skin == null || (button != 0 && button != 1)) {
            return false;
        }
        // The left button writes keep and the right button writes its opposite.
        boolean value = button == 0 ? keep : !keep;
        int texel = flatTexel(mouseX, mouseY);
        dragButton = button;
        pressX = mouseX;
        pressY = mouseY;
        pressedInView = false;
        if (texel >= 0) {
            painting = true;
            paintValue = value;
            lastTexel = texel;
            paint(texel, value);
            return true;
        }
        if (inView(mouseX, mouseY)) {
            // The real model is not picked, so a press there only rotates.
            pressedInView = true;
            // A miss, or the real model, leaves painting off, so dragging from here rotates the
            // view.
            int hit = realModel ? -1 : pickModel(mouseX, mouseY);
            painting = hit >= 0;
            paintValue = value;
            lastTexel = hit;
            if (painting) {
                paint(hit, value);
            }
            return true;
        }
        dragButton = -1;
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != dragButton) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        if (painting) {
            int flat = flatTexel(mouseX, mouseY);
            if (flat >= 0) {
                if (lastTexel >= 0 && !pressedInView) {
                    line(lastTexel, flat, paintValue);
                } else {
                    paint(flat, paintValue);
                }
                lastTexel = flat;
            } else if (pressedInView && !realModel && inView(mouseX, mouseY)) {
                int hit = pickModel(mouseX, mouseY);
                if (hit >= 0) {
                    paint(hit, paintValue);
                    lastTexel = hit;
                }
            }
            return true;
        }
        if (pressedInView) {
            // Rotates 0.8 degrees per pixel dragged, with pitch clamped so the model cannot flip
            // over.
            yaw += (float) dragX * 0.8f;
            pitch = Math.max(-80f, Math.min(80f, pitch + (float) dragY * 0.8f));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == dragButton) {
            dragButton = -1;
            painting = false;
            lastTexel = -1;
            pressedInView = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (inView(mouseX, mouseY) && vertical != 0.0) {
            // Zooms by 1.1 per notch in and divides by 1.1 per notch out, clamped to 0.5–3.0;
            // seven notches in from 1.0 give about 1.95.
            zoom = Math.max(0.5, Math.min(3.0, zoom * (vertical > 0 ? 1.1 : 0.9090909090909091)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        int hintY = 19;
        int hintLines = 0;
        // Lines past the second are counted but not drawn, keeping the hint clear of the view
        // below.
        for (FormattedCharSequence line : font.split(text(first ? "first_hint" : "hint"), width - 20)) {
            if (hintLines < 2) {
                graphics.drawCenteredString(font, line, width / 2, hintY + hintLines * 10, 0xA0A0A0);
            }
            hintLines++;
        }

        // Frame behind the 3D view.
        BloodWidgets.listBack(graphics, viewX, viewY, viewX + viewW, viewY + viewH, 0);
        BloodWidgets.listEdges(graphics, viewX, viewY, viewX + viewW, viewY + viewH);
        if (skin == null) {
            graphics.drawCenteredString(font, text("no_player"), width / 2, height / 2 - 20, 0xFF5555);
        } else {
            // Clip the 3D view to its frame, with fresh depth before and after.
            graphics.enableScissor(viewX, viewY, viewX + viewW, viewY + viewH);
            ViewDepth.fresh(graphics);
            if (realModel) {
                renderReal(graphics);
            } else {
                renderModel(graphics);
            }
            ViewDepth.fresh(graphics);
            graphics.disableScissor();
            if (realModel) {
                List<FormattedCharSequence> lines = font.split(text("real_hint"), viewW - 8);
                // The real-model hint is bottom-aligned: with two lines, the first sits 22 pixels
                // above the view's bottom edge and the second 12.
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    graphics.drawString(font, lines.get(i), viewX + 4,
                            viewY + viewH - (Math.min(2, lines.size()) - i) * 10 - 2, 0xA0A0A0);
                }
            }
            renderFlat(graphics, mouseX, mouseY);

            // Status line: the texel under the cursor in either view, or the kept count.
            int texel = flatTexel(mouseX, mouseY);
            if (texel < 0 && !realModel && inView(mouseX, mouseY)) {
                texel = pickModel(mouseX, mouseY);
            }
            Component line = texel >= 0
                    ? text("pixel", texel % texWidth, texel / texWidth)
                    : text("count", kept.cardinality());
            graphics.drawString(font, line, width / 2 + 5, height - 88, 0xA0A0A0);
        }
    }

    /**
     * Applies outer-layer visibility each frame, then draws the skin and the overlay in two passes
     * on the same geometry. The flush between them makes the skin batch draw before the overlay,
     * and entity lighting is swapped back to item lighting once both are drawn.
     */
    private void renderModel(GuiGraphics graphics) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.mulPose(modelMatrix());
        pose.scale(16f, 16f, 16f);
        Lighting.setupForEntityInInventory();

        for (ModelPart part : new ModelPart[]{model.hat, model.jacket, model.leftSleeve, model.rightSleeve,
                model.leftPants, model.rightPants}) {
            part.visible = outer;
        }
        MultiBufferSource.BufferSource buffers = graphics.bufferSource();
        // Skin first, then the mask overlay on the same geometry.
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)),
                LIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        graphics.flush();
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(OVERLAY)),
                LIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        graphics.flush(); // draw while the entity lighting is still set
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    /**
     * Renders the actual player facing the drag yaw, with the tinted preview
     * skin via {@link SkinMaskPreview}; the player's rotations are restored
     * afterwards.
     */
    private void renderReal(GuiGraphics graphics) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // Saved so they can be restored after drawing.
        float bodyRot = player.yBodyRot;
        float bodyRotO = player.yBodyRotO;
        float yRot = player.getYRot();
        float yRotO = player.yRotO;
        float xRot = player.getXRot();
        float xRotO = player.xRotO;
        float headRot = player.yHeadRot;
        float headRotO = player.yHeadRotO;

        // Face the viewer, turned by the drag yaw.
        float facing = 180f + yaw;
        player.yBodyRotO = facing;
        player.yBodyRot = facing;
        player.setYRot(facing);
        player.yRotO = facing;
        player.setXRot(0f);
        player.xRotO = 0f;
        player.yHeadRotO = facing;
        player.yHeadRot = facing;

        SkinMaskPreview.begin(player, preview == null ? null : PREVIEW);
        try {
            // Fits the player's box height into 85% of the view, or its width into the view at 1.2
            // units; box heights below 0.5 are raised to 0.5, which caps the divisor.
            float size = (float) (Math.min(viewW / 1.2, viewH * 0.85 / Math.max(0.5, player.getBbHeight()))
                    * zoom);
            // Upright and facing the viewer, tilted by the drag pitch.
            Quaternionf pitchRot = new Quaternionf().rotateZ((float) Math.PI)
                    .rotateX((float) Math.toRadians(-pitch));
            // Undo the entity's own scale so the view size stays fixed.
            size /= player.getScale();
            InventoryScreen.renderEntityInInventory(graphics,
                    viewX + viewW / 2f, viewY + viewH / 2f, size,
                    new Vector3f(0, player.getBbHeight() / 2f, 0), pitchRot, null, player);
        } finally {
            SkinMaskPreview.end();
            player.yBodyRot = bodyRot;
            player.yBodyRotO = bodyRotO;
            player.setYRot(yRot);
            player.yRotO = yRotO;
            player.setXRot(xRot);
            player.xRotO = xRotO;
            player.yHeadRot = headRot;
            player.yHeadRotO = headRotO;
        }
    }

    /**
     * Draws a checkerboard, the skin and the overlay at flatScale, then outlines the brush under
     * the cursor.
     */
    private void renderFlat(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = texWidth * flatScale;
        int h = texHeight * flatScale;
        // Checkerboard behind the sheet so transparent pixels show.
        int cell = Math.max(1, texWidth / 8);
        for (int y = 0; y < texHeight; y += cell) {
            for (int x = 0; x < texWidth; x += cell) {
                graphics.fill(flatX + x * flatScale, flatY + y * flatScale,
                        flatX + Math.min(texWidth, x + cell) * flatScale,
                        flatY + Math.min(texHeight, y + cell) * flatScale,
                        ((x + y) / cell & 1) == 0 ? 0xFF2a2a2a : 0xFF1e1e1e);
            }
        }
        // Blend the skin and then the overlay onto the checkerboard.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(skin, flatX, flatY, w, h, 0, 0, texWidth, texHeight, texWidth, texHeight);
        graphics.blit(OVERLAY, flatX, flatY, w, h, 0, 0, texWidth, texHeight, texWidth, texHeight);
        RenderSystem.disableBlend();

        int texel = flatTexel(mouseX, mouseY);
        if (texel >= 0) {
            // The outline starts at the same offset paint uses, so it covers exactly the texels a
            // click would change; brush 2 has reach 0 and extends right and down.
            int reach = (brush - 1) / 2;
            int x = texel % texWidth - reach;
            int y = texel / texWidth - reach;
            graphics.renderOutline(flatX + x * flatScale, flatY + y * flatScale,
                    brush * flatScale, brush * flatScale, 0xFFFFFFFF);
        }
    }
}
