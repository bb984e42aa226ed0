package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;

/** Inclusive world block bounds of a settlement, POI, room or area. */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public BlockBox {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("invalid block box");
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean contains(BlockPos position) {
        return contains(position.getX(), position.getY(), position.getZ());
    }

    /** The middle block of the box (rounded down). */
    public BlockPos center() {
        return new BlockPos(Math.floorDiv(minX + maxX, 2), Math.floorDiv(minY + maxY, 2), Math.floorDiv(minZ + maxZ, 2));
    }

    /** Squared horizontal distance from the box to the position; 0 inside the column. */
    public long horizontalDistanceSquared(BlockPos position) {
        long dx = Math.max(0L, Math.max((long) minX - position.getX(), (long) position.getX() - maxX));
        long dz = Math.max(0L, Math.max((long) minZ - position.getZ(), (long) position.getZ() - maxZ));
        return dx * dx + dz * dz;
    }
}
