/*
 * Checks cluster size and radius against profile limits: one member needs radius zero, and any
 * larger cluster needs a positive radius.
 */
package com.ixnovik.roadnetwork.profile;

public record ClusterConstraints(int memberCount, int radiusBlocks) {
    public ClusterConstraints {
        if (memberCount < 1 || memberCount > ProfileLimits.MAX_CLUSTER_MEMBERS
                || radiusBlocks < 0 || radiusBlocks > ProfileLimits.MAX_CLUSTER_RADIUS_BLOCKS
                || (memberCount == 1) != (radiusBlocks == 0)) throw new IllegalArgumentException("invalid cluster constraints");
    }
}
