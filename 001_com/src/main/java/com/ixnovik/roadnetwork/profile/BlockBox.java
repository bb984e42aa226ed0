/*
 * Holds an inclusive axis-aligned block region whose compact constructor rejects out-of-range or
 * inverted corners, and any box too large on one axis or in total volume. CANONICAL_ORDER orders
 * boxes by all six coordinates, and ProfileIdentity uses it as its last tie-breaker.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Comparator;

/** Inclusive Minecraft block bounds with a conservative input budget. */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public static final Comparator<BlockBox> CANONICAL_ORDER = Comparator
            .comparingInt(BlockBox::minX).thenComparingInt(BlockBox::minY)
            .thenComparingInt(BlockBox::minZ).thenComparingInt(BlockBox::maxX)
            .thenComparingInt(BlockBox::maxY).thenComparingInt(BlockBox::maxZ);

    public BlockBox {
        if (minX < -30_000_000 || maxX > 30_000_000
                || minZ < -30_000_000 || maxZ > 30_000_000
                || minY < -2_048 || maxY > 4_095
                || minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("invalid bounding box coordinates");
        }
        // Sizes are held as long so the volume product cannot overflow, since 4096 cubed is far
        // above the int range. A box of 4096 by 4096 by 4 equals the 67,108,864 cap and passes; a
        // depth of 5 fails.
        long width = (long) maxX - minX + 1L;
        long height = (long) maxY - minY + 1L;
        long depth = (long) maxZ - minZ + 1L;
        if (width > 4_096L
                || height > 4_096L
                || depth > 4_096L
                || width * height * depth > 67_108_864L) {
            throw new IllegalArgumentException("bounding box exceeds budget");
        }
    }

    /**
     * These int results cannot overflow, because the constructor has already limited each size to
     * at most 4096.
     */
    public int width() { return maxX - minX + 1; }
    public int height() { return maxY - minY + 1; }
    public int depth() { return maxZ - minZ + 1; }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }
}
