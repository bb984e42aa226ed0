/*
 * Records the counters and input roots of one roadside decoration planning run. The compact
 * constructor rejects negative counters, counters larger than the count they derive from, and any
 * root that CanonicalSha256.isSha256 does not accept. rootSha256 hashes every component in
 * declaration order, and the plan compares these values with its own recomputed counts and roots.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record RoadsideDecorationReceipt(
        RoadsideDecorationFailure outcome,
        int candidatesSubmitted,
        int candidatesExamined,
        int exclusionsSubmitted,
        int exclusionsExamined,
        int corridorCellOccurrences,
        int turnCellOccurrences,
        int protectionProbeChunks,
        int candidateHorizontalCells,
        int placementCellsPlanned,
        int placementCellsReserved,
        int placementsReserved,
        int chunksCompiled,
        long workUnits,
        String corridorSetRootSha256,
        String turnProfileSetRootSha256,
        String driveabilitySetRootSha256,
        String policyRootSha256,
        String limitsRootSha256,
        String exclusionIndexRootSha256,
        String placementIndexRootSha256) {
    public RoadsideDecorationReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Besides non-negativity, the counters must nest. Examined may not exceed submitted,
        // reserved placements may not exceed examined candidates, and distinct horizontal cells
        // and reserved cells may not exceed planned cells. For example, 10 candidates submitted
        // with 8 examined and 9 reserved throws.
        if (candidatesSubmitted < 0 || candidatesExamined < 0
                || exclusionsSubmitted < 0 || exclusionsExamined < 0
                || corridorCellOccurrences < 0 || turnCellOccurrences < 0
                || protectionProbeChunks < 0
                || candidateHorizontalCells < 0
                || placementCellsPlanned < 0
                || placementCellsReserved < 0
                || placementsReserved < 0 || chunksCompiled < 0 || workUnits < 0L
                || candidatesExamined > candidatesSubmitted
                || exclusionsExamined > exclusionsSubmitted
                || placementsReserved > candidatesExamined
                || candidateHorizontalCells > placementCellsPlanned
                || placementCellsReserved > placementCellsPlanned) {
            throw new IllegalArgumentException("invalid roadside decoration receipt counters");
        }
        // Each of the seven roots must pass the SHA-256 format check, otherwise construction
        // throws.
        for (String root : new String[]{corridorSetRootSha256, turnProfileSetRootSha256,
                driveabilitySetRootSha256, policyRootSha256, limitsRootSha256,
                exclusionIndexRootSha256, placementIndexRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid roadside decoration receipt root");
            }
        }
    }

    /**
     * The root is recomputed on every call. Its value depends on the order of these puts, and the
     * plan hashes it into its own root, so reordering or adding a component changes every plan
     * root as well.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                        "dtc-road-network:roadside-decoration-receipt:v3")
                .put(outcome.name())
                .put(candidatesSubmitted)
                .put(candidatesExamined)
                .put(exclusionsSubmitted)
                .put(exclusionsExamined)
                .put(corridorCellOccurrences)
                .put(turnCellOccurrences)
                .put(protectionProbeChunks)
                .put(candidateHorizontalCells)
                .put(placementCellsPlanned)
                .put(placementCellsReserved)
                .put(placementsReserved)
                .put(chunksCompiled)
                .put(workUnits)
                .put(corridorSetRootSha256)
                .put(turnProfileSetRootSha256)
                .put(driveabilitySetRootSha256)
                .put(policyRootSha256)
                .put(limitsRootSha256)
                .put(exclusionIndexRootSha256)
                .put(placementIndexRootSha256)
                .finish();
    }
}
