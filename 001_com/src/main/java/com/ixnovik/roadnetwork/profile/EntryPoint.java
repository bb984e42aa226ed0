/*
 * Describes a road entry by its center block, facing and width. It checks whether the entry sits
 * on the matching face of a BlockBox with every entry block inside that face's span.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;

/** Integer entry declaration. */
public record EntryPoint(int x, int y, int z,
                         EntryOrientation orientation, int width) {
    public EntryPoint {
        Objects.requireNonNull(orientation, "orientation");
        if (x < -30_000_000 || x > 30_000_000
                || z < -30_000_000 || z > 30_000_000
                || y < -2_048 || y > 4_095) {
            throw new IllegalArgumentException("entry coordinate outside hard bounds");
        }
        if (width < 1 || width > 32) {
            throw new IllegalArgumentException("entry width outside hard bounds");
        }
    }

    public boolean isExactOutwardFaceOf(BlockBox box) {
        Objects.requireNonNull(box, "box");
        if (!box.contains(x, y, z)) {
            return false;
        }
        // Offsets of the first and last entry block relative to the center coordinate.
        int start = -(width / 2);
        int end = start + width - 1;
        // NORTH and WEST must lie on the min face and SOUTH and EAST on the max face. The span is
        // checked along the other horizontal axis.
        return switch (orientation) {
            case NORTH -> z == box.minZ()
                    && x + start >= box.minX() && x + end <= box.maxX();
            case SOUTH -> z == box.maxZ()
                    && x + start >= box.minX() && x + end <= box.maxX();
            case WEST -> x == box.minX()
                    && z + start >= box.minZ() && z + end <= box.maxZ();
            case EAST -> x == box.maxX()
                    && z + start >= box.minZ() && z + end <= box.maxZ();
        };
    }
}
