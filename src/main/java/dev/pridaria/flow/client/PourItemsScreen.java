package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.SharedSettings;
import dev.pridaria.flow.geometry.SettingsListScroll;
import dev.pridaria.flow.util.PourItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Screen for choosing which items may be poured. Every item is shown in a scrollable grid,
 * with the allowed ones listed first; clicking an item toggles it when this client may edit
 * the shared setting.
 */
public final class PourItemsScreen extends Screen implements BloodStyled {
	/** The size of one slot. */
	private static final int CELL = 18;
	/** Where the list begins, below the find field. */
	private static final int TOP = 47;
	/** The margin between the edge and the first slot. */
	private static final int GRID_LEFT = 8;
	/** The gap between the slots and the scroll track. */
	private static final int TRACK_GAP = 4;
	/** The margin beside the scroll bar. */
	private static final int RIGHT_EDGE = 7;
	/**
	 * The top of the panel; the list starts one header below it, so PANEL_TOP + BELOW = 30 + 17 =
	 * TOP.
	 */
	private static final int PANEL_TOP = 30;
	/** The height of the header above and the footer under the list. */
	private static final int BELOW = 17;

	private final Screen parent;
	/** Seed for the splatter decoration, fixed while the screen is open. */
	private final long look = ThreadLocalRandom.current().nextLong();

	private EditBox search;
	private Button reset;
	/** The items as currently filtered and ordered. */
	private List<Item> shown = List.of();

	private int columns;
	private int rows;
	private int scroll;
	private int fieldX;
	private int fieldWide;
	private boolean editable;
	private boolean scrolling;

	public PourItemsScreen(Screen parent) {
		super(text("title"));
		this.parent = parent;
	}

	private static MutableComponent text(String key, Object... args) {
		return Component.translatable("bloodmarks.pour." + key, args);
	}

	@Override
	protected void init() {
		editable = BloodOptions.sharedEditable(minecraft);

		// Keep what was typed across a rebuild of the screen.
		String typed = this.search == null ? "" : this.search.getValue();

		// The width keeps the board inside the screen, the height keeps it clear of the buttons.
		this.columns = Math.max(1, Math.min(18, (this.width - 20 - GRID_LEFT - TRACK_GAP - 14 - RIGHT_EDGE) / CELL));
		// Reserves 31 px for the buttons at the bottom, plus the panel top and header and footer;
		// a 240 px high screen gives (240 - 31 - 30 - 34) / 18 = 8 rows.
		this.rows = Math.max(1, (this.height - 31 - PANEL_TOP - BELOW - BELOW) / CELL);

		// The search field is right-aligned over the grid, leaving room for the title on its left.
		int gridRight = left() + GRID_LEFT + columns * CELL;
		// The field takes what the grid leaves after the title, kept between 40 and 150 px; when
		// it is squeezed to 40, the title is cut short in renderWindow instead.
		this.fieldWide = Math.max(40, Math.min(150, columns * CELL - this.font.width(this.title) - 10));
		this.fieldX = gridRight - fieldWide;
		this.search = this.addRenderableWidget(new EditBox(this.font, fieldX + 2, PANEL_TOP + 6, fieldWide - 4, 9, text("search")));
		this.search.setBordered(false);
		this.search.setMaxLength(50);
		this.search.setTextColor(0xFFFFFF);
		this.search.setTooltip(Tooltip.create(text("search")));
		// The responder is attached only after the typed text is restored, so restoring it does
		// not reset the scroll; the single refilter at the end of init covers it.
		this.search.setValue(typed);
		// A new query starts the results from the top row.
		this.search.setResponder(s -> { this.scroll = 0; this.refilter(); });
		this.setInitialFocus(this.search);

		// Restores the default list.
		this.reset = this.addRenderableWidget(Button.builder(text("reset"),
				b -> change(new ArrayList<>(PourItems.DEFAULTS)))
				.bounds(this.width / 2 - 154, this.height - 27, 150, 20).build());
		this.reset.setTooltip(Tooltip.create(text("reset.hint")));
		this.reset.active = editable;

		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"),
				button -> this.onClose())
				.bounds(this.width / 2 + 4, this.height - 27, 150, 20).build());

		// A rebuild during a drag would otherwise leave the knob following the mouse with no
		// press.
		this.scrolling = false;
		// This must run after columns and rows are set, because the scroll clamp depends on them.
		this.refilter();
	}

	/** Rebuilds the list: every item matching the search, the allowed ones leading the rest. */
	private void refilter() {
		String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
		Map<Item, Item> honoured = PourItems.table();

		ArrayList<Item> eaten = new ArrayList<>();
		ArrayList<Item> untouched = new ArrayList<>();
		// Registry order is kept within both groups, so the allowed items and the rest each stay
		// in a stable order.
		for (Item item : BuiltInRegistries.ITEM) {
			// Air is skipped; it has no stack worth showing.
			if (item == Items.AIR) continue;
			if (!query.isEmpty()) {
				// Registry ids are lowercase already, so only the display name needs lowering to
				// match the query.
				String id = BuiltInRegistries.ITEM.getKey(item).toString();
				String name = item.getDescription().getString().toLowerCase(Locale.ROOT);
				if (!id.contains(query) && !name.contains(query)) continue;
			}
			(honoured.containsKey(item) ? eaten : untouched).add(item);
		}
		// Allowed items first, then the rest, in the one list.
		eaten.addAll(untouched);
		this.shown = eaten;
		// The list may have shrunk, so the scroll is pulled back into range.
		this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
	}

	/** The number of item-rows there are. */
	private int totalRows() {
		// Rounds up: 37 items over 18 columns make 3 rows; an empty list makes 0.
		return (this.shown.size() + this.columns - 1) / this.columns;
	}

	private int maxScroll() {
		// The scroll counts whole rows, not pixels.
		return SettingsListScroll.maxOffset(totalRows(), this.rows);
	}

	/** The width of the panel: grid, gap, track. */
	private int panelWide() {
		// The 14 is the track's width, as in onBar; 18 columns give 8 + 324 + 4 + 14 + 7 = 357.
		return GRID_LEFT + this.columns * CELL + TRACK_GAP + 14 + RIGHT_EDGE;
	}

	private int panelHigh() {
		return BELOW + this.rows * CELL + BELOW;
	}

	private int left() {
		return (this.width - panelWide()) / 2;
	}

	private int gridLeft() {
		return left() + GRID_LEFT;
	}

	private int trackX() {
		return gridLeft() + this.columns * CELL + TRACK_GAP;
	}

	private int barX() {
		return trackX() + 1;
	}

	/**
	 * The knob's travel is the track minus a 1 px border on each side and the 15 px knob; 8 rows
	 * give 144 - 17 = 127.
	 */
	private int travel() {
		return this.rows * CELL - 2 - BloodWidgets.KNOB_HIGH;
	}

	/** The top of the knob, worked out from the scroll rather than kept, so there is nothing to
	 * fall out of step with the list. */
	private int knobY() {
		int range = maxScroll();
		// With nothing to scroll the knob rests at the top; otherwise it moves in proportion, so
		// scroll 3 of 6 puts it halfway down.
		return TOP + 1 + (range == 0 ? 0 : (int) ((float) travel() * this.scroll / range));
	}

	/** Whether the point is on the scroll track. */
	private boolean onBar(double mouseX, double mouseY) {
		return mouseX >= trackX() && mouseX < trackX() + 14
				&& mouseY >= TOP && mouseY < TOP + this.rows * CELL;
	}

	private void dragTo(double mouseY) {
		// Half the knob's height is taken off so the cursor holds the knob by its middle.
		float along = (float) (mouseY - (TOP + 1) - BloodWidgets.KNOB_HIGH / 2.0f) / travel();
		// The fraction is clamped to 0..1 and rounded to the nearest row.
		this.scroll = Math.max(0, Math.min(maxScroll(), (int) (Math.max(0.0f, Math.min(1.0f, along)) * maxScroll() + 0.5f)));
	}

	/** The item under the cursor, from the slot it falls in. */
	private Item at(double mouseX, double mouseY) {
		int col = (int) Math.floor((mouseX - gridLeft()) / (double) CELL);
		int row = (int) Math.floor((mouseY - TOP) / (double) CELL);
		// Floor rather than truncation, so a point just left of or above the grid does not land in
		// column or row 0.
		if (mouseX < gridLeft() || mouseY < TOP || col < 0 || col >= this.columns || row < 0 || row >= this.rows) return null;
		int index = (this.scroll + row) * this.columns + col;
		return index < this.shown.size() ? this.shown.get(index) : null;
	}

	/** Writes the list to the shared setting, if this client may edit it. */
	private void change(List<String> entries) {
		if (!editable) return;
		SharedSettings.change(BloodMarksConfig.POUR_ITEMS, entries);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The widgets get the click first, so typing in the field and the buttons keep working
		// over the panel.
		if (super.mouseClicked(mouseX, mouseY, button)) return true;

		if (button == 0 && onBar(mouseX, mouseY)) {
			if (maxScroll() > 0) {
				this.scrolling = true;
				dragTo(mouseY);
				setDragging(true);
			}
			// A click on the track is taken even when there is nothing to scroll, so it never
			// reaches the items.
			return true;
		}

		Item item = at(mouseX, mouseY);
		if (item != null && button == 0 && editable) {
			// The toggle starts from the stored setting rather than from what is shown, so a
			// filtered view does not drop entries.
			change(PourItems.toggled(BloodMarksConfig.get(BloodMarksConfig.POUR_ITEMS), item));
			this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (scrollY != 0) {
			// One row per notch, whatever its size; a positive scrollY moves up the list.
			this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) Math.signum(scrollY)));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (this.scrolling && button == 0) {
			dragTo(mouseY);
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (this.scrolling && button == 0) {
			this.scrolling = false;
			setDragging(false);
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	/** Draws the panel, the slots, the scroll track, the search field's well and the title. */
	private void renderWindow(GuiGraphics graphics) {
		int left = left();
		int grid = gridLeft();
		BloodWidgets.panel(graphics, left, PANEL_TOP, panelWide(), panelHigh());
		for (int row = 0; row < this.rows; row++)
			for (int col = 0; col < this.columns; col++)
				BloodWidgets.slot(graphics, grid + col * CELL, TOP + row * CELL);

		BloodWidgets.track(graphics, trackX(), TOP, this.rows * CELL);

		// The find field gets its own well above the list.
		BloodWidgets.field(graphics, this.fieldX, PANEL_TOP + 4, this.fieldWide);
		BloodWidgets.splatterPart(graphics, "pour", look, left, PANEL_TOP, panelWide(), panelHigh(), 2, true);
		// The title is cut to the room left of the find field, at least 10 px.
		graphics.drawString(this.font, this.font.plainSubstrByWidth(this.title.getString(), Math.max(10, this.fieldX - 4 - (left + GRID_LEFT))), left + GRID_LEFT, TOP - BELOW + 6, 0x404040, false);
	}

	private void renderItems(GuiGraphics graphics, int mouseX, int mouseY) {
		Map<Item, Item> honoured = PourItems.table();
		int grid = gridLeft();
		Item under = at(mouseX, mouseY);

		for (int row = 0; row < this.rows; row++)
			for (int col = 0; col < this.columns; col++) {
				int index = (this.scroll + row) * this.columns + col;
				// Only the last row can be partly filled; every later index is out of range too,
				// so each further row breaks at once.
				if (index >= this.shown.size()) break;
				Item item = this.shown.get(index);
				int x = grid + col * CELL + 1;
				int y = TOP + row * CELL + 1;
				if (honoured.containsKey(item))
					BloodWidgets.pool(graphics, BuiltInRegistries.ITEM.getKey(item).hashCode(), x, y);
				graphics.renderItem(new ItemStack(item), x, y);
				if (item == under) AbstractContainerScreen.renderSlotHighlight(graphics, x, y, 0);
			}

		boolean usable = maxScroll() > 0;
		BloodWidgets.knob(graphics, barX(), knobY(), usable);
		BloodWidgets.splatterPart(graphics, "knob", look, barX(), knobY(), BloodWidgets.KNOB_WIDE, BloodWidgets.KNOB_HIGH, 1, usable);

		graphics.drawString(this.font, text("count", honoured.size()), grid, TOP + this.rows * CELL + 4, 0x404040, false);
		graphics.drawCenteredString(this.font, editable ? text("help") : Component.translatable("bloodmarks.options.server_decides"), this.width / 2, 16, 0xA0A0A0);

		if (under != null) {
			ArrayList<Component> tip = new ArrayList<>();
			tip.add(under.getDescription());
			// An allowed item's leftover comes from the table; Air as the leftover means nothing
			// is left.
			Item scrap = honoured.containsKey(under) ? honoured.get(under) : PourItems.leftover(under);
			tip.add((scrap == Items.AIR ? text("used_up") : text("leaves", scrap.getDescription())).withStyle(ChatFormatting.GRAY));
			tip.add(honoured.containsKey(under) ? text("allowed").withStyle(ChatFormatting.RED) : text(editable ? "forbidden" : "forbidden_here").withStyle(ChatFormatting.DARK_GRAY));
			graphics.renderComponentTooltip(this.font, tip, mouseX, mouseY);
		}
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderTransparentBackground(graphics);
		// The panel is drawn as background so the widgets draw over it; the items are drawn after
		// super.render so they sit on top.
		renderWindow(graphics);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		renderItems(graphics, mouseX, mouseY);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}
}
