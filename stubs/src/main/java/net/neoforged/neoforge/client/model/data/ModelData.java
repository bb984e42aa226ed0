// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.model.data.ModelData): immutable per-position data a model hands from getModelData to getQuads.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    public Builder derive() {
        return new Builder(properties);
    }

    public static Builder builder() {
        return new Builder(Map.of());
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> from) {
            this.properties = new IdentityHashMap<>(from);
        }

        /**
         * Stores the value with no check. NeoForge's builder first tests the value against the
         * property's predicate and throws when that test fails.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(properties);
        }
    }
}
