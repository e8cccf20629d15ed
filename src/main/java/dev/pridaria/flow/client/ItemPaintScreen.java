/*
 * Lets the player mark texels of the textures an item or mob uses with BLOCK, ALLOW or AUTO
 * actions, either on a rotatable 3D model in the left pane or on a flat scaled preview in the
 * right pane. load finds textures by drawing the subject through ItemFaceRecorder, decodes a
 * preview of each, and builds one draft per texture from the current world snapshot's rules. Each
 * frame renderItem records the drawn faces, so modelPixel can map a mouse point back to a texel,
 * and renderOverlays draws each draft's marks over those faces. apply or clear sends an edit to
 * WorldBloodSettings and sets pending; onSnapshot then checks the returned snapshot, reports saved
 * or not applied, and rebuilds the drafts. Write buttons are active only while a world is loaded,
 * the snapshot is editable and no edit is pending.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.ScreenFaces;
import dev.pridaria.flow.geometry.TextureBatchCodec;
import dev.pridaria.flow.geometry.TexturePixelBrush;
import dev.pridaria.flow.geometry.TextureRuleSet;
import dev.pridaria.flow.geometry.TextureSelection;
import dev.pridaria.flow.registry.ModComponents;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Paints texture rules onto an item's or a mob's textures, on a turntable model or a flat preview. */
public final class ItemPaintScreen extends Screen implements BloodStyled {
    /**
     * LIGHT is the packed light passed to every model draw and overlay vertex; DEPTH moves the
     * model forward along z. MAX_OVERLAY caps width times height of a draft that may get an
     * overlay texture: 1024 by 1024 is exactly 1,048,576 and is still allowed, because the check
     * is strictly greater.
     */
    private static final int LIGHT = 15728880, DEPTH = 2500, MAX_OVERLAY = 1_048_576;
    /**
     * Starting rotation in degrees, restored by the view reset button and whenever held loads a
     * new subject.
     */
    private static final float YAW = -30f, PITCH = 18f;
    /**
     * The order the brush button cycles through: BLOCK, then ALLOW, then AUTO, then back to BLOCK.
     */
    private static final List<TextureRuleSet.Action> BRUSHES = List.of(
            TextureRuleSet.Action.BLOCK, TextureRuleSet.Action.ALLOW, TextureRuleSet.Action.AUTO);
    /**
     * Counter shared by every instance and never reset; each new overlay appends it to its
     * resource path, so every registered dynamic texture gets a distinct name.
     */
    private static int named;

    /**
     * A dynamic texture mirroring one draft's explicit actions. stale means the whole image must
     * be refilled from the draft; upload means pixels changed and must be uploaded before the next
     * draw. It starts stale, so the first overlay call fills it.
     */
    private static final class Overlay {
        final ResourceLocation name;
        final DynamicTexture texture;
        boolean stale = true, upload;

        Overlay(ResourceLocation name, DynamicTexture texture) {
            this.name = name;
            this.texture = texture;
        }
    }

    /**
     * A texel of texture key under a point on the model, in that texture's pixel coordinates.
     */
    private record Hit(String key, int x, int y) {}

    /** Ways the item is drawn; a form is listed only when it shows textures. */
    private enum Form {
        INVENTORY, HAND, WORLD;

        /**
         * Lower-case name, used to build the "form.<word>" translation key for the form button.
         */
        String word() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Center and size of one form, so each view is framed around itself. */
    private record Fit(float x, float y, float z, float extent) {}

    /**
     * Forms kept by load, in discovery order; form indexes into this list, and formKeys and fits
     * hold the textures and framing of each kept form.
     */
    private final List<Form> forms = new ArrayList<>();
    private final Map<Form, List<String>> formKeys = new EnumMap<>(Form.class);
    private final Map<Form, Fit> fits = new EnumMap<>(Form.class);
    /**
     * Index into forms; form() clamps it, so a stale value after a reload cannot go out of range.
     */
    private int form;

    private Button formButton;

    private final Screen parent;

    /** mobId is null for an item brush. */
    private String itemId, mobId;
    /** The entity drawn by a mob brush. */
    private Entity mob;
    /**
     * shown is the stack handed in or taken from the hand; stack is the one actually drawn, and
     * stays empty on a mob brush.
     */
    private ItemStack shown, stack = ItemStack.EMPTY;
    /**
     * Texture key to entry. It is filled once from the resource manager, then extended with files
     * the recorders report during load.
     */
    private final Map<String, SettingsTextures.Entry> catalog = new HashMap<>();
    /**
     * Every readable texture of the kept forms, without duplicates; each key here has a decoded
     * preview and, after rebuildDrafts, a draft.
     */
    private final List<String> keys = new ArrayList<>();
    private final Map<String, SettingsTextures.Preview> previews = new HashMap<>();
    private final Map<String, TexturePixelBrush.Draft> drafts = new HashMap<>();
    private final Map<String, Overlay> overlays = new HashMap<>();
    /**
     * The buttons that send edits; tick sets their active flag from writable.
     */
    private final List<Button> writeControls = new ArrayList<>();
    /**
     * Reused from frame to frame; null after load until the next renderItem creates it.
     */
    private ItemFaceRecorder faces;
    /**
     * Framing used for a mob, or when the current form has no fit.
     */
    private float centerX, centerY, centerZ, extent = 1f;
    private float yaw = YAW, pitch = PITCH;
    private double zoom = 1d, lastMouseX, lastMouseY;
    /**
     * selected indexes paged(); lastX and lastY hold the last flat texel of a drag; dragButton is
     * -1 when no drag is running.
     */
    private int selected, brushSize = 1, lastX, lastY, dragButton = -1;
    /**
     * view is the model pane on the left half, area the flat preview on the right half.
     */
    private int viewX, viewY, viewW, viewH, areaX, areaY, areaW, areaH;
    private TextureRuleSet.Action brush = TextureRuleSet.Action.BLOCK;
    /**
     * painting means the current model drag paints rather than rotates; pressedInView means the
     * drag began in the model pane; pending means an edit was sent and not yet answered; broken
     * means a model draw threw, which stops model rendering until load clears it.
     */
    private boolean painting, pressedInView, pending, broken;
    /**
     * Revision of the snapshot the drafts were built from; a batch edit is sent with it.
     */
    private long revision;
    /**
     * The edit awaiting an answer, kept so onSnapshot can check it; apply and clear each null the
     * other one, so at most one is set.
     */
    private BloodSettings.TextureBatchEdit submittedBatch;
    private BloodSettings.TextureClearEdit submittedClear;
    /**
     * Last save or limit message, shown on the right of the status line.
     */
    private Component status = Component.empty();
    private Button brushButton, sizeButton;

    /**
     * Opens an item brush over the given stack.
     *
     * @param shown   the stack to show; empty or null builds one from the item id
     * @param itemId  the registered item id
     */
    public ItemPaintScreen(Screen parent, String itemId, ItemStack shown) {
        // A null mobId makes this an item brush.
        this(parent, itemId, shown, null);
    }

    /** Opens a brush for a whole mob, built from its entity type id. */
    public static ItemPaintScreen mob(Screen parent, String entityId) {
        // The entity id also fills itemId; mobId non-null makes every mode check choose the mob
        // path.
        return new ItemPaintScreen(parent, entityId, ItemStack.EMPTY, entityId);
    }

    private ItemPaintScreen(Screen parent, String itemId, ItemStack shown, String mobId) {
        // The window title key depends on the brush kind.
        super(Component.translatable(mobId == null ? "bloodmarks.item_paint.window" : "bloodmarks.mob_paint.window"));
        this.parent = parent;
        this.itemId = itemId;
        this.mobId = mobId;
        this.shown = shown == null ? ItemStack.EMPTY : shown;
    }

    private Component own(String key, Object... args) {
        // Same key under the item_paint or mob_paint prefix, depending on the brush kind.
        return Component.translatable((mobId == null ? "bloodmarks.item_paint." : "bloodmarks.mob_paint.") + key, args);
    }

    /** A settings text, with "item" swapped for "mob" on a mob brush. */
    private Component ownSettings(String key) {
        // For example "clear_item_hint" becomes "clear_mob_hint"; every "item" in the key is
        // replaced.
        return settings(mobId == null ? key : key.replace("item", "mob"));
    }

    private boolean nothing() {
        // True when there is nothing to draw: an empty stack for an item brush, no entity for a
        // mob brush.
        return mobId == null ? stack.isEmpty() : mob == null;
    }

    /** A single-count copy of the held stack without its stains. */
    static ItemStack shownCopy(ItemStack held) {
        // The stains are removed before copying and the count forced to 1, so the preview shows
        // one unstained item.
        ItemStack copy = ModComponents.withoutStains(held).copy();
        copy.setCount(1);
        return copy;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("bloodmarks.item_paint." + key, args);
    }

    private static Component settings(String key) {
        return Component.translatable("bloodmarks.settings." + key);
    }

    private Button button(int x, int y, int w, Component label, Runnable action) {
        // Every button is 20 pixels high and registered as a renderable widget, so rebuildWidgets
        // removes them with the rest.
        return addRenderableWidget(Button.builder(label, b -> action.run()).bounds(x, y, w, 20).build());
    }

    private Button writeButton(int x, int y, int w, Component label, Runnable action) {
        // Also recorded in writeControls, so tick can enable or disable it.
        Button button = button(x, y, w, label, action);
        writeControls.add(button);
        return button;
    }

    private boolean writable() {
        // Writing needs a loaded level, an editable snapshot and no edit still waiting for its
        // answer.
        return minecraft.level != null
                && WorldBloodSettings.snapshot().editable()
                && !pending;
    }

    @Override
    protected void init() {
        // init runs again on every resize and rebuildWidgets, so the list is emptied before the
        // buttons are recreated.
        writeControls.clear();
        // The catalog is read only on the first init; later calls keep it, including entries added
        // by discovery.
        if (catalog.isEmpty()) {
            for (SettingsTextures.Entry entry : SettingsTextures.catalog(minecraft.getResourceManager())) {
                catalog.put(entry.key(), entry);
            }
        }
        // A re-init keeps what was loaded; load runs when there is neither a subject nor any
        // texture, such as on first open or after an earlier attempt found nothing.
        if (nothing() && keys.isEmpty()) {
            load();
        }
        // The panes end 92 pixels above the bottom, leaving room for the status line at height -
        // 88 and the three button rows.
        int footerY = height - 92;
        boolean pager = keys.size() > 1;
        viewX = 10;
        // The panes start at 40 when there is neither a form button nor a pager; otherwise row 40
        // holds those controls and the panes start at 62.
        viewY = forms.size() <= 1 && !pager ? 40 : 62;
        // Each pane takes half the width less margins, at least 20; a 400-wide screen gives 185.
        viewW = Math.max(20, width / 2 - 15);
        viewH = Math.max(20, footerY - viewY);
        // The form button shares its row with the paging arrows when both show.
        formButton = null;
        if (forms.size() > 1) {
            // When the pager shows, 46 pixels are left for the two 20-wide arrows and their gaps.
            // Cycling forms resets selected because each form has its own texture list.
            formButton = button(viewX, 40, pager ? viewW - 46 : viewW, Component.empty(), () -> {
                form = (form + 1) % forms.size();
                selected = 0;
                labels();
            });
            formButton.setTooltip(Tooltip.create(text("form_hint")));
        }
        // The flat preview starts at 60, below the texture title drawn at 46.
        areaX = width / 2 + 5;
        areaY = 60;
        areaW = Math.max(20, width / 2 - 15);
        areaH = Math.max(20, footerY - areaY);

        int row1 = height - 76, row2 = height - 52, row3 = height - 28;
        // half fits four buttons with three 4-pixel gaps, third fits three with two gaps; a
        // 400-wide screen gives (400 - 32) / 4 = 92 and (400 - 28) / 3 = 124.
        int half = (width - 20 - 12) / 4, third = (width - 20 - 8) / 3;
        brushButton = button(10, row1, half, Component.empty(), () -> {
            int next = BRUSHES.indexOf(brush);
            brush = BRUSHES.get((next + 1) % BRUSHES.size());
            labels();
        });
        brushButton.setTooltip(Tooltip.create(text("brush_hint")));
        sizeButton = button(10 + half + 4, row1, half, Component.empty(), () -> {
            // Cycles the brush width 1, 2, 3, then back to 1.
            brushSize = brushSize % 3 + 1;
            labels();
        });
        // The view reset changes only the rotation and zoom, never the drafts.
        button(10 + (half + 4) * 2, row1, half, text("view_reset"), () -> {
            yaw = YAW;
            pitch = PITCH;
            zoom = 1d;
        });
        // Reloads the screen from the main-hand item, or from the mob under the crosshair on a mob
        // brush.
        button(10 + (half + 4) * 3, row1, half, own("held"), this::held)
                .setTooltip(Tooltip.create(own("held_hint")));
        writeButton(10, row2, third, settings("apply"), this::apply)
                .setTooltip(Tooltip.create(text("apply_hint")));
        writeButton(10 + third + 4, row2, third, ownSettings("clear_item"), () -> clear(false))
                .setTooltip(Tooltip.create(ownSettings("clear_item_hint")));
        writeButton(10 + (third + 4) * 2, row2, third, ownSettings("block_item"), () -> clear(true))
                .setTooltip(Tooltip.create(ownSettings("block_item_hint")));
        // Done and Cancel sit either side of the center, each at most 150 wide.
        int wide = Math.min(150, (width - 24) / 2);
        button(width / 2 - wide - 2, row3, wide, Component.translatable("gui.done"), this::done);
        // Cancel returns to the parent without sending the drafts.
        button(width / 2 + 2, row3, wide, Component.translatable("gui.cancel"), this::onClose);
        if (pager) {
            // floorMod wraps both ways: with three textures, going back from 0 gives 2;
            // Math.max(1, ...) keeps the modulus above zero when paged() is empty.
            button(viewX + viewW - 42, 40, 20, Component.literal("<"),
                    () -> selected = Math.floorMod(selected - 1, Math.max(1, paged().size())));
            button(viewX + viewW - 20, 40, 20, Component.literal(">"),
                    () -> selected = Math.floorMod(selected + 1, Math.max(1, paged().size())));
        }
        // labels sets the button texts, and the direct tick call sets the write buttons' state at
        // once instead of on the next tick.
        labels();
        tick();
        // A fresh snapshot is asked for only while connected; its answer arrives through
        // onSnapshot.
        if (minecraft.getConnection() != null) {
            WorldBloodSettings.request();
        }
    }

    private void labels() {
        // The brush label reuses the settings text for the lower-case action name.
        brushButton.setMessage(text("brush", settings(brush.name().toLowerCase(Locale.ROOT))));
        sizeButton.setMessage(text("size", brushSize));
        // formButton is null when at most one form was kept.
        if (formButton != null && form() != null) {
            formButton.setMessage(text("form", text("form." + form().word())));
        }
    }

    private Form form() {
        // Null when no form was kept, such as on a mob brush.
        return forms.isEmpty() ? null : forms.get(Math.min(form, forms.size() - 1));
    }

    /** Keys of the visible form, or all keys when there are no forms. */
    private List<String> paged() {
        Form shown = form();
        // Without forms, or for a form with no key list, all keys are paged.
        return shown == null ? keys : formKeys.getOrDefault(shown, keys);
    }

    /** Center and diagonal of the recorded bounds, preferring the seen ones. */
    private static Fit fit(ItemFaceRecorder recorder) {
        // The seen bounds win over the full bounds. Bounds of 0 to 1 on x and y and 0 to 0.0625 on
        // z give center (0.5, 0.5, 0.03125) and extent sqrt(1 + 1 + 0.0039), about 1.416. The
        // 0.001 floor keeps renderItem's division by extent from going to zero.
        if (recorder.seen()) {
            float dx = recorder.seenMaxX - recorder.seenMinX;
            float dy = recorder.seenMaxY - recorder.seenMinY;
            float dz = recorder.seenMaxZ - recorder.seenMinZ;
            return new Fit(
                    (recorder.seenMinX + recorder.seenMaxX) / 2f,
                    (recorder.seenMinY + recorder.seenMaxY) / 2f,
                    (recorder.seenMinZ + recorder.seenMaxZ) / 2f,
                    Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz)));
        }
        if (recorder.bounded()) {
            float dx = recorder.maxX - recorder.minX;
            float dy = recorder.maxY - recorder.minY;
            float dz = recorder.maxZ - recorder.minZ;
            return new Fit(
                    (recorder.minX + recorder.maxX) / 2f,
                    (recorder.minY + recorder.maxY) / 2f,
                    (recorder.minZ + recorder.maxZ) / 2f,
                    Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz)));
        }
        // Nothing recorded: frame the origin with extent 1.
        return new Fit(0f, 0f, 0f, 1f);
    }

    /** Decodes a texture preview once; false when it cannot be read. */
    private boolean offer(String key) {
        // Only successes are cached, so a failed key is tried again on a later call; callers drop
        // keys that return false, which keeps a preview behind every key in keys.
        if (previews.containsKey(key)) return true;
        try {
            previews.put(key, SettingsTextures.preview(minecraft.getResourceManager(), catalog.get(key)));
            return true;
        } catch (Exception unreadable) {
            return false;
        }
    }

    private void load() {
        // Resets all state of the previous subject; the overlays belong to its keys, so their
        // textures are released first.
        releaseOverlays();
        keys.clear();
        previews.clear();
        drafts.clear();
        selected = 0;
        faces = null;
        broken = false;
        forms.clear();
        formKeys.clear();
        fits.clear();
        form = 0;
        centerX = centerY = centerZ = 0f;
        extent = 1f;
        if (mobId != null) {
            stack = ItemStack.EMPTY;
            // A mob brush draws an entity made from its type id; the stack stays empty.
            mob = MobView.create(mobId);
        } else {
            try {
                // An empty shown stack is rebuilt from the registry; a malformed id makes
                // ResourceLocation.parse throw, which leaves an empty stack.
                stack = !shown.isEmpty() ? shown
                        : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)));
            } catch (RuntimeException unknown) {
                stack = ItemStack.EMPTY;
            }
        }
        // With no subject, keys stays empty and render shows the no-textures message.
        if (nothing()) return;
        if (mobId != null) {
            // A mob is discovered in one pass through draw; no forms are kept, so paging uses keys
            // and renderItem uses the center fields set here.
            ItemFaceRecorder recorder = ItemFaceRecorder.discover(this::draw, catalog.keySet());
            // putIfAbsent keeps existing catalog entries and adds only newly reported files.
            recorder.files.forEach((key, file) -> catalog.putIfAbsent(key, new SettingsTextures.Entry(key, file)));
            Fit whole = fit(recorder);
            centerX = whole.x();
            centerY = whole.y();
            centerZ = whole.z();
            extent = whole.extent();
            for (String key : recorder.keys) {
                if (offer(key)) keys.add(key);
            }
            // A new subject has no paint to keep, so the drafts come straight from the snapshot.
            rebuildDrafts(false);
            return;
        }
        // Each form is discovered alone; keys gathers the textures of the kept forms.
        for (Form shape : Form.values()) {
            // Each form is drawn alone into its own recorder, so its texture list and bounds are
            // its own.
            ItemFaceRecorder recorder = ItemFaceRecorder.discover(
                    (pose, buffers) -> drawForm(shape, pose, buffers), catalog.keySet());
            if (shape == Form.WORLD) {
                // The world form also receives the extra keys addWorldKeys adds for this stack.
                ItemFaceRecorder.addWorldKeys(stack, catalog.keySet(), recorder);
            }
            recorder.files.forEach((key, file) -> catalog.putIfAbsent(key, new SettingsTextures.Entry(key, file)));
            List<String> formTextures = new ArrayList<>();
            for (String key : recorder.keys) {
                if (offer(key)) formTextures.add(key);
            }
            // A form without textures, or with the same set as an earlier form,
            // is skipped; WORLD is kept whenever it has textures.
            if (!formTextures.isEmpty() && (shape == Form.WORLD || formKeys.values().stream()
                    .noneMatch(other -> new HashSet<>(other).equals(new HashSet<>(formTextures))))) {
                forms.add(shape);
                formKeys.put(shape, formTextures);
                // Each kept form is framed from its own recorder's bounds.
                fits.put(shape, fit(recorder));
                for (String key : formTextures) {
                    // keys stays free of duplicates when forms share textures.
                    if (!keys.contains(key)) keys.add(key);
                }
            }
        }
        // Textures found only by the stack-wide discovery join the last form.
        ItemFaceRecorder all = ItemFaceRecorder.discover(stack, catalog.keySet());
        all.files.forEach((key, file) -> catalog.putIfAbsent(key, new SettingsTextures.Entry(key, file)));
        for (String key : all.keys) {
            if (!keys.contains(key) && offer(key)) {
                keys.add(key);
                // Such a texture joins the last kept form so it can be paged; when no form was
                // kept, paged() falls back to keys, which already holds it.
                if (!forms.isEmpty()) formKeys.get(forms.get(forms.size() - 1)).add(key);
            }
        }
        rebuildDrafts(false);
    }

    private void rebuildDrafts(boolean keepPainted) {
        // Builds a fresh draft per key from the current snapshot's rules, sized to the preview
        // frame, and records that snapshot's revision.
        BloodSettings.Snapshot snapshot = WorldBloodSettings.snapshot();
        revision = snapshot.revision();
        TextureRuleSet rules = TextureRuleSet.parseList(snapshot.textures());
        for (String key : keys) {
            // Every key has a preview, because load only adds keys that offer accepted.
            TextureSelection.Size frame = previews.get(key).frame();
            TexturePixelBrush.Draft fresh = TexturePixelBrush.draft(
                    frame.width(), frame.height(), key, rules);
            TexturePixelBrush.Draft old = drafts.get(key);
            // With keepPainted, the changed texels of the old draft are replayed onto the fresh
            // one, so local paint survives a refresh on top of the new rules.
            if (keepPainted && old != null && old.changed()) {
                // Replaying the local paint may hit a limit; the rest is dropped.
                try {
                    old.forEachPainted(fresh::paint);
                } catch (IllegalStateException ignored) {}
            }
            // The old draft is replaced, and any overlay of this key is marked stale so its next
            // use refills it from the fresh draft.
            drafts.put(key, fresh);
            Overlay overlay = overlays.get(key);
            if (overlay != null) overlay.stale = true;
        }
    }

    /**
     * The single drawing path used both for mob discovery and for each frame's model.
     */
    private void draw(PoseStack pose, MultiBufferSource buffers) {
        if (mob != null) {
            MobView.draw(mob, pose, buffers, LIGHT);
        } else {
            // With no kept form the item is drawn as in the hand.
            drawForm(form() == null ? Form.HAND : form(), pose, buffers);
        }
    }

    private void drawForm(Form shape, PoseStack pose, MultiBufferSource buffers) {
        switch (shape) {
            // INVENTORY draws with the GUI display context; HAND draws with NONE plus the sheath
            // stack, when ItemFaceRecorder returns a non-empty one; WORLD is drawn by
            // ItemFaceRecorder.
            case INVENTORY -> minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI,
                    LIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
            case HAND -> {
                minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE,
                        LIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
                ItemStack sheath = ItemFaceRecorder.sheath(stack);
                if (!sheath.isEmpty()) {
                    minecraft.getItemRenderer().renderStatic(sheath, ItemDisplayContext.NONE,
                            LIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
                }
            }
            case WORLD -> ItemFaceRecorder.drawWorld(stack, pose, buffers, LIGHT);
        }
    }

    private void held() {
        LocalPlayer player = minecraft.player;
        if (mobId != null) {
            // On a mob brush only a living non-player entity under the crosshair is taken;
            // otherwise nothing changes.
            if (minecraft.crosshairPickEntity instanceof LivingEntity living
                    && !(living instanceof Player)) {
                mobId = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).toString();
                load();
                yaw = YAW;
                pitch = PITCH;
                zoom = 1d;
                status = Component.empty();
                // rebuildWidgets reruns init, so the form button, pager and pane layout match the
                // new subject.
                rebuildWidgets();
            }
            return;
        }
        // An item brush needs a non-empty main hand; otherwise nothing changes.
        if (player == null || player.getMainHandItem().isEmpty()) return;
        itemId = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
        // The hand item is shown as a single unstained copy.
        shown = shownCopy(player.getMainHandItem());
        load();
        yaw = YAW;
        pitch = PITCH;
        zoom = 1d;
        status = Component.empty();
        rebuildWidgets();
    }

    /**
     * Returns the overlay for key, creating and registering its texture on first use; null when
     * there is no draft or the draft exceeds MAX_OVERLAY.
     */
    private Overlay overlay(String key) {
        TexturePixelBrush.Draft draft = drafts.get(key);
        if (draft == null || (long) draft.width() * draft.height() > MAX_OVERLAY) return null;
        Overlay overlay = overlays.get(key);
        if (overlay == null) {
            DynamicTexture texture = new DynamicTexture(new NativeImage(
                    draft.width(), draft.height(), true));
            overlay = new Overlay(ResourceLocation.fromNamespaceAndPath(
                    "bloodmarks", "dynamic/item_paint_" + named++), texture);
            minecraft.getTextureManager().register(overlay.name, texture);
            overlays.put(key, overlay);
        }
        // A stale overlay is refilled texel by texel from the draft's explicit actions.
        if (overlay.stale) {
            NativeImage pixels = overlay.texture.getPixels();
            for (int y = 0; y < draft.height(); y++) {
                for (int x = 0; x < draft.width(); x++) {
                    pixels.setPixelRGBA(x, y, color(draft.explicitActionAt(x, y)));
                }
            }
            overlay.stale = false;
            overlay.upload = true;
        }
        // Uploads at most once per call, after all single-texel changes made by painted.
        if (overlay.upload) {
            overlay.texture.upload();
            overlay.upload = false;
        }
        return overlay;
    }

    private static int color(TextureRuleSet.Action action) {
        // A texel without an explicit action gets 0, so its alpha is zero and the model shows
        // through.
        if (action == null) return 0;
        return switch (action) {
            case BLOCK -> 0xA04949E8;
            case ALLOW -> 0xA065CC3B;
            case AUTO -> 0x80777777;
        };
    }

    /**
     * Keeps an up-to-date overlay in step with one painted texel; a missing or stale overlay is
     * left alone, since the next overlay call refills it whole.
     */
    private void painted(String key, int x, int y) {
        Overlay overlay = overlays.get(key);
        TexturePixelBrush.Draft draft = drafts.get(key);
        if (overlay == null || overlay.stale || draft == null) return;
        overlay.texture.getPixels().setPixelRGBA(x, y, color(draft.explicitActionAt(x, y)));
        overlay.upload = true;
    }

    /**
     * Frees every registered overlay texture; load and removed both call it, so textures of old
     * keys or a closed screen are released.
     */
    private void releaseOverlays() {
        for (Overlay overlay : overlays.values()) {
            minecraft.getTextureManager().release(overlay.name);
        }
        overlays.clear();
    }

    @Override
    public void removed() {
        releaseOverlays();
    }

    @Override
    public void onClose() {
        // Returns to the parent; unsent paint is dropped.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running under this screen.
        return false;
    }

    @Override
    public void tick() {
        // Refreshed every tick, because editability, the level and pending can change while the
        // screen is open.
        for (Button control : writeControls) control.active = writable();
    }

    private boolean changed() {
        // True when any draft holds local paint.
        return drafts.values().stream().anyMatch(TexturePixelBrush.Draft::changed);
    }

    /**
     * Collects the encoded edits of each changed draft in key order and sends them as one batch.
     * Returns false when not writable, when there is nothing to send, or when the batch fails with
     * one of the caught exceptions.
     */
    private boolean apply() {
        if (!writable()) return false;
        try {
            List<String> rules = new ArrayList<>();
            for (String key : keys) {
                TexturePixelBrush.Draft draft = drafts.get(key);
                if (draft == null || !draft.changed()) continue;
                for (TextureRuleSet.Rule rule : draft.edits()) rules.add(rule.encoded());
            }
            if (rules.isEmpty()) return false;
            BloodSettings.TextureBatchEdit edit =
                    new BloodSettings.TextureBatchEdit(revision, rules);
            // Encoding here makes a batch that cannot be encoded land in the catch below before
            // any state changes.
            TextureBatchCodec.encode(edit);
            // Remembered for onSnapshot; the clear edit is nulled so only the batch check runs.
            submittedBatch = edit;
            submittedClear = null;
            pending = true;
            status = settings("saving");
            WorldBloodSettings.edit(edit);
            return true;
        } catch (IllegalArgumentException | IllegalStateException tooLarge) {
            status = settings("paint_limit");
            return false;
        }
    }

    private void done() {
        // With paint to send, apply runs first and the screen stays open if it fails, so the limit
        // message is visible; otherwise it simply closes.
        if (writable() && changed() && !apply()) return;
        onClose();
    }

    /**
     * block false counts as done when a key has no rules left; block true when each key has
     * exactly one BLOCK rule, which is what onSnapshot checks.
     */
    private void clear(boolean block) {
        if (!writable() || keys.isEmpty()) return;
        try {
            // A clear carries the live snapshot revision rather than the drafts' revision.
            BloodSettings.TextureClearEdit edit = new BloodSettings.TextureClearEdit(
                    WorldBloodSettings.snapshot().revision(), List.copyOf(keys), block);
            submittedClear = edit;
            submittedBatch = null;
            pending = true;
            status = settings("saving");
            WorldBloodSettings.edit(edit);
        } catch (IllegalArgumentException tooMany) {
            status = settings("not_applied");
        }
    }

    /**
     * Called when a snapshot arrives. reply is true only when this screen has an edit waiting and
     * the snapshot was accepted.
     */
    void onSnapshot(boolean accepted) {
        boolean reply = pending && accepted;
        if (reply) {
            BloodSettings.Snapshot snapshot = WorldBloodSettings.snapshot();
            boolean success = false;
            boolean clear = submittedClear != null;
            if (submittedBatch != null) {
                // A batch succeeded when every encoded rule it sent appears in the snapshot's
                // texture list.
                success = snapshot.textures().containsAll(submittedBatch.rules());
            } else if (submittedClear != null) {
                var edit = submittedClear;
                List<TextureRuleSet.Rule> rules =
                        TextureRuleSet.parseList(snapshot.textures()).rules();
                // A clear succeeded when, for every cleared key, the rules for that key are a
                // single BLOCK on a block clear, or none at all.
                success = edit.keys().stream().allMatch(key -> {
                    List<TextureRuleSet.Rule> own = rules.stream()
                            .filter(rule -> rule.key().equals(key)).toList();
                    return edit.block() ? own.size() == 1
                            && own.get(0).action() == TextureRuleSet.Action.BLOCK
                            : own.isEmpty();
                });
            }
            pending = false;
            submittedBatch = null;
            submittedClear = null;
            status = settings(success ? "saved" : "not_applied");
            // Paint is kept only after a failed batch, so the player can retry; after a success or
            // any clear the drafts are rebuilt from the snapshot alone.
            rebuildDrafts(!success && !clear);
        } else if (!pending && !changed()) {
            rebuildDrafts(false);
        }
        // The parent settings screen is told accepted only for snapshots that were not this
        // screen's reply.
        if (parent instanceof BloodSettingsScreen settingsScreen) {
            settingsScreen.onSnapshot(accepted && !reply);
        }
    }

    private String key() {
        List<String> shown = paged();
        // selected is clamped, since it may exceed the list of a form switched to later.
        return shown.isEmpty() ? null : shown.get(Math.min(selected, shown.size() - 1));
    }

    /**
     * Fits the texture into the preview area, using a whole-number scale when it fits at least
     * once so texels stay equal: a 16 by 16 texture in 185 by 200 gives 11.56, floored to 11; 256
     * by 256 gives about 0.72, kept as is.
     */
    private double scale() {
        SettingsTextures.Preview preview = previews.get(key());
        if (preview == null) return 1d;
        double fit = Math.min((double) areaW / preview.frame().width(),
                (double) areaH / preview.frame().height());
        return fit >= 1d ? Math.floor(fit) : fit;
    }

    private double left() {
        // left and top center the scaled texture in the area; both require a selected key with a
        // preview.
        return areaX + (areaW - previews.get(key()).frame().width() * scale()) / 2d;
    }

    private double top() {
        return areaY + (areaH - previews.get(key()).frame().height() * scale()) / 2d;
    }

    /**
     * Returns the texel under the mouse, or null outside the area or outside the scaled texture.
     */
    private int[] flatPixel(double mx, double my) {
        SettingsTextures.Preview preview = previews.get(key());
        if (preview == null || mx < areaX || my < areaY
                || mx >= areaX + areaW || my >= areaY + areaH) return null;
        int x = (int) Math.floor((mx - left()) / scale());
        int y = (int) Math.floor((my - top()) / scale());
        return x < 0 || y < 0 || x >= preview.frame().width()
                || y >= preview.frame().height() ? null : new int[] {x, y};
    }

    private boolean inView(double mx, double my) {
        return mx >= viewX && my >= viewY && mx < viewX + viewW && my < viewY + viewH;
    }

    private Hit modelPixel(double mx, double my) {
        // Picks only among the faces of the selected texture, then converts the face's UV into
        // texel coordinates of that texture's draft.
        if (faces == null || faces.count == 0 || !inView(mx, my)) return null;
        ItemFaceRecorder shown = faces.only(key());
        ScreenFaces.Spot spot = ScreenFaces.pick(mx, my, shown.count,
                shown.corners, shown.x, shown.y, shown.z, shown.u, shown.v);
        if (spot == null) return null;
        String key = shown.faceKeys[spot.face()];
        TexturePixelBrush.Draft draft = key == null ? null : drafts.get(key);
        if (draft == null) return null;
        return new Hit(key, texel(spot.u(), draft.width()), texel(spot.v(), draft.height()));
    }

    private static int texel(double coordinate, int size) {
        // UVs outside 0 to 1 are wrapped to their fraction, 1.25 becoming 0.25; exactly 1.0 is
        // kept and then clamped. With size 16, 0.25 gives texel 4 and 1.0 gives 16, clamped to 15.
        double wrapped = coordinate < 0 || coordinate > 1 ? coordinate - Math.floor(coordinate) : coordinate;
        return Math.max(0, Math.min(size - 1, (int) Math.floor(wrapped * size)));
    }

    /**
     * Paints a brushSize square around the texel. Size 1 covers offset 0, size 2 covers 0 to 1,
     * size 3 covers -1 to 1. Texels off the texture are skipped, and only texels whose paint call
     * returns true update the overlay.
     */
    private void paint(String key, int x, int y, TextureRuleSet.Action action) {
        TexturePixelBrush.Draft draft = key == null ? null : drafts.get(key);
        if (draft == null || !writable()) return;
        int start = -(brushSize - 1) / 2;
        int end = brushSize / 2;
        try {
            for (int dy = start; dy <= end; dy++) {
                for (int dx = start; dx <= end; dx++) {
                    int px = x + dx, py = y + dy;
                    if (px >= 0 && py >= 0 && px < draft.width() && py < draft.height()
                            && draft.paint(px, py, action)) painted(key, px, py);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException limit) {
            status = settings("paint_limit");
        }
    }

    /** Paints a straight line of texels between two points of a drag. */
    private void stroke(String key, int x0, int y0, int x1, int y1,
            TextureRuleSet.Action action) {
        // steps is the larger axis distance, and the start point is skipped because the previous
        // event already painted it. From (2,3) to (5,4): steps 3, painting (3,3), (4,4) and (5,4),
        // since round(1/3) is 0 and round(2/3) is 1.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps == 0) {
            paint(key, x1, y1, action);
            return;
        }
        for (int i = 1; i <= steps; i++) {
            paint(key, x0 + Math.round((float) ((x1 - x0) * i) / steps),
                    y0 + Math.round((float) ((y1 - y0) * i) / steps), action);
        }
    }

    private void paintHit(Hit hit, TextureRuleSet.Action action) {
        // A model hit switches the preview to the hit texture; indexOf gives -1 for a key not in
        // the current page, which clamps to 0.
        selected = Math.max(0, paged().indexOf(hit.key()));
        paint(hit.key(), hit.x(), hit.y(), action);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0 && button != 1) return false;
        // Left click uses the chosen brush; right click paints AUTO.
        TextureRuleSet.Action action = button == 0 ? brush : TextureRuleSet.Action.AUTO;
        // The flat preview starts a flat drag and paints at once.
        int[] flat = flatPixel(mx, my);
        if (flat != null) {
            dragButton = button;
            pressedInView = false;
            painting = true;
            lastX = flat[0];
            lastY = flat[1];
            paint(key(), flat[0], flat[1], action);
            return true;
        }
        // In the model pane a click on a texel paints and sets painting; a click elsewhere in it
        // starts a rotation drag.
        if (!inView(mx, my)) return false;
        dragButton = button;
        pressedInView = true;
        lastMouseX = mx;
        lastMouseY = my;
        Hit hit = modelPixel(mx, my);
        painting = hit != null;
        if (hit != null) paintHit(hit, action);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Only the button that started the drag is handled here.
        if (button != dragButton) return super.mouseDragged(mx, my, button, dx, dy);
        TextureRuleSet.Action action = button == 0 ? brush : TextureRuleSet.Action.AUTO;
        // A flat drag paints a line from the last texel; while the mouse is off the texture lastX
        // and lastY stay put, so coming back strokes from the last texel painted.
        if (!pressedInView) {
            int[] flat = flatPixel(mx, my);
            if (flat != null) {
                stroke(key(), lastX, lastY, flat[0], flat[1], action);
                lastX = flat[0];
                lastY = flat[1];
            }
            return true;
        }
        if (painting) {
            // One sample per screen pixel moved, at most 64, so fast drags leave no gaps: a
            // 10-pixel move gives 10 samples at steps of 0.1; no movement gives one sample at the
            // end point.
            int samples = Math.min(64, (int) Math.ceil(Math.max(
                    Math.abs(mx - lastMouseX), Math.abs(my - lastMouseY))));
            for (int i = 1; i <= Math.max(1, samples); i++) {
                double progress = samples == 0 ? 1d : (double) i / samples;
                Hit hit = modelPixel(
                        lastMouseX + (mx - lastMouseX) * progress,
                        lastMouseY + (my - lastMouseY) * progress);
                if (hit != null) paintHit(hit, action);
            }
        } else {
            // Rotation is 0.8 degrees per pixel dragged; pitch stays within -90 to 90.
            yaw += (float) dx * 0.8f;
            pitch = Math.max(-90f, Math.min(90f, pitch + (float) dy * 0.8f));
        }
        lastMouseX = mx;
        lastMouseY = my;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing the drag button ends both painting and rotation.
        if (button == dragButton) {
            dragButton = -1;
            painting = false;
            pressedInView = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double amount) {
        if (inView(mx, my) && amount != 0d) {
            // Each scroll step multiplies or divides zoom by 1.1, kept within 0.4 to 4.
            zoom = Math.max(0.4d, Math.min(4d, zoom * (amount > 0d ? 1.1d : 1d / 1.1d)));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, amount);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        // The title falls back to the raw id when the mob or stack could not be made.
        graphics.drawCenteredString(font,
                mobId != null ? own("title", mob == null
                        ? Component.literal(mobId) : mob.getType().getDescription())
                : stack.isEmpty() ? Component.literal(itemId) : text("title", stack.getHoverName()),
                width / 2, 6, 0xFFFFFF);
        int hintLine = 0;
        // At most two hint lines are drawn.
        for (FormattedCharSequence line : font.split(text("hint"), width - 20)) {
            if (hintLine >= 2) break;
            graphics.drawCenteredString(font, line, width / 2, 18 + hintLine++ * 10, 0xA0A0A0);
        }

        BloodWidgets.listBack(graphics, viewX, viewY, viewX + viewW, viewY + viewH, 0);
        BloodWidgets.listEdges(graphics, viewX, viewY, viewX + viewW, viewY + viewH);
        Hit modelHit = null;
        // The model is clipped to its pane, and the hover hit is picked after rendering because
        // the faces are recorded during the draw.
        if (!nothing() && !broken) {
            graphics.enableScissor(viewX, viewY, viewX + viewW, viewY + viewH);
            try {
                renderItem(graphics);
            } finally {
                graphics.disableScissor();
            }
            modelHit = modelPixel(mouseX, mouseY);
        }
        // A failed draw or a missing mob shows join_world without a level, otherwise the no_3d
        // message.
        if (broken || (mobId != null && mob == null)) {
            graphics.drawString(font, font.plainSubstrByWidth((minecraft.level == null
                    ? settings("join_world") : own("no_3d")).getString(), viewW - 8), viewX + 4, viewY + 4, 0xFF5555);
        }

        String key = key();
        // Hover text for this frame, separate from the status field drawn further down.
        Component status = Component.empty();
        if (key == null) {
            int y = 46;
            for (FormattedCharSequence line : font.split(own("no_textures"), areaW)) {
                graphics.drawString(font, line, areaX, y, 0xFF5555);
                y += 10;
            }
        } else {
            int titleWidth = areaW;
            // The texture title shows a 1-based position within the current page.
            graphics.drawString(font, font.plainSubstrByWidth(text("texture",
                    Math.min(selected, paged().size() - 1) + 1,
                    paged().size(), key).getString(), titleWidth), areaX, 46, 0xFFFFFF);
            double scale = scale();
            double left = left();
            double top = top();
            TexturePaintView.render(graphics, catalog.get(key), previews.get(key),
                    drafts.get(key), left, top, scale,
                    areaX, areaY, areaX + areaW, areaY + areaH, mouseX, mouseY);
            // The flat preview wins for hover text; the texel hovered on the model is outlined on
            // the preview only when it belongs to the shown texture.
            int[] hit = flatPixel(mouseX, mouseY);
            if (hit != null) {
                status = text("pixel", key, hit[0], hit[1]);
            } else if (modelHit != null) {
                status = text("pixel", modelHit.key(), modelHit.x(), modelHit.y());
                if (key.equals(modelHit.key())) {
                    graphics.enableScissor(areaX, areaY, areaX + areaW, areaY + areaH);
                    outline(graphics, left + modelHit.x() * scale, top + modelHit.y() * scale, scale);
                    graphics.disableScissor();
                }
            }
        }
        graphics.drawString(font, font.plainSubstrByWidth(status.getString(), width / 2 - 15), 10, height - 88, 0xA0A0A0);
        // Shows why writing is blocked, otherwise the last save status.
        Component writeStatus = minecraft.level == null ? settings("join_world")
                : !WorldBloodSettings.snapshot().editable() ? settings("read_only")
                : this.status;
        graphics.drawString(font, font.plainSubstrByWidth(
                writeStatus.getString(), width / 2 - 15), width / 2 + 5, height - 88, 0xFFFFFF);
    }

    /** Outlines one texel of the flat preview. */
    private static void outline(GuiGraphics graphics, double left, double top, double scale) {
        // Draws a 1-pixel white frame around the texel's rectangle, which is at least 1 pixel
        // wide; left 10.5 and scale 4 give l = 10 and r = ceil(14.5) = 15.
        int l = (int) Math.floor(left), t = (int) Math.floor(top);
        int r = Math.max(l + 1, (int) Math.ceil(left + scale));
        int b = Math.max(t + 1, (int) Math.ceil(top + scale));
        graphics.fill(l - 1, t - 1, r + 1, t, 0xFFFFFFFF);
        graphics.fill(l - 1, b, r + 1, b + 1, 0xFFFFFFFF);
        graphics.fill(l - 1, t, l, b, 0xFFFFFFFF);
        graphics.fill(r, t, r + 1, b, 0xFFFFFFFF);
    }

    /**
     * Draws the model into the view pane while recording its faces, then draws the paint overlay
     * over them.
     */
    private void renderItem(GuiGraphics graphics) {
        PoseStack pose = graphics.pose();
        Fit at = form() == null ? null : fits.get(form());
        float cx = at == null ? centerX : at.x();
        float cy = at == null ? centerY : at.y();
        float cz = at == null ? centerZ : at.z();
        float reach = at == null ? extent : at.extent();
        // Maps the subject's extent to 90% of the smaller pane side, times zoom: a 185 by 300 pane
        // with extent 1.416 at zoom 1 gives about 117.6.
        float size = (float) (Math.min(viewW, viewH) * 0.90d * zoom / reach);
        // A fresh depth state before the model and again after the overlay.
        ViewDepth.fresh(graphics);
        // The recorder is created once per load and wraps the GUI buffer source, which is set
        // again each frame.
        if (faces == null) faces = new ItemFaceRecorder(graphics.bufferSource(), catalog.keySet());
        faces.target = graphics.bufferSource();
        String key = key();
        // The recorder's filter is set to the selected key, or null when no texture is selected.
        faces.only = key == null ? null : key::equals;
        // Clears the previous frame's faces before this draw records new ones.
        faces.reset();
        pose.pushPose();
        try {
            pose.translate(viewX + viewW / 2f, viewY + viewH / 2f, DEPTH);
            // The negative y scale turns the GUI's downward y into the model's upward y; the
            // normal matrix is flipped the same way so lighting matches.
            pose.scale(size, -size, size);
            pose.last().normal().scale(1f, -1f, 1f);
            // Pitch and yaw are applied after the shape is slid to its center, so each view
            // rotates about its own middle.
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            // Slide the shape to the origin so every view pivots about itself.
            pose.translate(-cx, -cy, -cz);
            // Mob or item lighting for the draw; item lighting is set again after it.
            if (mob != null) Lighting.setupForEntityInInventory(); else Lighting.setupFor3DItems();
            draw(pose, faces);
            faces.finish();
            Lighting.setupFor3DItems();
        } catch (RuntimeException failed) {
            // broken stops model rendering on later frames, and the reset drops any faces the
            // failed draw captured, so picks cannot use them.
            broken = true;
            // Drop whatever the failed draw captured.
            faces.reset();
        } finally {
            pose.popPose();
        }
        // The model is flushed before the overlay is drawn over it.
        graphics.flush();
        // The paint overlay is drawn from the captured faces after the model is flushed.
        renderOverlays(graphics);
        ViewDepth.fresh(graphics);
    }

    /** Draws the paint overlay on the faces of the selected texture. */
    private void renderOverlays(GuiGraphics graphics) {
        // Only the selected texture's overlay is drawn, and only when it exists and faces were
        // recorded.
        LinkedHashMap<String, Overlay> visible = new LinkedHashMap<>();
        String key = key();
        if (key != null) {
            Overlay overlay = overlay(key);
            if (overlay != null) visible.put(key, overlay);
        }
        if (visible.isEmpty() || faces.count == 0) return;
        MultiBufferSource.BufferSource buffers = graphics.bufferSource();
        for (Map.Entry<String, Overlay> entry : visible.entrySet()) {
            VertexConsumer consumer = null;
            for (int face = 0; face < faces.count; face++) {
                if (!entry.getKey().equals(faces.faceKeys[face])) continue;
                if (consumer == null) {
                    // One buffer per overlay, fetched on its first matching face, with a
                    // polygon-offset text render type so the overlay sits on the model's faces.
                    consumer = buffers.getBuffer(RenderType.textPolygonOffset(
                            entry.getValue().name));
                }
                // Each face owns four vertex slots starting at face * 4; corners[face] says how
                // many of them are filled.
                int base = face * 4;
                int last = faces.corners[face] - 1;
                // Each face is drawn in both windings so it shows from either side;
                // faces with fewer than four corners repeat their last one.
                for (int i = 0; i < 4; i++) corner(consumer, base + Math.min(i, last));
                for (int i = 3; i >= 0; i--) corner(consumer, base + Math.min(i, last));
            }
        }
        // Flushed so the overlay is drawn before the depth reset that follows.
        graphics.flush();
    }

    private void corner(VertexConsumer consumer, int source) {
        // Each overlay vertex uses the recorded position and UV, white color and LIGHT, so the
        // texture's own colors show.
        consumer.addVertex(faces.x[source], faces.y[source], faces.z[source])
                .setColor(-1).setUv(faces.u[source], faces.v[source])
                .setLight(LIGHT);
    }
}
