// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.PalettedContainerRO): a read-only 3D grid of values.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
