// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.component.BlockItemStateProperties): block-state values an item carries.
package net.minecraft.world.item.component;

import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> next = new TreeMap<>(properties);
        next.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(next);
    }

    public <T extends Comparable<T>> T get(Property<T> property) {
        String value = properties.get(property.getName());
        return value == null ? null : property.getValue(value).orElse(null);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /** The state with each carried value that the state has and can parse set. */
    public BlockState apply(BlockState state) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            result = set(result, property);
        }
        return result;
    }

    private <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property) {
        String value = properties.get(property.getName());
        return value == null ? state : property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
