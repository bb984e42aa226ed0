// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component.DataComponentMap): an immutable map of data components.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DataComponentMap {
    /** Each component under its registered id, its value written with the type's codec. */
    public static final com.mojang.serialization.Codec<DataComponentMap> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(DataComponentMap input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : input.values.entrySet()) {
                net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                @SuppressWarnings("unchecked")
                com.mojang.serialization.Codec<Object> codec = (com.mojang.serialization.Codec<Object>) entry.getKey().codec();
                // A component without a codec fails the whole encode here with an error, while the
                // game leaves transient components out of the saved map instead of failing.
                if (id == null || codec == null) {
                    return com.mojang.serialization.DataResult.error(() -> "Component " + entry.getKey() + " cannot be saved");
                }
                com.mojang.serialization.DataResult<T> value = codec.encodeStart(ops, entry.getValue());
                if (value.error().isPresent()) {
                    return value;
                }
                entries.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return java.util.Objects.equals(prefix, ops.empty()) ? com.mojang.serialization.DataResult.success(ops.createMap(entries))
                    : ops.mergeToMap(prefix, entries);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<DataComponentMap, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(stream -> {
                Map<DataComponentType<?>, Object> decoded = new LinkedHashMap<>();
                for (com.mojang.datafixers.util.Pair<T, T> entry : stream.toList()) {
                    String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(key);
                    DataComponentType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.codec() == null) {
                        return com.mojang.serialization.DataResult.error(() -> "Unknown or unsaved component " + key);
                    }
                    com.mojang.serialization.DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.error().isPresent()) {
                        return com.mojang.serialization.DataResult.error(() -> "Component " + key + ": " + value.error().get().message());
                    }
                    decoded.put(type, value.getOrThrow());
                }
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(new DataComponentMap(decoded), ops.empty()));
            });
        }
    };

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    /** A read-only view over the given map (the stack's own components). */
    public static DataComponentMap of(Map<DataComponentType<?>, Object> values) {
        return new DataComponentMap(values);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        Object value = values.get(type);
        return value == null ? fallback : (T) value;
    }

    public Set<DataComponentType<?>> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public Builder addAll(DataComponentMap map) {
            values.putAll(map.values);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(values);
        }
    }
}
