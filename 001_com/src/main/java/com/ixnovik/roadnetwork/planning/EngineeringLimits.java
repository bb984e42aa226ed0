/*
 * Carries a fixed set of numeric limits for routes, grades, bridges, tunnels and cost, and refuses
 * to create any combination that breaks its range rules.
 */
package com.ixnovik.roadnetwork.planning;

/** Hard engineering limits, validated on construction. */
public record EngineeringLimits(
        long maxRouteLengthBlocks,
        int maxRoadGradePermille,
        int maxTrailGradePermille,
        int maxAlternativeLengthPermille,
        int maxInterventionCells,
        int maxBridgeLengthBlocks,
        int maxUnsupportedBridgeSpanBlocks,
        int maxBearingHeightDifferenceBlocks,
        int minimumBridgeClearanceBlocks,
        int maxTunnelLengthBlocks,
        int maxTunnelGradePermille,
        int minimumTunnelCoverBlocks,
        long maxAcceptedCost) {
    /**
     * The compact constructor runs its check before the fields are assigned, so no instance with
     * out-of-range values can exist.
     */
    public EngineeringLimits {
        // Zero is allowed for intervention cells, bearing difference, clearance and cover. The
        // alternative-length permille must be at least 1000, that is 1.0 times. The unsupported
        // span may equal the bridge length (12 and 12 passes) but not exceed it (13 and 12 fails).
        if (maxRouteLengthBlocks <= 0L || maxRoadGradePermille <= 0 || maxTrailGradePermille <= 0
                || maxAlternativeLengthPermille < 1000 || maxInterventionCells < 0
                || maxBridgeLengthBlocks <= 0 || maxUnsupportedBridgeSpanBlocks <= 0
                || maxUnsupportedBridgeSpanBlocks > maxBridgeLengthBlocks
                || maxBearingHeightDifferenceBlocks < 0 || minimumBridgeClearanceBlocks < 0
                || maxTunnelLengthBlocks <= 0 || maxTunnelGradePermille <= 0
                || minimumTunnelCoverBlocks < 0 || maxAcceptedCost <= 0L) {
            // All rules share this one message, so it does not say which field failed.
            throw new IllegalArgumentException("invalid engineering limits");
        }
    }
}
