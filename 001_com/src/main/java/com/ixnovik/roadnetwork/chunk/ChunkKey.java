/*
 * Maps block coordinates to the 16-by-16 chunk that contains them and orders chunks by x, then z.
 */
package com.ixnovik.roadnetwork.chunk;

/** 16x16 block chunk, addressed by chunk coordinates. */
public record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
    /**
     * floorDiv rounds down: block -1 gives chunk -1, block 15 gives 0.
     */
    public static ChunkKey containing(int blockX, int blockZ) {
        return new ChunkKey(Math.floorDiv(blockX, 16),
                Math.floorDiv(blockZ, 16));
    }

    @Override
    public int compareTo(ChunkKey other) {
        int byX = Integer.compare(x, other.x);
        return byX != 0 ? byX : Integer.compare(z, other.z);
    }
}
