package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The gear button that opens the settings, drawn with randomly chosen blood stains over it and an
 * outline when hovered or focused.
 */
final class GearButton extends Button {
	static final int SIZE = 20;
	/** Which stain pair is used, and the blood of each of the two stains. */
	private final int look, first, second;

	GearButton(int x, int y, OnPress press) {
		super(x, y, SIZE, SIZE, Component.translatable("bloodmarks.options.gear"), press, DEFAULT_NARRATION);
		setTooltip(Tooltip.create(Component.translatable("bloodmarks.options.gear.hint")));
		// One-element array, so that BloodWidgets.next can advance the state in place. Each new
		// button draws a new seed.
		long[] state = {ThreadLocalRandom.current().nextLong()};
		look = BloodWidgets.next(state, 6);
		first = BloodWidgets.blood(state);
		// Half the time both stains share the same blood.
		second = BloodWidgets.next(state, 2) == 0 ? first : BloodWidgets.blood(state);
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		// Blending is needed so the stains and the outline lay over the gear; it is switched off
		// again afterwards.
		RenderSystem.enableBlend();
		graphics.blit(BloodWidgets.GEAR, getX(), getY(), 0, 0, SIZE, SIZE, SIZE, SIZE);
		ResourceLocation blood = GuiBlood
				.picture("gear," + look + "," + first + "," + second, this::mix);
		if (blood != null) {
			graphics.blit(blood, getX(), getY(), 0, 0, SIZE, SIZE, SIZE, SIZE);
		}
		if (isHoveredOrFocused()) {
			graphics.blit(BloodWidgets.GEAR_OUTLINE, getX(), getY(), 0, 0, SIZE, SIZE, SIZE, SIZE);
		}
		RenderSystem.disableBlend();
	}

	/** The two stains of the chosen pair, each in its own blood; null when no stains are loaded. */
	private GuiBlood.Mix mix() {
		float[][] stains = GuiBlood.gearStains();
		if (stains.length == 0) {
			// With no stains loaded, the gear is drawn without blood.
			return null;
		}
		GuiBlood.Mix mix = new GuiBlood.Mix(SIZE, SIZE);
		// Stains are stored in pairs, two per look.
		mix.add(stains[look * 2], SIZE, first, 0, 0, 1);
		mix.add(stains[look * 2 + 1], SIZE, second, 0, 0, 1);
		return mix;
	}
}
