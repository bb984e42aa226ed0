// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.properties.Property): a named block-state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * equals and hashCode are not overridden here, so two properties are equal only when they are the
 * same object; Minecraft's compare name, value class and possible values, so a fresh
 * IntegerProperty.create("age", 0, 3) equals AGE_3 there but not here.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    /** This property's value in the given state. */
    public Value<T> value(net.minecraft.world.level.block.state.StateHolder<?, ?> holder) {
        return new Value<>(this, holder.getValue(this));
    }

        public Stream<Value<T>> getAllValues() {
        return getPossibleValues().stream().map(this::value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        @Override
        public String toString() {
            return property.getName() + "=" + property.getName(value);
        }
    }
}
