/*
 * Mixin on every AbstractWidget. Right after renderWidget returns, it passes the widget's bounds,
 * its active flag and its alpha to BloodWidgets.splatter, so anything drawn there lands on top of
 * the widget.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.client.BloodWidgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stains over a visible widget once it has drawn itself; BloodWidgets.splatter draws them on blood-styled screens only. */
@Mixin(AbstractWidget.class)
public abstract class WidgetBloodMixin {
    /**
     * Shadowed widget fields, read when the widget draws and passed to splatter unchanged.
     */
    @Shadow public boolean active;
    @Shadow protected float alpha;

    /**
     * Shadowed getters for the widget's position and size, as render sees them at that moment.
     */
    @Shadow public abstract int getX();

    @Shadow public abstract int getY();

    @Shadow public abstract int getWidth();

    @Shadow public abstract int getHeight();

    /**
     * Shift AFTER places the call just past renderWidget, so the stains draw over the widget body
     * rather than under it.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/gui/components/AbstractWidget;renderWidget(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"))
    private void bloodmarks$stains(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        BloodWidgets.splatter(graphics, getX(), getY(), getWidth(), getHeight(), active, alpha);
    }
}
