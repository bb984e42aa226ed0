/*
 * Describes an integer world box with inclusive minimums and exclusive maximums, rejects empty
 * boxes, tests whether a block lies inside, and gives a total order so volumes can be sorted.
 */
package com.ixnovik.roadnetwork.materialization;

/**
 * A closed-open world box: minimums are inclusive, maximums are exclusive.
 */
public record ProtectedVolume(
        int minimumX,
        int minimumY,
        int minimumZ,
        int maximumXExclusive,
        int maximumYExclusive,
        int maximumZExclusive) implements Comparable<ProtectedVolume> {
    /**
     * Each axis needs a minimum strictly below its maximum; minimum 5 and maximum 6 is a one-block
     * span, while 5 and 5 is rejected.
     */
    public ProtectedVolume {
        if (minimumX >= maximumXExclusive
                || minimumY >= maximumYExclusive
                || minimumZ >= maximumZExclusive) {
            throw new IllegalArgumentException("EMPTY_PROTECTED_VOLUME");
        }
    }

    /**
     * With minimum 0 and maximum 16 on an axis, 15 is inside and 16 is not.
     */
    public boolean contains(final int x, final int y, final int z) {
        return x >= minimumX && x < maximumXExclusive
                && y >= minimumY && y < maximumYExclusive
                && z >= minimumZ && z < maximumZExclusive;
    }

    /**
     * Compares the three minimums in X, Y, Z order, then the three maximums, so volumes that
     * compare as equal have all six components equal.
     */
    @Override
    public int compareTo(final ProtectedVolume other) {
        int result = Integer.compare(minimumX, other.minimumX);
        if (result == 0) {
            result = Integer.compare(minimumY, other.minimumY);
        }
        if (result == 0) {
            result = Integer.compare(minimumZ, other.minimumZ);
        }
        if (result == 0) {
            result = Integer.compare(maximumXExclusive, other.maximumXExclusive);
        }
        if (result == 0) {
            result = Integer.compare(maximumYExclusive, other.maximumYExclusive);
        }
        if (result == 0) {
            result = Integer.compare(maximumZExclusive, other.maximumZExclusive);
        }
        return result;
    }
}
