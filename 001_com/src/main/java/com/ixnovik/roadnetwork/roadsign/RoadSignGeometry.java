package com.ixnovik.roadnetwork.roadsign;

import net.minecraft.core.Direction;

/** Where a sign's columns stand in the world. */
public final class RoadSignGeometry {

    /** Below this yaw the plate is treated as square-on. */
    public static final float MIN_YAW = 1.0F;

    private RoadSignGeometry() {
    }

    public static boolean angled(float yaw) {
        // A yaw under 1 degree either way counts as straight.
        return Math.abs(yaw) >= MIN_YAW;
    }

    /** The block column of a board column, relative to the master. */
    public static int[] cell(int originX, int originZ, Direction facing, float yaw, int column) {
        if (!angled(yaw)) {
            // Straight boards run counter-clockwise of the facing. Facing north, columns step
            // west, one block in x each.
            Direction right = facing.getCounterClockWise();
            return new int[] {originX + right.getStepX() * column, originZ + right.getStepZ() * column};
        }
        // An angled board places the column along its turned axis.
        return column(originX, originZ, facing, yaw, column, 0.0);
    }

    /**
     * Where a point lies when the whole board is turned by its facing plus yaw, snapped to the block
     * grid.
     */
    public static int[] column(int originX, int originZ, Direction facing, float yaw, double along, double across) {
        // Offsets are taken from the block centre and floored. Facing south (0 degrees) with yaw
        // 30 and along 2 gives x + floor(0.5 + 1.73) = x + 2 and z + floor(0.5 + 1.0) = z + 1.
        double radians = Math.toRadians(facing.toYRot() + yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new int[] {
            (int) Math.floor(originX + 0.5 + along * cos - across * sin),
            (int) Math.floor(originZ + 0.5 + along * sin + across * cos)
        };
    }
}
