/*
 * Fixes the block distances that junction planning is held to and derives a digest over them,
 * which JunctionPlan records alongside its own digest. The constructor requires every distance to
 * be positive and the vertical separation cap to be at least the minimum vertical clearance.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record JunctionPolicy(int minimumVehicleClearanceBlocks,
                             int minimumPedestrianClearanceBlocks,
                             int minimumVerticalClearanceBlocks,
                             int maximumVerticalSeparationBlocks,
                             int mainTurnRadiusBlocks,
                             int secondaryTurnRadiusBlocks,
                             int trailTurnRadiusBlocks,
                             int maximumApproachDistanceBlocks,
                             int maximumFootprintRadiusBlocks) {
    public JunctionPolicy {
        if (minimumVehicleClearanceBlocks <= 0 || minimumPedestrianClearanceBlocks <= 0
                || minimumVerticalClearanceBlocks <= 0
                || maximumVerticalSeparationBlocks < minimumVerticalClearanceBlocks
                || mainTurnRadiusBlocks <= 0 || secondaryTurnRadiusBlocks <= 0
                || trailTurnRadiusBlocks <= 0 || maximumApproachDistanceBlocks <= 0
                || maximumFootprintRadiusBlocks <= 0) {
            throw new IllegalArgumentException("invalid junction policy");
        }
    }

    public static JunctionPolicy defaults() {
        return new JunctionPolicy(5, 3, 5, 32, 8, 5, 2, 128, 32);
    }

    /**
     * Maps a road class to its turn radius. With the defaults, MAIN gives 8, SECONDARY 5 and TRAIL
     * 2, while NONE throws because it has no junction.
     */
    public int requiredTurnRadius(RoadClass roadClass) {
        return switch (roadClass) {
            case MAIN -> mainTurnRadiusBlocks;
            case SECONDARY -> secondaryTurnRadiusBlocks;
            case TRAIL -> trailTurnRadiusBlocks;
            case NONE -> throw new IllegalArgumentException("NONE has no junction radius");
        };
    }

    public String rootSha256() {
        // Hashes the components in declaration order, so reordering these puts changes every
        // policy digest and therefore every plan digest.
        return new CanonicalSha256("dtc-road-network:junction-policy:v1")
                .put(minimumVehicleClearanceBlocks).put(minimumPedestrianClearanceBlocks)
                .put(minimumVerticalClearanceBlocks).put(maximumVerticalSeparationBlocks)
                .put(mainTurnRadiusBlocks).put(secondaryTurnRadiusBlocks)
                .put(trailTurnRadiusBlocks).put(maximumApproachDistanceBlocks)
                .put(maximumFootprintRadiusBlocks).finish();
    }
}
