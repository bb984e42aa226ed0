/*
 * Planning-grid cell with a one-step neighbour and an x-then-z ordering, which sorted road and
 * plot lists rely on.
 */
package de.quavero.settlements.runtime.planner;

/** A cell of the settlement planning grid. */
public record GridPos(int x, int z) implements Comparable<GridPos> {
    public GridPos offset(CardinalDirection direction) {
        // addExact throws on int overflow instead of wrapping.
        return new GridPos(Math.addExact(x, direction.stepX()), Math.addExact(z, direction.stepZ()));
    }

    @Override
    public int compareTo(GridPos other) {
        int byX = Integer.compare(x, other.x);
        return byX != 0 ? byX : Integer.compare(z, other.z);
    }
}
