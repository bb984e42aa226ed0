/*
 * Four horizontal grid directions, each with its unit X and Z step; turning walks the clockwise
 * declaration order, so opposite is two quarter turns.
 */
package de.quavero.settlements.runtime.planner;

/** Horizontal grid direction; declaration order is clockwise from north. */
public enum CardinalDirection {
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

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

    public CardinalDirection opposite() {
        return rotateClockwise(2);
    }

    public CardinalDirection rotateClockwise(int quarterTurns) {
        // floorMod keeps negative turns in range: WEST (ordinal 3) turned by -1 gives ordinal 2,
        // SOUTH.
        return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
    }
}
