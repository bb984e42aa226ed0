// Stand-in for Minecraft 1.21.1 (net.minecraft.core.component.DataComponentType): the key of one kind of data on an item stack.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    /** A transient component is never saved; the stand-in's components are all saved. */
    default boolean isTransient() {
        return false;
    }

    /** The codec that saves the component's value; null where the stand-in has none, so it cannot be saved. */
    default com.mojang.serialization.Codec<T> codec() {
        return null;
    }
}
