/*
 * An immutable record of what one bound coarse-engineering attempt consumed and produced: edge,
 * input, terrain-cell and crossing-evidence counts, work units, world and chunk access counters,
 * and the SHA-256 roots of the scope, topology, inputs, limits, policy and processed prefix. The
 * compact constructor rejects any receipt whose counters break the funnel ordering or whose roots
 * are not SHA-256 strings. A receipt with outcome NONE must also show that every submitted edge
 * went through every stage. rootSha256 folds all components into one domain-tagged digest so the
 * receipt can be referenced by a single value.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Resource receipt for one bound coarse engineering attempt. */
public record GenerationBoundCoarseEngineeringReceipt(
        GenerationBoundCoarseEngineeringFailure outcome,
        int topologyEdgesSubmitted,
        int inputsSubmitted,
        int inputsExamined,
        int edgesPreflighted,
        long terrainCellsSubmitted,
        long terrainCellsExamined,
        long crossingEvidenceSubmitted,
        long crossingEvidenceExamined,
        int corridorsPlanned,
        int candidatesAdapted,
        int decisionsAccepted,
        long reservedWorkUnits,
        long workUnits,
        int worldAccesses,
        int chunkLoads,
        int chunkTickets,
        String scopeRootSha256,
        String topologyRootSha256,
        String inputSetRootSha256,
        String corridorLimitsRootSha256,
        String engineeringPolicyRootSha256,
        String adapterLimitsRootSha256,
        String processedPrefixRootSha256) {
    /**
     * Counters must be non-negative, and each "examined" count must not exceed its "submitted"
     * count. Edges narrow in order: topologyEdgesSubmitted >= edgesPreflighted >= corridorsPlanned
     * >= candidatesAdapted >= decisionsAccepted. workUnits must stay within reservedWorkUnits, and
     * the world, chunk-load and chunk-ticket counters must be exactly zero, so any receipt
     * recording such access fails here.
     */
    public GenerationBoundCoarseEngineeringReceipt {
        if (outcome == null
                || topologyEdgesSubmitted < 0
                || inputsSubmitted < 0
                || inputsExamined < 0 || inputsExamined > inputsSubmitted
                || edgesPreflighted < 0 || edgesPreflighted > topologyEdgesSubmitted
                || terrainCellsSubmitted < 0
                || terrainCellsExamined < 0 || terrainCellsExamined > terrainCellsSubmitted
                || crossingEvidenceSubmitted < 0
                || crossingEvidenceExamined < 0
                        || crossingEvidenceExamined > crossingEvidenceSubmitted
                || corridorsPlanned < 0 || corridorsPlanned > edgesPreflighted
                || candidatesAdapted < 0 || candidatesAdapted > corridorsPlanned
                || decisionsAccepted < 0 || decisionsAccepted > candidatesAdapted
                || reservedWorkUnits < 0
                || workUnits < 0 || workUnits > reservedWorkUnits
                || worldAccesses != 0 || chunkLoads != 0 || chunkTickets != 0) {
            throw new IllegalArgumentException("INVALID_BOUND_COARSE_ENGINEERING_RECEIPT");
        }
        // Roots are checked only after the counters pass, and the exception names the first
        // malformed root field in this order.
        requireRoot(scopeRootSha256, "scopeRootSha256");
        requireRoot(topologyRootSha256, "topologyRootSha256");
        requireRoot(inputSetRootSha256, "inputSetRootSha256");
        requireRoot(corridorLimitsRootSha256, "corridorLimitsRootSha256");
        requireRoot(engineeringPolicyRootSha256, "engineeringPolicyRootSha256");
        requireRoot(adapterLimitsRootSha256, "adapterLimitsRootSha256");
        requireRoot(processedPrefixRootSha256, "processedPrefixRootSha256");
        // An accepted outcome needs full coverage with no skipped edge. For example, 3 topology
        // edges require 3 inputs submitted and examined, 3 preflighted, 3 planned, 3 adapted and 3
        // accepted, with all terrain cells and crossing evidence examined. Zero edges can never be
        // accepted.
        if (outcome == GenerationBoundCoarseEngineeringFailure.NONE
                && (topologyEdgesSubmitted == 0
                || inputsSubmitted != topologyEdgesSubmitted
                || inputsExamined != inputsSubmitted
                || edgesPreflighted != topologyEdgesSubmitted
                || terrainCellsExamined != terrainCellsSubmitted
                || crossingEvidenceExamined != crossingEvidenceSubmitted
                || corridorsPlanned != topologyEdgesSubmitted
                || candidatesAdapted != topologyEdgesSubmitted
                || decisionsAccepted != topologyEdgesSubmitted)) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_ACCEPTED_BOUND_ENGINEERING_RECEIPT");
        }
    }

    /**
     * Fields are hashed in declaration order under a versioned domain tag, with the outcome taken
     * by enum name. Reordering, adding or renaming a component changes every receipt root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                        "dtc-road-network:generation-bound-coarse-engineering-receipt:v1")
                .put(outcome.name())
                .put(topologyEdgesSubmitted)
                .put(inputsSubmitted)
                .put(inputsExamined)
                .put(edgesPreflighted)
                .put(terrainCellsSubmitted)
                .put(terrainCellsExamined)
                .put(crossingEvidenceSubmitted)
                .put(crossingEvidenceExamined)
                .put(corridorsPlanned)
                .put(candidatesAdapted)
                .put(decisionsAccepted)
                .put(reservedWorkUnits)
                .put(workUnits)
                .put(worldAccesses)
                .put(chunkLoads)
                .put(chunkTickets)
                .put(scopeRootSha256)
                .put(topologyRootSha256)
                .put(inputSetRootSha256)
                .put(corridorLimitsRootSha256)
                .put(engineeringPolicyRootSha256)
                .put(adapterLimitsRootSha256)
                .put(processedPrefixRootSha256)
                .finish();
    }

    /**
     * Shared by all seven root fields; the field name is appended to the error code so a caller
     * can tell which root was malformed.
     */
    private static void requireRoot(String value, String field) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_BOUND_ENGINEERING_ROOT:" + field);
        }
    }
}
