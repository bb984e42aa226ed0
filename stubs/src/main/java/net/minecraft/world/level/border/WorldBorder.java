// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.border.WorldBorder): the square border around the world's centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getMinX() {
        // These four edges are not clamped here, unlike Minecraft, which keeps each edge within
        // plus or minus the border's absolute maximum size.
        return centerX - size / 2.0;
    }

    public double getMaxX() {
        return centerX + size / 2.0;
    }

    public double getMinZ() {
        return centerZ - size / 2.0;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0;
    }

    public boolean isWithinBounds(net.minecraft.world.level.ChunkPos pos) {
        return pos.getMaxBlockX() + 1 > getMinX() && pos.getMinBlockX() < getMaxX()
                && pos.getMaxBlockZ() + 1 > getMinZ() && pos.getMinBlockZ() < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
