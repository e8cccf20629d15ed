/*
 * Presents a two-pane settings editor: a searchable, scrollable list on the left and, on the
 * right, an editor for the selected row. It has four tabs: mob mode and color, texture pixel
 * rules, the textures an item draws with, and the raw rule list. The mob page shows only the first
 * tab, and the texture page switches among the other three. init builds widgets for the current
 * tab and fills the entity, texture and item catalogs once per screen instance; filter then turns
 * the query into the rows that rendering, clicks and scrolling index through offset. Edits go to
 * WorldBloodSettings.edit with a snapshot revision, and pending blocks further writes until
 * onSnapshot checks the reply against the one remembered edit. Later snapshots reload the mob
 * draft and an unchanged pixel draft, unless a user change, a pending save or pinPixels holds
 * them.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.SettingsListScroll;
import dev.pridaria.flow.geometry.SettingsScreenLayout;
import dev.pridaria.flow.geometry.TextureBatchCodec;
import dev.pridaria.flow.geometry.TexturePixelBrush;
import dev.pridaria.flow.geometry.TextureRuleSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The client's shared Blood Bits editor. */
public final class BloodSettingsScreen extends Screen implements BloodStyled {
    /**
     * Selects both the right-hand editor and the catalog that filter lists. MOBS is used only by
     * the mob page; the other three are the texture page's tabs.
     */
    private enum Tab { MOBS, TEXTURES, ITEMS, RULES }
    /** Which workspace the screen opens on. */
    public enum Page { MOBS, TEXTURES }

    /**
     * Height in pixels of one list row. Hit tests, each row's drawn y, visibleRows and the
     * background scroll (offset * ROW) all use it, and each row draws two text lines at +1 and
     * +12.
     */
    private static final int ROW = 26;
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private final Page page;
    /**
     * switchTab resets query and offset whenever this changes, because rows from one catalog mean
     * nothing in another.
     */
    private Tab tab = Tab.MOBS;
    private List<EntityChoice> entities = List.of();
    private List<SettingsTextures.Entry> textures = List.of();
    /**
     * Filtered ids for the current tab: entity or item registry ids, texture keys, or encoded
     * rules on the rules tab. The selection fields hold the same strings, so render compares them
     * directly.
     */
    private List<String> rows = List.of();
    private String query = "";
    private String selectedEntity;
    private String selectedTexture;
    private String selectedRule;
    /**
     * Texture key of the preview last loaded; loadTexture compares it with selectedTexture to skip
     * a reload.
     */
    private String previewKey;
    private List<EntityChoice> items = List.of();
    private List<String> itemTextures = List.of();
    private String selectedItem;
    /**
     * Item id that itemTextures and itemStack belong to. init reloads the item only when this
     * differs from selectedItem, and heldItem sets it to null to force a reload.
     */
    private String itemTexturesFor;
    private ItemStack itemStack = ItemStack.EMPTY;
    /**
     * Copy of the main-hand stack captured by heldItem. While the selected item matches it,
     * loadItem inspects this stack instead of a fresh default stack.
     */
    private ItemStack heldStack = ItemStack.EMPTY;
    private BloodSettings.TextureClearEdit submittedClear;
    private EditBox search;
    private EditBox hex;
    private SettingsScreenLayout.Layout layout;
    private Button apply;
    private Button modeButton;
    private final List<RgbSlider> sliders = new ArrayList<>();
    /**
     * Buttons whose active flag tick recomputes from writable() every tick.
     */
    private final List<Button> writeControls = new ArrayList<>();
    private BloodSettings.Mode mode = BloodSettings.Mode.AUTO;
    /**
     * Draft RGB color as 0xRRGGBB without alpha. The swatch adds 0xFF000000, and each slider reads
     * its own byte by shift.
     */
    private int color = 0xB2000A;
    /**
     * Index of the first shown row; filter keeps it between 0 and rows.size() - visibleRows().
     */
    private int offset;
    private int listWidth;
    private int rightX;
    private int rightWidth;
    private int listTop;
    private int listBottom;
    /**
     * Snapshot revision the draft was loaded from, sent with entity and pixel edits. Texture rule
     * and clear edits instead read the revision at send time.
     */
    private long editingRevision;
    /**
     * Set while syncControls writes the hex box, so the hex responder ignores that change and does
     * not mark the draft as changed.
     */
    private boolean updating;
    /**
     * Set when the user changes mode or color on the mob tab. While it is set, snapshots and a
     * re-init leave the draft alone.
     */
    private boolean draftChanged;
    /**
     * An edit is in flight. writable() stays false until onSnapshot sees a reply, so a second edit
     * can't be sent over it.
     */
    private boolean pending;
    /**
     * Left button is held after a paint press in the preview; each drag and the release extend the
     * stroke.
     */
    private boolean dragging;
    /**
     * When false, saveEntity sends a null color, so the entity is left without its own color. It
     * is set as soon as the hex box or a slider changes the color.
     */
    private boolean explicitColor;
    /**
     * At most one of the four submitted* fields is non-null. Each send path clears the other three
     * so that onSnapshot knows which kind of edit to verify.
     */
    private BloodSettings.EntityEdit submittedEntity;
    private BloodSettings.TextureEdit submittedTexture;
    private BloodSettings.TextureBatchEdit submittedPixels;
    private Component status = Component.empty();
    private SettingsTextures.Preview preview;
    private TexturePixelBrush.Draft pixels;
    private TextureRuleSet.Action brush = TextureRuleSet.Action.BLOCK;
    private final Map<TextureRuleSet.Action, Button> brushButtons = new EnumMap<>(TextureRuleSet.Action.class);
    /**
     * Screen rectangle of the scaled preview, set by placePreview; insidePreview and the pixel
     * mapping use it.
     */
    private int previewX;
    private int previewY;
    private int previewWidth;
    private int previewHeight;
    /**
     * Last painted texture pixel, which is the start of the next stroke segment.
     */
    private int paintX;
    private int paintY;
    /**
     * List offset and mouse y when a scrollbar drag began; drag offsets are computed from this
     * start, not step by step.
     */
    private int scrollStartOffset;
    private double scrollStartY;
    private boolean scrolling;
    /** While set, incoming snapshots leave an unchanged pixel draft as it is. */
    private boolean pinPixels;
    /** Whether the last left click landed in the list. */
    private boolean listFocus;
    /** Random seed for the scrollbar's look, fixed for this screen instance. */
    private final long look = ThreadLocalRandom.current().nextLong();

    /**
     * Opens on the mob page.
     */
    public BloodSettingsScreen(Screen parent) {
        this(parent, Page.MOBS);
    }

    public BloodSettingsScreen(Screen parent, Page page) {
        // Title key is page_mobs or page_textures; the texture page starts on its TEXTURES tab.
        super(text(page == Page.MOBS ? "page_mobs" : "page_textures"));
        this.parent = parent;
        this.page = page;
        tab = page == Page.MOBS ? Tab.MOBS : Tab.TEXTURES;
    }

    /**
     * Every string is a translation key under bloodmarks.settings.; for example, text("mode.auto")
     * shows Mode.AUTO.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("bloodmarks.settings." + key, args);
    }

    /**
     * Every button is 20 pixels high, and its click ignores the button argument.
     */
    private Button button(int x, int y, int w, Component name, Runnable click) {
        return addRenderableWidget(Button.builder(name, b -> click.run()).bounds(x, y, w, 20).build());
    }

    /** Record controls that are disabled outside a live, editable world. */
    private Button writeButton(int x, int y, int w, Component name, Runnable click) {
        Button result = button(x, y, w, name, click);
        writeControls.add(result);
        return result;
    }

    /**
     * init runs again on every resize and rebuild. Lists, the brush map and drag state from the
     * old widgets are dropped first; a stale drag would otherwise keep painting or scrolling after
     * the widgets are gone.
     */
    @Override
    protected void init() {
        clearWidgets();
        sliders.clear();
        writeControls.clear();
        brushButtons.clear();
        dragging = false;
        scrolling = false;
        setDragging(false);
        layout = SettingsScreenLayout.of(width, height);
        listWidth = layout.listWidth();
        rightX = layout.rightX();
        rightWidth = layout.rightWidth();
        listTop = layout.listTop();
        listBottom = layout.listBottom();

        // The texture page switches between its sections with tabs; the mob page has none.
        if (page == Page.TEXTURES) {
            int tabWidth = layout.tabWidth();
            int left = layout.tabsX();
            // The button of the shown tab is inactive, so only the other tabs can be chosen. left
            // advances one tabWidth per tab with no gap.
            for (Tab each : List.of(Tab.TEXTURES, Tab.ITEMS, Tab.RULES)) {
                Button control = button(left, layout.tabsY(), tabWidth, text(each.name().toLowerCase(Locale.ROOT)), () -> switchTab(each));
                control.active = each != tab;
                control.setTooltip(Tooltip.create(text(each.name().toLowerCase(Locale.ROOT) + "_hint")));
                left += tabWidth;
            }
        }
        // The box is refilled from query, so the search text survives a rebuild. Each keystroke
        // returns to the top of the list and refilters.
        search = addRenderableWidget(new EditBox(font, 12, layout.searchY(), listWidth, 20, text("search")));
        search.setMaxLength(256);
        search.setValue(query);
        search.setHint(text("search"));
        search.setResponder(value -> {
            query = value;
            offset = 0;
            filter();
        });
        // Done only closes the screen, also while a save is pending.
        button(12, layout.buttonsY(), listWidth, Component.translatable("gui.done"), this::onClose);
        // Catalogs are built once and kept across init calls. They sort by shown name ignoring
        // case, then by id, so equal names keep a fixed order.
        if (entities.isEmpty()) {
            ArrayList<EntityChoice> found = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                found.add(new EntityChoice(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(),
                    readable(type.getDescription().getString(), type.getDescriptionId(), BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath())));
            }
            found.sort(Comparator.comparing(EntityChoice::name, String.CASE_INSENSITIVE_ORDER).thenComparing(EntityChoice::id));
            entities = List.copyOf(found);
        }
        if (textures.isEmpty()) textures = SettingsTextures.catalog(minecraft.getResourceManager());
        if (items.isEmpty()) {
            ArrayList<EntityChoice> found = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                // Air is left out of the item list; an empty stack would have no textures to show.
                if (item == Items.AIR) continue;
                found.add(new EntityChoice(BuiltInRegistries.ITEM.getKey(item).toString(),
                    readable(item.getDescription().getString(), item.getDescriptionId(),
                        BuiltInRegistries.ITEM.getKey(item).getPath())));
            }
            found.sort(Comparator.comparing(EntityChoice::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(EntityChoice::id));
            items = List.copyOf(found);
        }
        filter();

        // Only the current tab's widgets are created, so fields such as hex, modeButton and
        // sliders belong to the mob tab.
        if (tab == Tab.MOBS) {
            if (selectedEntity == null && !entities.isEmpty()) selectedEntity = entities.get(0).id();
            modeButton = writeButton(rightX, layout.modeY(), rightWidth,
                text("mode." + mode.name().toLowerCase(Locale.ROOT)), () -> {
                    // Steps to the next Mode by ordinal and wraps from the last back to the first.
                    mode = BloodSettings.Mode.values()[(mode.ordinal() + 1) % BloodSettings.Mode.values().length];
                    draftChanged = true;
                    modeButton.setMessage(text("mode." + mode.name().toLowerCase(Locale.ROOT)));
                });
            modeButton.setTooltip(Tooltip.create(text("mode_hint")));
            // Starts 42 pixels in, leaving room for the 34-pixel color swatch that renderEntity
            // draws at rightX.
            hex = addRenderableWidget(new EditBox(font, rightX + 42, layout.hexY(), rightWidth - 42, 20, text("hex")));
            hex.setMaxLength(7);
            hex.setResponder(value -> {
                if (updating) return;
                draftChanged = true;
                explicitColor = true;
                // A value that doesn't parse only turns the text red and leaves color unchanged;
                // tick then keeps apply disabled.
                try {
                    color = BloodSettings.parseHex(value);
                    hex.setTextColor(0xFFFFFF);
                    syncSliders();
                } catch (RuntimeException bad) {
                    hex.setTextColor(0xFF5555);
                }
            });
            hex.setTooltip(Tooltip.create(text("color_hint")));
            // Channels 0, 1 and 2 get shifts 16, 8 and 0: the red, green and blue bytes of color.
            for (int channel = 0; channel < 3; channel++) {
                sliders.add(addRenderableWidget(new RgbSlider(rightX, layout.sliderY(channel), rightWidth, 16 - channel * 8)));
            }
            // room is true when the texture action row lies at least 4 pixels below the last
            // slider. Apply and reset then split the button row in halves and the mob editor takes
            // its own full-width row; otherwise all three share the button row in thirds.
            boolean room = layout.textureActionY() >= layout.sliderY(2) + 16 + 4;
            // With rightWidth 200, room gives halves of 98; otherwise the thirds are (200 - 8) / 3
            // = 64, and 64 + 4 + 64 + 4 + 64 = 200.
            int each = room ? rightWidth / 2 - 2 : (rightWidth - 8) / 3;
            apply = writeButton(rightX, layout.buttonsY(), each, text("apply"), this::saveEntity);
            writeButton(rightX + each + 4, layout.buttonsY(), each, text("reset"), this::resetEntity);
            button(room ? rightX : rightX + (each + 4) * 2, room ? layout.textureActionY() : layout.buttonsY(),
                    room ? rightWidth : each, text("mob_editor"), () -> {
                        if (selectedEntity != null) minecraft.setScreen(ItemPaintScreen.mob(this, selectedEntity));
                    })
                .setTooltip(Tooltip.create(text("mob_editor_hint")));
            // A changed or pending draft survives re-init: its fields are pushed to the new
            // controls instead of being reloaded from the snapshot.
            if (!draftChanged && !pending) loadEntity(); else syncControls();
        } else if (tab == Tab.TEXTURES) {
            // loadTexture runs before placePreview, because placement needs the loaded frame size.
            if (selectedTexture == null && !textures.isEmpty()) selectedTexture = textures.get(0).key();
            loadTexture();
            placePreview();
            // Three buttons with 2-pixel gaps; with rightWidth 200, third = 65 and the buttons
            // start at rightX, +67 and +134.
            int third = (rightWidth - 4) / 3;
            int position = 0;
            for (TextureRuleSet.Action action : List.of(TextureRuleSet.Action.BLOCK, TextureRuleSet.Action.ALLOW, TextureRuleSet.Action.AUTO)) {
                brushButtons.put(action, writeButton(rightX + position++ * (third + 2), layout.textureActionY(), third,
                    text(action.name().toLowerCase(Locale.ROOT)), () -> {
                        brush = action;
                        syncBrush();
                    }));
            }
            syncBrush();
            // Apply takes the first slot of the tools row, with zoom and reset after it at the
            // same third widths.
            apply = writeButton(rightX, layout.textureToolsY(), third, text("apply"), this::savePixels);
            button(rightX + third + 2, layout.textureToolsY(), third, text("zoom"), this::zoomTexture);
            writeButton(rightX + third * 2 + 4, layout.textureToolsY(), third, text("reset"), this::resetTexture)
                .setTooltip(Tooltip.create(text("reset_hint")));
        } else if (tab == Tab.ITEMS) {
            if (selectedItem == null && !items.isEmpty()) selectedItem = items.get(0).id();
            // Item textures are discovered only when the selection changed, which saves the two
            // discovery passes on every resize.
            if (!Objects.equals(itemTexturesFor, selectedItem)) loadItem();
            // The items tab has no apply button; clearing the field keeps a button from an earlier
            // init from being referenced.
            apply = null;
            int half = (rightWidth - 2) / 2;
            button(rightX, layout.textureActionY(), half, text("item_editor"), this::openItemEditor)
                .setTooltip(Tooltip.create(text("item_editor_hint")));
            button(rightX + half + 2, layout.textureActionY(), half, text("item_held"), this::heldItem)
                .setTooltip(Tooltip.create(text("item_held_hint")));
            writeButton(rightX, layout.textureToolsY(), half, text("clear_item"), this::clearItem)
                .setTooltip(Tooltip.create(text("clear_item_hint")));
            writeButton(rightX + half + 2, layout.textureToolsY(), half, text("block_item"), this::blockItem)
                .setTooltip(Tooltip.create(text("block_item_hint")));
        } else {
            // The rules tab offers only deletion: of the selected rule, or of every rule with its
            // texture key.
            int half = (rightWidth - 2) / 2;
            writeButton(rightX, layout.buttonsY(), half, text("delete"), this::deleteRule);
            writeButton(rightX + half + 2, layout.buttonsY(), half, text("delete_texture"), this::deleteTextureRules);
        }
        // Ask a connected server for its current settings.
        if (minecraft.getConnection() != null) WorldBloodSettings.request();
    }

    /**
     * The search is cleared as well, since a query typed for one catalog rarely fits another.
     */
    private void switchTab(Tab next) {
        tab = next;
        query = "";
        offset = 0;
        rebuild();
    }

    /** Rebuild the widgets, keeping focus on the search box if it had it. */
    private void rebuild() {
        // rebuildWidgets creates a new search box, so focus is moved to the new box when the old
        // one had it.
        boolean typing = getFocused() == search;
        rebuildWidgets();
        if (typing) setFocused(search);
    }

    /**
     * Returns the shown name unless it is blank or just repeats its translation key, which means
     * no translation exists. A path such as "zombie_villager" then gives "Zombie Villager", and
     * "boat/oak" gives "Boat Oak". A path made only of separators yields no words, so shown is
     * returned.
     */
    static String readable(String shown, String key, String path) {
        if (!shown.equals(key) && !shown.isBlank()) return shown;
        // Untranslated: build a title-cased name from the registry path.
        StringBuilder words = new StringBuilder();
        for (String word : path.split("[_/.]+")) if (!word.isEmpty()) {
            if (words.length() > 0) words.append(' ');
            words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return words.length() == 0 ? shown : words.toString();
    }

    /**
     * Rebuilds rows from the current tab's catalog, then clamps offset so a shorter list leaves no
     * blank rows. Textures match on the key alone, passed twice. Rules match on key or action name
     * and are parsed from the current snapshot on each call. For example, 40 rows with 10 visible
     * clamp offset 35 to 30.
     */
    private void filter() {
        ArrayList<String> found = new ArrayList<>();
        if (tab == Tab.MOBS) {
            for (EntityChoice entry : entities) if (BloodSettings.matches(query, entry.id(), entry.name())) found.add(entry.id());
        } else if (tab == Tab.TEXTURES) {
            for (SettingsTextures.Entry entry : textures) if (BloodSettings.matches(query, entry.key(), entry.key())) found.add(entry.key());
        } else if (tab == Tab.ITEMS) {
            for (EntityChoice entry : items) if (BloodSettings.matches(query, entry.id(), entry.name())) found.add(entry.id());
        } else {
            for (TextureRuleSet.Rule rule : TextureRuleSet.parseList(WorldBloodSettings.snapshot().textures()).rules()) {
                if (BloodSettings.matches(query, rule.key(), rule.action().name())) found.add(rule.encoded());
            }
        }
        rows = List.copyOf(found);
        offset = Math.min(offset, Math.max(0, rows.size() - visibleRows()));
    }

    /**
     * Counts the whole rows between the ROW_TOP padding and the list bottom, never fewer than 1;
     * for example, a 200-pixel list gives (200 - 4) / 26 = 7.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom - listTop - ROW_TOP) / ROW);
    }

    private boolean writable() {
        // The server still checks permissions; this only keeps the controls in step with it.
        return minecraft.level != null && WorldBloodSettings.snapshot().editable() && !pending;
    }

    /**
     * A null own color means the snapshot's default is shown but not sent back, because
     * explicitColor stays false. Loading also records the revision and discards any user change.
     */
    private void loadEntity() {
        if (selectedEntity == null) return;
        BloodSettings.Snapshot snapshot = WorldBloodSettings.snapshot();
        Integer own = snapshot.color(selectedEntity);
        color = own == null ? snapshot.defaultFor(selectedEntity).color() : own;
        mode = snapshot.mode(selectedEntity);
        explicitColor = own != null;
        editingRevision = snapshot.revision();
        draftChanged = false;
        syncControls();
    }

    /**
     * updating wraps the hex write so that its responder does not mark the draft as changed or
     * re-sync the sliders a second time.
     */
    private void syncControls() {
        updating = true;
        if (hex != null) {
            hex.setValue(BloodSettings.hex(color));
            hex.setTextColor(0xFFFFFF);
        }
        if (modeButton != null) modeButton.setMessage(text("mode." + mode.name().toLowerCase(Locale.ROOT)));
        syncSliders();
        updating = false;
    }

    private void syncSliders() {
        for (RgbSlider slider : sliders) slider.sync();
    }

    /**
     * The color is parsed again from the hex box, not taken from color, so an invalid box reports
     * invalid_hex instead of sending an old value. Without explicitColor the parsed value is
     * discarded and null is sent.
     */
    private void saveEntity() {
        if (!writable() || selectedEntity == null) return;
        try {
            int chosen = BloodSettings.parseHex(hex.getValue());
            send(new BloodSettings.EntityEdit(editingRevision, selectedEntity, mode,
                explicitColor ? chosen : null, false));
        } catch (RuntimeException bad) {
            status = text("invalid_hex");
        }
    }

    /**
     * A reset edit with mode AUTO and no color; onSnapshot accepts it once the entity shows AUTO
     * with no own color.
     */
    private void resetEntity() {
        if (!writable() || selectedEntity == null) return;
        send(new BloodSettings.EntityEdit(editingRevision, selectedEntity, BloodSettings.Mode.AUTO, null, true));
    }

    /**
     * All three send overloads follow the same pattern: remember this edit, clear the others, mark
     * the save pending, then send.
     */
    private void send(BloodSettings.EntityEdit edit) {
        submittedEntity = edit;
        submittedTexture = null;
        submittedPixels = null;
        submittedClear = null;
        pending = true;
        status = text("saving");
        WorldBloodSettings.edit(edit);
    }

    /**
     * Keeps the loaded preview and draft while the same texture stays selected, so a resize
     * doesn't lose unsaved painting.
     */
    private void loadTexture() {
        if (Objects.equals(previewKey, selectedTexture) && preview != null && pixels != null) return;
        // Both are cleared before loading, so a failed load leaves them null and the preview area
        // shows the unavailable message.
        preview = null;
        pixels = null;
        dragging = false;
        SettingsTextures.Entry entry = textures.stream().filter(v -> v.key().equals(selectedTexture)).findFirst().orElse(null);
        if (entry == null) return;
        try {
            preview = SettingsTextures.preview(minecraft.getResourceManager(), entry);
            previewKey = selectedTexture;
            refreshPixels();
        } catch (Exception missing) {
            status = text("preview_unavailable");
        }
    }

    /** Rebuild the pixel draft from the current server snapshot. */
    private void refreshPixels() {
        if (preview == null) return;
        BloodSettings.Snapshot snapshot = WorldBloodSettings.snapshot();
        editingRevision = snapshot.revision();
        pixels = TexturePixelBrush.draft(preview.frame().width(), preview.frame().height(), selectedTexture,
            TextureRuleSet.parseList(snapshot.textures()));
    }

    /**
     * Marks the chosen brush button with a "> " prefix.
     */
    private void syncBrush() {
        brushButtons.forEach((action, control) -> control.setMessage(Component.literal(action == brush ? "> " : "")
            .append(text(action.name().toLowerCase(Locale.ROOT)))));
    }

    /**
     * Does nothing unless the draft has strokes. Sends the draft's changed rules in encoded form
     * as one batch.
     */
    private void savePixels() {
        if (!writable() || pixels == null || !pixels.changed()) return;
        try {
            BloodSettings.TextureBatchEdit edit = new BloodSettings.TextureBatchEdit(editingRevision,
                pixels.edits().stream().map(TextureRuleSet.Rule::encoded).toList());
            // The encoded result is not used; the call runs only for its exceptions. If it throws,
            // edit() is never reached, nothing is marked pending, and the status shows
            // paint_limit.
            TextureBatchCodec.encode(edit);
            WorldBloodSettings.edit(edit);
            // The submitted state is set only after edit() returns, so a throw from either call
            // leaves pending false.
            submittedPixels = edit;
            submittedTexture = null;
            submittedEntity = null;
            submittedClear = null;
            pending = true;
            status = text("saving");
        } catch (IllegalArgumentException | IllegalStateException tooLarge) {
            status = text("paint_limit");
        }
    }

    /** Open the zoomed editor on a copy of the current draft. */
    private void zoomTexture() {
        if (preview == null || pixels == null) return;
        SettingsTextures.Entry entry = textures.stream().filter(v -> v.key().equals(selectedTexture))
            .findFirst().orElseThrow();
        // The edited draft comes back only if its texture is still the selected one.
        minecraft.setScreen(new TextureRegionScreen(this, entry, preview, pixels.copy(), brush, this::writable,
            draft -> {
                if (Objects.equals(selectedTexture, draft.key())) pixels = draft;
            }));
    }

    /** The pixel draft currently held by this screen. */
    TexturePixelBrush.Draft pixelDraft() {
        return pixels;
    }

    /**
     * Runs onSnapshot with pinPixels set to preserveDraft and restores the earlier value in
     * finally, so the flag is back even if onSnapshot throws.
     */
    void onPixelSnapshot(boolean reply, boolean preserveDraft) {
        boolean previous = pinPixels;
        pinPixels = preserveDraft;
        try {
            onSnapshot(reply);
        } finally {
            pinPixels = previous;
        }
    }

    /** Remove all Blood Bits rules of the selected texture. */
    private void resetTexture() {
        if (!writable() || selectedTexture == null) return;
        send(new BloodSettings.TextureEdit(WorldBloodSettings.snapshot().revision(),
            new TextureRuleSet.Rule(selectedTexture, TextureRuleSet.Action.AUTO).encoded(), false, true));
    }

    /**
     * Removes exactly the selected encoded rule; it is accepted once that string is gone from the
     * snapshot.
     */
    private void deleteRule() {
        if (!writable() || selectedRule == null) return;
        send(new BloodSettings.TextureEdit(WorldBloodSettings.snapshot().revision(), selectedRule, true, false));
    }

    /**
     * Uses the key of the selected rule to reset every rule of its texture, in the same way as
     * resetTexture.
     */
    private void deleteTextureRules() {
        if (!writable() || selectedRule == null) return;
        send(new BloodSettings.TextureEdit(WorldBloodSettings.snapshot().revision(),
            new TextureRuleSet.Rule(TextureRuleSet.parse(selectedRule).key(), TextureRuleSet.Action.AUTO).encoded(), false, true));
    }

    private void clearItem() { clearItem(false); }
    private void blockItem() { clearItem(true); }

    /**
     * The edit carries every key found for the item. If building or sending it throws
     * IllegalArgumentException, the status shows not_applied.
     */
    private void clearItem(boolean block) {
        if (!writable() || itemTextures.isEmpty()) return;
        try {
            // One edit clears or blocks every texture of the item.
            send(new BloodSettings.TextureClearEdit(WorldBloodSettings.snapshot().revision(), itemTextures, block));
        } catch (IllegalArgumentException tooMany) {
            status = text("not_applied");
        }
    }

    private void send(BloodSettings.TextureClearEdit edit) {
        submittedClear = edit;
        submittedTexture = null;
        submittedEntity = null;
        submittedPixels = null;
        pending = true;
        status = text("saving");
        WorldBloodSettings.edit(edit);
    }

    /**
     * Find the textures the selected item draws with. If the item can't be resolved, the list
     * stays empty.
     */
    private void loadItem() {
        itemTextures = List.of();
        // Set before resolving, so an id that fails to resolve is not tried again on every init.
        itemTexturesFor = selectedItem;
        itemStack = ItemStack.EMPTY;
        if (selectedItem == null) return;
        try {
            // Use the captured held stack when it is of the selected item.
            boolean held = !heldStack.isEmpty() && selectedItem.equals(BuiltInRegistries.ITEM.getKey(heldStack.getItem()).toString());
            // ResourceLocation.parse throws on a malformed id; the catch leaves the empty stack
            // and the empty list.
            itemStack = held ? heldStack : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(selectedItem)));
        } catch (RuntimeException unknown) {
            return;
        }
        // Only keys present in the texture catalog are reported.
        HashSet<String> known = new HashSet<>();
        for (SettingsTextures.Entry entry : textures) known.add(entry.key());
        // Two discovery passes: the normal item draw, and a world draw at full brightness. Keys
        // from the world pass that the first pass missed are appended, so drawn keys come first
        // and none repeat.
        ItemFaceRecorder drawn = ItemFaceRecorder.discover(itemStack, known);
        ItemFaceRecorder world = ItemFaceRecorder.discover(
            (pose, buffers) -> ItemFaceRecorder.drawWorld(itemStack, pose, buffers, LightTexture.FULL_BRIGHT),
            known);
        ItemFaceRecorder.addWorldKeys(itemStack, known, world);
        for (String key : world.keys) if (!drawn.keys.contains(key)) drawn.keys.add(key);
        itemTextures = List.copyOf(drawn.keys);
    }

    /**
     * Selects the main-hand item and clears the search so the item is sure to be in rows, then
     * scrolls its row to the top where the list allows. With 60 rows and 7 visible, index 50 gives
     * offset 50, and index 58 is clamped to 53.
     */
    private void heldItem() {
        LocalPlayer player = minecraft.player;
        if (player == null || player.getMainHandItem().isEmpty()) return;
        selectedItem = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
        heldStack = ItemPaintScreen.shownCopy(player.getMainHandItem());
        itemTexturesFor = null;
        query = "";
        offset = 0;
        filter();
        int index = rows.indexOf(selectedItem);
        if (index >= 0) offset = Math.max(0, Math.min(index, rows.size() - visibleRows()));
        loadItem();
        rebuild();
    }

    /**
     * Opens the item editor on itemStack, which may be the captured held stack.
     */
    private void openItemEditor() {
        if (selectedItem != null) minecraft.setScreen(new ItemPaintScreen(this, selectedItem, itemStack));
    }

    private String itemName(String id) {
        return items.stream().filter(e -> e.id().equals(id)).map(EntityChoice::name).findFirst().orElse(id);
    }

    private void send(BloodSettings.TextureEdit edit) {
        submittedTexture = edit;
        submittedEntity = null;
        submittedPixels = null;
        submittedClear = null;
        pending = true;
        status = text("saving");
        WorldBloodSettings.edit(edit);
    }

    /**
     * Check a server reply against the pending edit, then refresh the shown settings.
     */
    public void onSnapshot(boolean reply) {
        if (pending && reply) {
            BloodSettings.Snapshot snapshot = WorldBloodSettings.snapshot();
            boolean accepted = false;
            if (submittedEntity != null) {
                BloodSettings.EntityEdit edit = submittedEntity;
                // A reset counts as accepted when the entity shows AUTO with no own color; a save,
                // when the mode and color (null included) match what was sent.
                accepted = edit.reset()
                    ? snapshot.mode(edit.id()) == BloodSettings.Mode.AUTO && snapshot.color(edit.id()) == null
                    : snapshot.mode(edit.id()) == edit.mode()
                        && Objects.equals(snapshot.color(edit.id()), edit.color());
            } else if (submittedTexture != null) {
                BloodSettings.TextureEdit edit = submittedTexture;
                List<TextureRuleSet.Rule> parsed = TextureRuleSet.parseList(snapshot.textures()).rules();
                if (edit.resetTexture()) {
                    // A texture reset counts as accepted once no rule with that texture key
                    // remains.
                    accepted = parsed.stream().noneMatch(r -> r.key().equals(TextureRuleSet.parse(edit.rule()).key()));
                } else {
                    // An added rule must now be present and a removed one absent; the != with
                    // remove flips the test.
                    accepted = parsed.stream().anyMatch(r -> r.encoded().equals(edit.rule())) != edit.remove();
                }
            } else if (submittedPixels != null) {
                // Compares the encoded rule strings, so every submitted rule must appear exactly
                // as sent.
                accepted = snapshot.textures().containsAll(submittedPixels.rules());
            } else if (submittedClear != null) {
                BloodSettings.TextureClearEdit edit = submittedClear;
                List<TextureRuleSet.Rule> parsed = TextureRuleSet.parseList(snapshot.textures()).rules();
                // Each key must have no rules left after a clear, or exactly one BLOCK rule after
                // a block.
                accepted = edit.keys().stream().allMatch(key -> {
                    List<TextureRuleSet.Rule> own = parsed.stream().filter(r -> r.key().equals(key)).toList();
                    return edit.block() ? own.size() == 1 && own.get(0).action() == TextureRuleSet.Action.BLOCK : own.isEmpty();
                });
            }
            // pending ends whatever the outcome. Only an entity edit clears draftChanged, so a
            // rejected mob save leaves the draft shown, not reloaded.
            pending = false;
            if (submittedEntity != null) draftChanged = false;
            status = text(accepted ? "saved" : "not_applied");
            // The pixel draft is rebuilt only after an accepted texture-type edit; a rejected
            // batch stays in the draft to be tried again.
            if (accepted && (submittedTexture != null || submittedPixels != null || submittedClear != null)) {
                refreshPixels();
            }
        }
        // Shows server-side mob changes unless the user has an unsaved or pending draft.
        if (tab == Tab.MOBS && !draftChanged && !pending) loadEntity();
        // Only an unchanged, unpinned pixel draft follows the new snapshot.
        if (preview != null && pixels != null && !pixels.changed() && !pending && !pinPixels) refreshPixels();
        filter();
    }

    /**
     * Write controls are enabled first, and then an invalid hex box turns apply off again. In the
     * reverse order the loop would switch apply back on.
     */
    @Override
    public void tick() {
        for (Button control : writeControls) control.active = writable();
        if (tab == Tab.MOBS) {
            hex.active = writable();
            hex.setEditable(writable());
            for (RgbSlider slider : sliders) slider.active = writable();
            try {
                BloodSettings.parseHex(hex.getValue());
            } catch (RuntimeException invalid) {
                apply.active = false;
            }
        }
        // On the texture tab apply is live only when the draft has unsaved strokes.
        if (tab == Tab.TEXTURES && apply != null) apply.active = writable() && pixels != null && pixels.changed();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The wheel scrolls the list only while the pointer is inside it; elsewhere it goes to the
     * widgets, such as the sliders.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        if (x >= 12 && x < 12 + listWidth && y >= listTop && y < listBottom) {
            offset = SettingsListScroll.wheel(offset, rows.size(), visibleRows(), amount);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, amount);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Every click updates list focus, so a click outside the list removes its focus color.
        listFocus = button == 0 && x >= 12 && x < 12 + listWidth && y >= listTop && y < listBottom;
        if (listFocus) {
            // When the list can scroll, the rightmost 8 pixels act as the scrollbar.
            if (x >= 12 + listWidth - 8 && SettingsListScroll.maxOffset(rows.size(), visibleRows()) > 0) {
                SettingsListScroll.Thumb thumb = SettingsListScroll.thumb(
                    listTop, listBottom, rows.size(), visibleRows(), offset, SettingsListScroll.HANDLE);
                // A click on the track jumps the offset there, while a click on the thumb keeps
                // it. Either way a drag then starts from the current offset.
                if (y < thumb.y() || y >= thumb.y() + thumb.height()) {
                    offset = SettingsListScroll.offsetForTrackClick(
                        listTop, listBottom, rows.size(), visibleRows(), y, SettingsListScroll.HANDLE);
                }
                scrolling = true;
                scrollStartOffset = offset;
                scrollStartY = y;
                setFocused(null);
                setDragging(true);
                return true;
            }
            // along is measured from the top of the first row, after the ROW_TOP padding. For
            // example, listTop 40 and y 75 give along 31, which is row 1. A click in the padding
            // gives a small negative along, which integer division would still turn into row 0,
            // hence the along >= 0 check.
            int along = (int) Math.floor(y - listTop) - ROW_TOP;
            int row = along / ROW;
            int index = offset + row;
            if (along >= 0 && row < visibleRows() && index < rows.size()) {
                if (tab == Tab.MOBS) {
                    selectedEntity = rows.get(index);
                    // Picking another mob throws away any unsaved draft of the previous one.
                    draftChanged = false;
                    loadEntity();
                } else if (tab == Tab.TEXTURES) {
                    selectedTexture = rows.get(index);
                    loadTexture();
                    placePreview();
                } else if (tab == Tab.ITEMS) {
                    selectedItem = rows.get(index);
                    loadItem();
                    rebuild();
                } else selectedRule = rows.get(index);
            }
            return true;
        }
        // Clicks on the preview are consumed even when editing is off, so they never reach the
        // widgets underneath.
        if (button == 0 && tab == Tab.TEXTURES && pixels != null && insidePreview(x, y)) {
            if (writable()) {
                paintX = pixelX(x);
                paintY = pixelY(y);
                paint(paintX, paintY, paintX, paintY);
                dragging = true;
                setFocused(null);
                setDragging(true);
            }
            return true;
        }
        boolean handled = super.mouseClicked(x, y, button);
        // A click may rebuild the widgets (a tab button does), leaving focus on a widget that is
        // no longer a child, so that focus is dropped.
        if (getFocused() != null && !children().contains(getFocused())) setFocused(null);
        return handled;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (scrolling && button == 0) {
            // The offset comes from the drag's start offset and total travel, so it does not drift
            // across many small moves.
            offset = SettingsListScroll.dragOffset(listTop, listBottom, rows.size(), visibleRows(),
                scrollStartOffset, y - scrollStartY, SettingsListScroll.HANDLE);
            return true;
        }
        if (dragging && button == 0) {
            paintTo(x, y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && (scrolling || dragging)) {
            // The release point adds a final segment so the stroke reaches where the button was
            // let go.
            if (dragging) paintTo(x, y);
            dragging = false;
            scrolling = false;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    private boolean insidePreview(double x, double y) {
        return x >= previewX && y >= previewY && x < previewX + previewWidth && y < previewY + previewHeight;
    }

    /**
     * Floors to a texture pixel, so points left of or above the preview give negative pixels; the
     * stroke clips them.
     */
    private int pixelX(double x) {
        return (int) Math.floor((x - previewX) / previewScale());
    }

    private int pixelY(double y) {
        return (int) Math.floor((y - previewY) / previewScale());
    }

    /**
     * Largest uniform scale that fits the frame in at most 256 pixels, the right pane's width and
     * the preview height. A 16×16 frame with width 200 and height 120 gets min(12.5, 7.5) = 7.5.
     */
    private double previewScale() {
        return Math.min(Math.min(256, rightWidth) / (double) preview.frame().width(),
            Math.min(256, layout.texturePreviewHeight()) / (double) preview.frame().height());
    }

    /**
     * At scale 7.5 a 16-pixel frame becomes 120 pixels, centered as rightX + (200 - 120) / 2 =
     * rightX + 40. The minimum of 1 keeps a very small scale from giving an empty rectangle.
     */
    private void placePreview() {
        if (preview == null) return;
        double scale = previewScale();
        previewWidth = Math.max(1, (int) Math.round(preview.frame().width() * scale));
        previewHeight = Math.max(1, (int) Math.round(preview.frame().height() * scale));
        previewX = rightX + (rightWidth - previewWidth) / 2;
        previewY = layout.texturePreviewTop();
    }

    /**
     * Each segment runs from the previous pixel to the new one, so fast mouse moves leave no gaps.
     */
    private void paintTo(double x, double y) {
        int nextX = pixelX(x);
        int nextY = pixelY(y);
        paint(paintX, paintY, nextX, nextY);
        paintX = nextX;
        paintY = nextY;
    }

    /**
     * Does nothing when editing is off; a limit reached by the stroke shows paint_limit instead of
     * throwing out of the mouse handler.
     */
    private void paint(int x0, int y0, int x1, int y1) {
        if (!writable()) return;
        try {
            // TexturePixelBrush clips the stroke and enforces its own limits.
            pixels.stroke(x0, y0, x1, y1, brush);
        } catch (IllegalArgumentException | IllegalStateException limit) {
            status = text("paint_limit");
        }
    }

    private String entityName(String id) {
        return entities.stream().filter(e -> e.id().equals(id)).map(EntityChoice::name).findFirst().orElse(id);
    }

    /**
     * Cuts text to the given pixel width, never narrower than 10.
     */
    private String shortLine(String value, int size) {
        return font.plainSubstrByWidth(value, Math.max(10, size));
    }

    /**
     * Widgets draw first, then the list, the pane text and the tooltip on top. The hovered tooltip
     * shows a row's full id, since names are cut short.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        Component hovered = null;
        graphics.drawCenteredString(font, title, width / 2, layout.titleY(), 0xFFFFFF);
        Component scope = minecraft.level == null ? text("join_world")
            : WorldBloodSettings.snapshot().editable() ? text("shared") : text("read_only");
        graphics.drawCenteredString(font, scope, width / 2, layout.scopeY(), 0xA0A0A0);

        int listRight = 12 + listWidth;
        // The background receives the scroll in pixels, offset * ROW.
        BloodWidgets.listBack(graphics, 12, listTop, listRight, listBottom, offset * ROW);
        graphics.enableScissor(12, listTop, listRight, listBottom);
        // Rows leave 9 pixels on the right for the scrollbar when the list can scroll.
        int rowRight = listRight - (rows.size() > visibleRows() ? 9 : 0);
        // The list shows its focus color only after a click in it and while no widget has focus.
        boolean focused = listFocus && getFocused() == null;
        for (int row = 0; row < visibleRows() && offset + row < rows.size(); row++) {
            String id = rows.get(offset + row);
            int y = listTop + ROW_TOP + row * ROW;
            // Each tab compares rows against its own selection field.
            boolean selected = Objects.equals(id, tab == Tab.MOBS ? selectedEntity : tab == Tab.TEXTURES ? selectedTexture : tab == Tab.ITEMS ? selectedItem : selectedRule);
            if (selected) BloodWidgets.chosenRow(graphics, 12, y - 2, rowRight, y + ROW - 2, focused);
            String name = id;
            String detail = "";
            if (tab == Tab.MOBS || tab == Tab.ITEMS) {
                name = tab == Tab.MOBS ? entityName(id) : itemName(id);
                detail = id;
            } else if (tab == Tab.RULES) {
                TextureRuleSet.Rule rule = TextureRuleSet.parse(id);
                name = rule.key();
                detail = text("action." + rule.action().name().toLowerCase(Locale.ROOT)).getString();
            }
            if (mouseX >= 12 && mouseX < listRight && mouseY >= y && mouseY < y + ROW) hovered = Component.literal(id);
            graphics.drawString(font, shortLine(name, listWidth - 10), 16, y + 1, 0xFFFFFF);
            if (!detail.isEmpty()) graphics.drawString(font, shortLine(detail, listWidth - 10), 16, y + 12, 0x808080);
        }
        graphics.disableScissor();
        BloodWidgets.listEdges(graphics, 12, listTop, listRight, listBottom);
        // The empty message sits where the first row would be.
        if (rows.isEmpty()) graphics.drawString(font, text("no_results"), 16, listTop + ROW_TOP + 1, 0x808080);
        if (rows.size() > visibleRows()) {
            SettingsListScroll.Thumb thumb = SettingsListScroll.thumb(
                listTop, listBottom, rows.size(), visibleRows(), offset, SettingsListScroll.HANDLE);
            int barX = listRight - 8;
            boolean lit = scrolling || (mouseX >= barX && mouseX < listRight
                && mouseY >= thumb.y() && mouseY < thumb.y() + thumb.height());
            // look keeps the scrollbar's random look the same for this screen's whole life.
            BloodWidgets.scrollBar(graphics, look, barX, listTop, listBottom, thumb, lit);
        }

        if (tab == Tab.MOBS && selectedEntity != null) renderEntity(graphics);
        else if (tab == Tab.TEXTURES && selectedTexture != null) renderTexture(graphics, mouseX, mouseY);
        else if (tab == Tab.ITEMS) renderItem(graphics, mouseX, mouseY);
        else if (tab == Tab.RULES) renderRule(graphics);
        if (!status.getString().isEmpty()) {
            graphics.drawString(font, shortLine(status.getString(), rightWidth), rightX, layout.statusY(), 0xFFFFFF);
        }
        if (mouseX >= rightX && mouseX < rightX + rightWidth && mouseY >= layout.statusY()
            && mouseY < layout.statusY() + 9 && !status.getString().isEmpty()) {
            hovered = status;
        }
        if (hovered != null) graphics.renderTooltip(font, hovered, mouseX, mouseY);
    }

    private void renderEntity(GuiGraphics graphics) {
        graphics.drawString(font, shortLine(entityName(selectedEntity), rightWidth), rightX, layout.entityNameY(), 0xFFFFFF);
        graphics.drawString(font, shortLine(selectedEntity, rightWidth), rightX, layout.entityIdY(), 0xA0A0A0);
        // Swatch at the left of the hex box, drawn fully opaque.
        graphics.fill(rightX, layout.hexY(), rightX + 34, layout.hexY() + 20, 0xFF000000 | color);
        graphics.drawString(font, text("rgb"), rightX, layout.rgbLabelY(), 0xA0A0A0);
    }

    private void renderTexture(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, shortLine(selectedTexture, rightWidth), rightX, layout.entityNameY(), 0xFFFFFF);
        graphics.drawString(font, shortLine(text("drag").getString(), rightWidth), rightX, layout.entityIdY(), 0xA0A0A0);
        renderTextureBody(graphics, mouseX, mouseY);
    }

    private void renderItem(GuiGraphics graphics, int mouseX, int mouseY) {
        if (selectedItem == null) return;
        graphics.drawString(font, shortLine(itemName(selectedItem), rightWidth), rightX, layout.entityNameY(), 0xFFFFFF);
        graphics.drawString(font, shortLine(selectedItem, rightWidth), rightX, layout.entityIdY(), 0xA0A0A0);
        int top = layout.entityIdY() + 14;
        int bottom = layout.textureActionY() - 4;
        // Icon size: a multiple of 16 between 16 and 48, taking at most half the free height.
        int icon = Math.max(16, Math.min(48, ((bottom - top) / 2 / 16) * 16));
        if (!itemStack.isEmpty()) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(rightX + (rightWidth - icon) / 2.0f, top, 0.0f);
            pose.scale(icon / 16.0f, icon / 16.0f, 1.0f);
            graphics.renderItem(itemStack, 0, 0);
            pose.popPose();
        }
        int x = rightX;
        int room = Math.max(10, rightWidth);
        int y = top + icon + 6;
        if (itemTextures.isEmpty()) {
            for (FormattedCharSequence line : font.split(text("no_item_textures"), room)) {
                // Lines that would pass bottom are dropped instead of overlapping the buttons.
                if (y + 9 > bottom) break;
                graphics.drawString(font, line, x, y, 0xFF5555);
                y += 10;
            }
            return;
        }
        graphics.drawString(font, shortLine(text("item_textures", itemTextures.size()).getString(), room), x, y, 0xFFFFFF);
        y += 11;
        // When textures outnumber the lines, the last line becomes a count of the rest. For
        // example, 12 textures on 5 lines show four keys, then "more" with 12 - 4 = 8.
        int lines = Math.max(1, (bottom - y) / 10);
        for (int i = 0; i < itemTextures.size() && i < lines; i++) {
            boolean more = i == lines - 1 && itemTextures.size() > lines;
            graphics.drawString(font, shortLine(more ? text("item_textures_more", itemTextures.size() - i).getString()
                : itemTextures.get(i), room), x, y, 0xA0A0A0);
            y += 10;
        }
    }

    private void renderTextureBody(GuiGraphics graphics, int mouseX, int mouseY) {
        if (preview == null) {
            graphics.drawString(font, text("preview_unavailable"), rightX, layout.texturePreviewTop(), 0xFF5555);
            return;
        }
        SettingsTextures.Entry entry = textures.stream().filter(v -> v.key().equals(selectedTexture)).findFirst().orElseThrow();
        TexturePaintView.render(graphics, entry, preview, pixels, previewX, previewY, previewScale(), rightX,
            layout.texturePreviewTop(), rightX + rightWidth, layout.texturePreviewBottom(), mouseX, mouseY);
        if (preview.animated()) {
            graphics.drawString(font, shortLine(text("animated").getString(), rightWidth), rightX, layout.textureAnimatedY(), 0xA0A0A0);
        }
        // Over the preview the status line shows the pixel under the pointer; elsewhere it shows
        // how many pixels are painted.
        Component detail = insidePreview(mouseX, mouseY) ? text("pixel",
            pixelX(mouseX), pixelY(mouseY)) : text("painted", pixels.paintedCount());
        graphics.drawString(font, shortLine(detail.getString(), rightWidth), rightX, layout.textureSelectionY(), 0xA0A0A0);
    }

    /**
     * Uses fixed y positions rather than the layout. The UV values print with three decimals.
     */
    private void renderRule(GuiGraphics graphics) {
        if (selectedRule == null) {
            graphics.drawString(font, text("select_rule"), rightX, 75, 0xA0A0A0);
            return;
        }
        TextureRuleSet.Rule rule = TextureRuleSet.parse(selectedRule);
        graphics.drawString(font, shortLine(rule.key(), rightWidth), rightX, 75, 0xFFFFFF);
        graphics.drawString(font, text("action." + rule.action().name().toLowerCase(Locale.ROOT)), rightX, 95, 0xA0A0A0);
        graphics.drawString(font, shortLine(String.format(Locale.ROOT, "UV %.3f, %.3f → %.3f, %.3f",
            rule.u0(), rule.v0(), rule.u1(), rule.v1()), rightWidth), rightX, 115, 0xA0A0A0);
    }

    /**
     * Padding in pixels above the first row; it is left out of the row hit tests and visibleRows.
     */
    private static final int ROW_TOP = 4;
    /**
     * Used for both mobs and items: a registry id and its readable name.
     */
    private record EntityChoice(String id, String name) {}

    /**
     * Edits one byte of color, picked by shift (16, 8 or 0).
     */
    private final class RgbSlider extends AbstractSliderButton {
        private final int shift;

        RgbSlider(int x, int y, int width, int shift) {
            // The start position is that byte scaled to 0–1, so 0xB2 gives 178 / 255.
            super(x, y, width, 16, Component.empty(), (color >> shift & 0xff) / 255.0);
            this.shift = shift;
            updateMessage();
        }

        void sync() {
            value = (color >> shift & 0xff) / 255.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(text(shift == 16 ? "red" : shift == 8 ? "green" : "blue", Math.round(value * 255)));
        }

        @Override
        protected void applyValue() {
            color = BloodSettings.channel(color, shift, (int) Math.round(value * 255));
            draftChanged = true;
            explicitColor = true;
            syncControls();
        }

        @Override
        public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
            // Ignores a wheel that is off the slider, on an inactive or hidden slider, non-finite
            // or zero, and lets the screen handle it.
            if (!active || !visible || !isMouseOver(x, y) || !Double.isFinite(amount) || amount == 0.0d) {
                return false;
            }
            // Each notch moves one color step, 1/255, clamped to 0–1; for example, 128 goes up to
            // 129.
            value = Math.max(0.0d, Math.min(1.0d, value + Math.signum(amount) / 255.0d));
            applyValue();
            updateMessage();
            return true;
        }
    }
}
