package com.ixnovik.roadnetwork.gateway;

/**
 * Outward direction of a city gateway; the same constants as the contract's direction, which the
 * importer maps by name. North is negative z, east positive x.
 */
public enum GatewayDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    GatewayDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int stepX() {
        return stepX;
    }

    public int stepZ() {
        return stepZ;
    }
}
