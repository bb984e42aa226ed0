/*
 * Describes an axis-aligned box of blocks with inclusive minimum and exclusive maximum corners. It
 * tests whether a position lies inside and gives the box a digest and a total ordering.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record JunctionProtectedVolume(int minimumX, int minimumY, int minimumZ,
                                      int maximumXExclusive, int maximumYExclusive,
                                      int maximumZExclusive)
        implements Comparable<JunctionProtectedVolume> {
    public JunctionProtectedVolume {
        // Every axis must span at least one block; a minimumX of 4 with a maximumXExclusive of 4
        // is empty and is rejected.
        if (minimumX >= maximumXExclusive || minimumY >= maximumYExclusive
                || minimumZ >= maximumZExclusive) {
            throw new IllegalArgumentException("empty junction protected volume");
        }
    }

    /**
     * The bounds are half-open: a box from y 60 to 62 holds y 60 and 61 but not 62, and the same
     * holds on x and z.
     */
    public boolean contains(RoadPosition position) {
        return position.x() >= minimumX && position.x() < maximumXExclusive
                && position.y() >= minimumY && position.y() < maximumYExclusive
                && position.z() >= minimumZ && position.z() < maximumZExclusive;
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-protected-volume:v1")
                .put(minimumX).put(minimumY).put(minimumZ).put(maximumXExclusive)
                .put(maximumYExclusive).put(maximumZExclusive).finish();
    }

    @Override
    public int compareTo(JunctionProtectedVolume other) {
        // Compares the six bounds lexicographically in declaration order; the result is zero only
        // when all six match, so the ordering agrees with record equality.
        int result = Integer.compare(minimumX, other.minimumX);
        if (result == 0) result = Integer.compare(minimumY, other.minimumY);
        if (result == 0) result = Integer.compare(minimumZ, other.minimumZ);
        if (result == 0) result = Integer.compare(maximumXExclusive, other.maximumXExclusive);
        if (result == 0) result = Integer.compare(maximumYExclusive, other.maximumYExclusive);
        if (result == 0) result = Integer.compare(maximumZExclusive, other.maximumZExclusive);
        return result;
    }
}
