package com.ixnovik.roadnetwork.materialization.vehicle;

/**
 * Cardinal travel heading between two adjacent corridor stations. The ordinal is persisted by the
 * vehicle codecs, so the order is fixed. North is negative z, east positive x.
 */
public enum VehicleTravelDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int deltaX;
    private final int deltaZ;

    VehicleTravelDirection(int deltaX, int deltaZ) {
        this.deltaX = deltaX;
        this.deltaZ = deltaZ;
    }

    public int deltaX() {
        return deltaX;
    }

    public int deltaZ() {
        return deltaZ;
    }

    /** The direction of a one-block cardinal step, or null for a zero or diagonal step. */
    public static VehicleTravelDirection fromUnitStep(int dx, int dz) {
        for (VehicleTravelDirection direction : values()) {
            if (direction.deltaX == dx && direction.deltaZ == dz) {
                return direction;
            }
        }
        return null;
    }
}
