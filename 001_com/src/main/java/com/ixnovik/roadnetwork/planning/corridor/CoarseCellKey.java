/*
 * Lattice cell coordinate ordered by x, then z, with each axis limited to plus or minus
 * 60,000,000.
 */
package com.ixnovik.roadnetwork.planning.corridor;

/** Integer location on the deterministic coarse-cost corridor lattice. */
public record CoarseCellKey(int x, int z) implements Comparable<CoarseCellKey> {
    public static final int HARD_ABSOLUTE_GRID_COORDINATE = 60_000_000;

    public CoarseCellKey {
        // The long cast matters because Math.abs(Integer.MIN_VALUE) stays negative as an int and
        // would slip past the limit; as a long it is 2,147,483,648 and is rejected.
        if (Math.abs((long) x) > HARD_ABSOLUTE_GRID_COORDINATE
                || Math.abs((long) z) > HARD_ABSOLUTE_GRID_COORDINATE) {
            throw new IllegalArgumentException("COARSE_GRID_COORDINATE_LIMIT");
        }
    }

    @Override
    public int compareTo(CoarseCellKey other) {
        // Orders by x first and uses z only to break ties, so (1, 9) sorts before (2, 0).
        int cmp = Integer.compare(x, other.x);
        return cmp != 0 ? cmp : Integer.compare(z, other.z);
    }
}
