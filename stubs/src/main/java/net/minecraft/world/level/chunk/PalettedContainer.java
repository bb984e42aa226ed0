// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.PalettedContainer): a cube of values (4 for biomes, 16 for blocks) stored plainly.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

/**
 * Keeps values in a plain array with no palette, and writes skip the concurrent-access check
 * Minecraft's container makes.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, initial);
    }

    private PalettedContainer(int size, Object[] values) {
        this.size = size;
        this.values = values;
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(size, values.clone());
    }
}
