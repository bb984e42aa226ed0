// Stand-in for Minecraft 1.21.1 (net.minecraft.util.StaticCache2D): a square of values around a centre.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final Object[] cache;

    /** The (2 range + 1)^2 values around the centre, each made once by the initializer. */
    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        int minX = centerX - range;
        int minZ = centerZ - range;
        int size = 2 * range + 1;
        return new StaticCache2D<>(minX, minZ, size, size, initializer);
    }

    private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.cache = new Object[sizeX * sizeZ];
        for (int x = minX; x < minX + sizeX; x++) {
            for (int z = minZ; z < minZ + sizeZ; z++) {
                cache[getIndex(x, z)] = initializer.get(x, z);
            }
        }
    }

    public void forEach(java.util.function.Consumer<T> consumer) {
        for (Object value : cache) {
            consumer.accept(cast(value));
        }
    }

    public T get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        }
        return cast(cache[getIndex(x, z)]);
    }

    public boolean contains(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        return dx >= 0 && dx < sizeX && dz >= 0 && dz < sizeZ;
    }

    @Override
    public String toString() {
        return "StaticCache2D[" + minX + ", " + minZ + ", " + (minX + sizeX) + ", " + (minZ + sizeZ) + "]";
    }

    @SuppressWarnings("unchecked")
    private T cast(Object value) {
        return (T) value;
    }

    private int getIndex(int x, int z) {
        return (x - minX) * sizeZ + (z - minZ);
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
