// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.ModConfigSpec): typed config values with defaults, ranges and comments.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * NeoForge's spec reads and writes the file as a TOML config through NightConfig. This stub loads
 * from a map of dotted path to raw text, and builds the file text itself in write.
 */
public final class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void load(Map<String, String> file) {
        values.forEach((path, value) -> value.load(file.get(path)));
        loaded = true;
    }

    @Override
    public void unload() {
        loaded = false;
    }

    @Override
    public String write() {
        StringBuilder out = new StringBuilder();
        String section = "";
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) {
            String path = e.getKey();
            int dot = path.lastIndexOf('.');
            String s = dot < 0 ? "" : path.substring(0, dot);
            if (!s.equals(section)) {
                section = s;
                String c = comments.get(section);
                out.append('\n').append(c == null ? "" : c).append('[').append(section).append("]\n");
            }
            String c = comments.get(path);
            out.append(c == null ? "" : c).append(path.substring(dot + 1)).append(" = ").append(e.getValue().raw()).append('\n');
        }
        return out.toString();
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            StringBuilder c = new StringBuilder();
            for (String line : lines) {
                c.append("# ").append(line).append('\n');
            }
            comment = c.toString();
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                comments.put(String.join(".", currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            String path = currentPath.isEmpty() ? name : String.join(".", currentPath) + "." + name;
            if (values.putIfAbsent(path, value) != null) {
                throw new IllegalArgumentException("Config value " + path + " defined twice");
            }
            if (comment != null) {
                comments.put(path, comment);
                comment = null;
            }
            value.path = path;
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(name, new ConfigValue<>(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            values.values().forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;
        String path;
        ModConfigSpec spec;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        /**
         * Keeps the value in this object only, with no range or load check. NeoForge's set writes
         * into the loaded config and fails when no config is attached.
         */
        public void set(T newValue) {
            value = newValue;
        }

        /** Parses the file text of this value; an absent or invalid text gives the default. */
        @SuppressWarnings("unchecked")
        void load(String text) {
            T parsed = text == null ? null : (T) parse(text);
            value = parsed != null ? parsed : defaultValue;
        }

        Object parse(String text) {
            if (defaultValue instanceof String) {
                return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : null;
            }
            // A plain ConfigValue whose default is not a String therefore always loads its default
            // in this stub, while NeoForge reads any value type the TOML format holds.
            return null;
        }

        String raw() {
            T current = value != null ? value : defaultValue;
            return current instanceof String s ? "\"" + s + "\"" : String.valueOf(current);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        Object parse(String text) {
            return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return getAsBoolean();
        }

        public boolean isFalse() {
            return !getAsBoolean();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object parse(String text) {
            try {
                int v = Integer.parseInt(text.replace("_", ""));
                // An out-of-range number falls back to the default here, whereas NeoForge's range
                // correction clamps it to the nearer bound.
                return v >= min && v <= max ? v : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }
}
