// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private static final ValueSet<Boolean> BOOLEAN_VALUES = (option, x, y, width) -> {
        Button button = Button.builder(option.message(), b -> {
            option.set(!option.get());
            b.setMessage(option.message());
            b.setTooltip(option.tooltip.apply(option.get()));
        }).bounds(x, y, width, 20).build();
        button.setTooltip(option.tooltip.apply(option.get()));
        return button;
    };

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
            boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, value) -> Options.genericValueLabel(caption, Component.translatable(value ? "options.on" : "options.off")),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return values.createButton(this, x, y, width);
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        // Takes any value, while the game's set first validates it against the value set, using
        // the initial value in place of an invalid one, and only then compares and calls the
        // update.
        if (!Objects.equals(value, newValue)) {
            value = newValue;
            onValueUpdate.accept(newValue);
        }
    }

    private Component message() {
        return toString.toString(caption, value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    @FunctionalInterface
    public interface ValueSet<T> {
        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public AbstractWidget createButton(OptionInstance<Integer> option, int x, int y, int width) {
            int span = Math.max(1, maxInclusive - minInclusive);
            AbstractSliderButton slider = new AbstractSliderButton(x, y, width, 20, option.message(),
                    (option.get() - minInclusive) / (double) span) {
                @Override
                protected void updateMessage() {
                    setMessage(option.message());
                }

                @Override
                protected void applyValue() {
                    option.set(minInclusive + (int) Math.round(value * span));
                }
            };
            slider.setTooltip(option.tooltip.apply(option.get()));
            return slider;
        }
    }
}
