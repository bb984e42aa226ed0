// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.CarvingMask): the positions of a chunk carvers have already cut, plus an extra test.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;
    private Mask additionalMask = (x, y, z) -> false;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    public void setAdditionalMask(Mask additionalMask) {
        this.additionalMask = additionalMask;
    }

    private int index(int x, int y, int z) {
        return x & 15 | (z & 15) << 4 | y - minY << 8;
    }

    public void set(int x, int y, int z) {
        mask.set(index(x, y, z));
    }

    /** Whether a carver must skip this local position. */
    public boolean get(int x, int y, int z) {
        return additionalMask.test(x, y, z) || mask.get(index(x, y, z));
    }

    public interface Mask {
        boolean test(int x, int y, int z);
    }
}
