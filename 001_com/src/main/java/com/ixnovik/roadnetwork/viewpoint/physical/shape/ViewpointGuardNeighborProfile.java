/*
 * Records, for one guard barrier, which cardinal sides need a neighbor at three relative heights,
 * each as a 4-bit mask. The constructor rejects negative masks or any bit outside ALL. Each query
 * accepts exactly one cardinal bit and tests it against its mask, and rootSha256 hashes the three
 * masks in down, level, up order.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Cardinal neighbor requirements of one guard barrier, one level down, level,
 * and one level up.  Masks contain only the {@code NORTH|EAST|SOUTH|WEST} bits.
 */
public record ViewpointGuardNeighborProfile(
        int downOneMask,
        int levelMask,
        int upOneMask) {
    public static final int NORTH = 1;
    public static final int EAST = 2;
    public static final int SOUTH = 4;
    public static final int WEST = 8;
    /**
     * Equals 15; any mask must be a subset of these four bits.
     */
    private static final int ALL = NORTH | EAST | SOUTH | WEST;

    public ViewpointGuardNeighborProfile {
        if (invalid(downOneMask) || invalid(levelMask) || invalid(upOneMask)) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_GUARD_NEIGHBOR_MASK");
        }
    }

    public boolean downOne(int directionBit) {
        requireCardinalBit(directionBit);
        return (downOneMask & directionBit) != 0;
    }

    public boolean level(int directionBit) {
        requireCardinalBit(directionBit);
        return (levelMask & directionBit) != 0;
    }

    public boolean upOne(int directionBit) {
        requireCardinalBit(directionBit);
        return (upOneMask & directionBit) != 0;
    }

    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-guard-neighbor-profile:v1")
                .put(downOneMask).put(levelMask).put(upOneMask).finish();
    }

    private static boolean invalid(int mask) {
        // Mask 5 (NORTH|SOUTH) passes, while 16 fails because a bit lies outside ALL.
        return mask < 0 || (mask & ~ALL) != 0;
    }

    private static void requireCardinalBit(int directionBit) {
        // Combined values are refused, so 3 (NORTH|EAST) throws instead of testing two sides at
        // once.
        if (directionBit != NORTH && directionBit != EAST
                && directionBit != SOUTH && directionBit != WEST) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_GUARD_CARDINAL_BIT");
        }
    }
}
