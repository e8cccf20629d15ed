// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

public class ModConfigSpec {
    private final Config spec;
    private final Config values;
    private final List<ConfigValue<?>> all;
    private CommentedConfig loaded;

    private ModConfigSpec(Config spec, Config values, List<ConfigValue<?>> all) {
        this.spec = spec;
        this.values = values;
        this.all = all;
    }

    private static Config ordered() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public CommentedConfig getLoadedConfig() {
        return loaded;
    }

    /** Takes the values from a config (a TOML file, say), writing defaults and comments where a value is missing or wrong; null unloads. */
    public void acceptConfig(CommentedConfig config) {
        loaded = null;
        if (config == null) {
            for (ConfigValue<?> value : all) {
                value.reset();
            }
            return;
        }
        boolean corrected = false;
        for (ConfigValue<?> value : all) {
            corrected |= value.readFrom(config);
        }
        loaded = config;
        if (corrected) {
            save();
        }
    }

    public void save() {
        if (loaded instanceof FileConfig file) {
            file.save();
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final Object defaultValue;
        private final Predicate<Object> validator;

        ValueSpec(String comment, Object defaultValue, Predicate<Object> validator) {
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec[] owner;
        private final List<String> path;
        private final T defaultValue;
        private final ValueSpec valueSpec;
        private T value;

        ConfigValue(ModConfigSpec[] owner, List<String> path, T defaultValue, ValueSpec valueSpec) {
            this.owner = owner;
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.valueSpec = valueSpec;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * Gives the default until a config is loaded; NeoForge's ConfigValue throws an
         * IllegalStateException when read before then.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
            // With no loaded config the value only changes in memory; NeoForge's set fails a null
            // check instead.
            CommentedConfig config = owner[0] == null ? null : owner[0].loaded;
            if (config != null) {
                config.set(path, value);
            }
        }

        /** Turns a raw value read from a file into this kind, or null when it is not one. */
        Object convert(Object raw) {
            return raw;
        }

        void reset() {
            value = defaultValue;
        }

        @SuppressWarnings("unchecked")
        boolean readFrom(CommentedConfig config) {
            Object raw = convert(config.get(path));
            if (valueSpec.test(raw)) {
                value = (T) raw;
                return false;
            }
            // Every failing value falls back to the default, where NeoForge clamps a number
            // outside a defineInRange range to the nearest bound.
            value = defaultValue;
            config.set(path, defaultValue);
            if (valueSpec.getComment() != null) {
                config.setComment(path, valueSpec.getComment());
            }
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec[] owner, List<String> path, Boolean defaultValue, ValueSpec valueSpec) {
            super(owner, path, defaultValue, valueSpec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec[] owner, List<String> path, Integer defaultValue, ValueSpec valueSpec) {
            super(owner, path, defaultValue, valueSpec);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.longValue() == n.intValue() ? n.intValue() : raw;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(ModConfigSpec[] owner, List<String> path, Long defaultValue, ValueSpec valueSpec) {
            super(owner, path, defaultValue, valueSpec);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Integer || raw instanceof Long ? ((Number) raw).longValue() : raw;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec[] owner, List<String> path, Double defaultValue, ValueSpec valueSpec) {
            super(owner, path, defaultValue, valueSpec);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : raw;
        }
    }

    public static class Builder {
        private final Config spec = ordered();
        private final Config values = ordered();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private final ModConfigSpec[] owner = new ModConfigSpec[1];
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            // The pending comment is discarded; NeoForge's push turns it into the comment of the
            // new section.
            comment = null;
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            ValueSpec valueSpec = spec(name, defaultValue, v -> v instanceof Boolean);
            return add(new BooleanValue(owner, path(name), defaultValue, valueSpec));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            ValueSpec valueSpec = spec(name, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
            return add(new IntValue(owner, path(name), defaultValue, valueSpec));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            ValueSpec valueSpec = spec(name, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
            return add(new DoubleValue(owner, path(name), defaultValue, valueSpec));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            ValueSpec valueSpec = spec(name, defaultValue,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator));
            return add(new ConfigValue<List<? extends T>>(owner, path(name), List.copyOf(defaultValue), valueSpec));
        }

        public ModConfigSpec build() {
            if (owner[0] != null) {
                throw new IllegalStateException("build() called twice");
            }
            owner[0] = new ModConfigSpec(spec, values, List.copyOf(all));
            return owner[0];
        }

        /**
         * A dotted name stays a single key here; NeoForge splits names on dots into nested levels.
         */
        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private ValueSpec spec(String name, Object defaultValue, Predicate<Object> validator) {
            ValueSpec valueSpec = new ValueSpec(comment, defaultValue, validator);
            comment = null;
            spec.set(path(name), valueSpec);
            return valueSpec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.set(value.getPath(), value);
            all.add(value);
            return value;
        }
    }
}
