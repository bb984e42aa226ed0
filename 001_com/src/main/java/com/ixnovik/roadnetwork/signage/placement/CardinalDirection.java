package com.ixnovik.roadnetwork.signage.placement;

/**
 * Horizontal direction of sign travel and facing. The ordinal is persisted as an unsigned byte, so
 * the order is fixed. North is negative z, east positive x; "right" is the right-hand side of a
 * traveller heading this way.
 */
public enum CardinalDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    CardinalDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int stepX() {
        return stepX;
    }

    public int stepZ() {
        return stepZ;
    }

    public int rightX() {
        return -stepZ;
    }

    public int rightZ() {
        return stepX;
    }

    public CardinalDirection opposite() {
        return values()[(ordinal() + 2) % 4];
    }
}
