/*
 * Budget and cost weights for one corridor request, with every field checked against fixed hard
 * caps when the record is built. defaults supplies a valid preset, and rootSha256 hashes all
 * nineteen fields in declared order under a fixed domain tag, so equal limits give equal digests.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounded fail-closed budget for one coarse-cost corridor request. */
public record CoarseCorridorLimits(
        int maxExpandedStates,
        int maxNeighbourChecks,
        int maxQueuedStates,
        int maxPathCells,
        int maxRouteLengthBlocks,
        int maxAlternativeLengthPermille,
        int maxRoadGradePermille,
        int maxTrailGradePermille,
        int maxBridgeLengthBlocks,
        int maxTunnelLengthBlocks,
        int maxBearingHeightDifferenceBlocks,
        int minimumBridgeClearanceBlocks,
        int minimumTunnelCoverBlocks,
        int maxInterventionCells,
        long lengthWeight,
        long elevationWeight,
        long interventionWeight,
        long bridgeWeight,
        long tunnelWeight) {
    public static final int HARD_MAX_EXPANDED_STATES = 1_000_000;
    public static final int HARD_MAX_NEIGHBOUR_CHECKS = 8_000_000;
    public static final int HARD_MAX_QUEUED_STATES = 2_000_000;
    public static final int HARD_MAX_PATH_CELLS = 8_192;
    public static final int HARD_MAX_ROUTE_LENGTH_BLOCKS = 1_000_000;
    public static final int HARD_MAX_ALTERNATIVE_LENGTH_PERMILLE = 5_000;
    public static final int HARD_MAX_BRIDGE_LENGTH_BLOCKS = 4_096;
    public static final int HARD_MAX_TUNNEL_LENGTH_BLOCKS = 512;
    public static final int HARD_MAX_BEARING_HEIGHT_DIFFERENCE_BLOCKS = 64;
    public static final int HARD_MAX_INTERVENTION_CELLS = 4_000_000;
    public static final long HARD_MAX_WEIGHT = 1_000_000_000L;

    public CoarseCorridorLimits {
        // Any single bad field rejects the whole record with one code. The alternative length must
        // be at least 1000 permille, the trail grade may not be below the road grade, path cells
        // need at least 2, and only lengthWeight must be strictly positive while the other four
        // weights may be zero.
        if (maxExpandedStates <= 0 || maxExpandedStates > HARD_MAX_EXPANDED_STATES
                || maxNeighbourChecks <= 0 || maxNeighbourChecks > HARD_MAX_NEIGHBOUR_CHECKS
                || maxQueuedStates <= 0 || maxQueuedStates > HARD_MAX_QUEUED_STATES
                || maxPathCells < 2 || maxPathCells > HARD_MAX_PATH_CELLS
                || maxRouteLengthBlocks <= 0 || maxRouteLengthBlocks > HARD_MAX_ROUTE_LENGTH_BLOCKS
                || maxAlternativeLengthPermille < 1_000
                || maxAlternativeLengthPermille > HARD_MAX_ALTERNATIVE_LENGTH_PERMILLE
                || maxRoadGradePermille <= 0 || maxRoadGradePermille > 1_000
                || maxTrailGradePermille < maxRoadGradePermille || maxTrailGradePermille > 1_000
                || maxBridgeLengthBlocks <= 0 || maxBridgeLengthBlocks > HARD_MAX_BRIDGE_LENGTH_BLOCKS
                || maxTunnelLengthBlocks <= 0 || maxTunnelLengthBlocks > HARD_MAX_TUNNEL_LENGTH_BLOCKS
                || maxBearingHeightDifferenceBlocks < 0
                || maxBearingHeightDifferenceBlocks > HARD_MAX_BEARING_HEIGHT_DIFFERENCE_BLOCKS
                || minimumBridgeClearanceBlocks < 2 || minimumBridgeClearanceBlocks > 12
                || minimumTunnelCoverBlocks < 2 || minimumTunnelCoverBlocks > 16
                || maxInterventionCells < 0 || maxInterventionCells > HARD_MAX_INTERVENTION_CELLS
                || lengthWeight <= 0 || lengthWeight > HARD_MAX_WEIGHT
                || !weight(elevationWeight) || !weight(interventionWeight)
                || !weight(bridgeWeight) || !weight(tunnelWeight)) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_LIMITS");
        }
    }

    /**
     * Arguments follow the record's component order. Path cells (8,192), bridge length (4,096) and
     * tunnel length (512) sit exactly at their hard caps, and both grades are set to the 1000
     * permille ceiling, which satisfies trail grade being at least road grade.
     */
    public static CoarseCorridorLimits defaults() {
        return new CoarseCorridorLimits(
                100_000,
                800_000,
                200_000,
                8_192,
                250_000,
                1_750,
                1_000,
                1_000,
                4_096,
                512,
                16,
                5,
                6,
                1_000_000,
                1_000,
                50,
                25,
                2_500,
                4_000);
    }

    /**
     * The put order defines the digest, so reordering the calls or adding a component changes
     * every root produced; the domain string keeps these digests apart from hashes of other record
     * types.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:coarse-corridor-limits:v1")
                .put(maxExpandedStates)
                .put(maxNeighbourChecks)
                .put(maxQueuedStates)
                .put(maxPathCells)
                .put(maxRouteLengthBlocks)
                .put(maxAlternativeLengthPermille)
                .put(maxRoadGradePermille)
                .put(maxTrailGradePermille)
                .put(maxBridgeLengthBlocks)
                .put(maxTunnelLengthBlocks)
                .put(maxBearingHeightDifferenceBlocks)
                .put(minimumBridgeClearanceBlocks)
                .put(minimumTunnelCoverBlocks)
                .put(maxInterventionCells)
                .put(lengthWeight)
                .put(elevationWeight)
                .put(interventionWeight)
                .put(bridgeWeight)
                .put(tunnelWeight)
                .finish();
    }

    /**
     * Non-length weights may be zero, which is how a cost term can be switched off while still
     * passing validation.
     */
    private static boolean weight(long value) {
        return value >= 0L && value <= HARD_MAX_WEIGHT;
    }
}
