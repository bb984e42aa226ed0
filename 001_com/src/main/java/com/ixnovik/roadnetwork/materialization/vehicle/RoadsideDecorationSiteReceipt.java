/*
 * Records the counters and source digests from one decoration-site preparation run, together with
 * its outcome. The constructor enforces ordering between the counters and the format of every
 * digest. It requires a complete run only when the outcome is NONE. The root is recomputed on each
 * rootSha256 call rather than stored.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record RoadsideDecorationSiteReceipt(
        RoadsideDecorationSiteFailure outcome,
        int placementsSubmitted,
        int placementsExamined,
        int placementCellsSubmitted,
        int placementCellsExamined,
        int footprintCellsPrepared,
        int requirementsPrepared,
        int purposeAssignmentsPrepared,
        int uniqueCellsPrepared,
        int chunksPrepared,
        long workUnits,
        String decorationPlanRootSha256,
        String decorationReceiptRootSha256,
        String corridorSetRootSha256,
        String turnProfileSetRootSha256,
        String driveabilitySetRootSha256,
        String exclusionIndexRootSha256,
        String placementIndexRootSha256,
        String sourceChunkIndexRootSha256,
        String decorationPolicyRootSha256,
        String decorationLimitsRootSha256,
        String siteLimitsRootSha256,
        String chunkIndexRootSha256
) {
    public static final int FORMAT_VERSION = 1;

    public RoadsideDecorationSiteReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Counters must keep this chain: examined ≤ submitted, footprint cells ≤ placement cells
        // examined, unique cells ≤ requirements, and chunks ≤ unique cells. Purpose assignments
        // must be at least the requirement count.
        if (placementsSubmitted < 0
                || placementsExamined < 0
                || placementsExamined > placementsSubmitted
                || placementCellsSubmitted < 0
                || placementCellsExamined < 0
                || placementCellsExamined > placementCellsSubmitted
                || footprintCellsPrepared < 0
                || footprintCellsPrepared > placementCellsExamined
                || requirementsPrepared < 0
                || purposeAssignmentsPrepared < requirementsPrepared
                || uniqueCellsPrepared < 0
                || uniqueCellsPrepared > requirementsPrepared
                || chunksPrepared < 0
                || chunksPrepared > uniqueCellsPrepared
                || workUnits < 0L) {
            throw new IllegalArgumentException("invalid roadside decoration site receipt counters");
        }
        // All twelve digest fields must pass isSha256, whatever the outcome.
        for (String root : new String[] {
                decorationPlanRootSha256, decorationReceiptRootSha256, corridorSetRootSha256, turnProfileSetRootSha256,
                driveabilitySetRootSha256, exclusionIndexRootSha256, placementIndexRootSha256,
                sourceChunkIndexRootSha256, decorationPolicyRootSha256, decorationLimitsRootSha256,
                siteLimitsRootSha256, chunkIndexRootSha256
        }) {
            if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid roadside decoration site receipt root");
        }
        // A run is complete when every placement and cell was examined and requirements equal
        // placement cells plus footprint cells. For example, 100 placement cells plus 40 footprint
        // cells must give 140 requirements. Chunks must also be zero exactly when requirements are
        // zero. addExact throws ArithmeticException instead of wrapping on int overflow.
        boolean complete = placementsExamined == placementsSubmitted
                && placementCellsExamined == placementCellsSubmitted
                && requirementsPrepared == Math.addExact(placementCellsSubmitted, footprintCellsPrepared)
                && (requirementsPrepared == 0) == (chunksPrepared == 0);
        // Only an accepted outcome must be complete; a failure outcome may carry the partial
        // counts of a run that stopped early.
        if (outcome == RoadsideDecorationSiteFailure.NONE && !complete) {
            throw new IllegalArgumentException("incomplete accepted roadside decoration site receipt");
        }
    }

    /**
     * Hashes FORMAT_VERSION and the limits BUDGET_VERSION, then the outcome name, counters and
     * digests, in fixed order. Changing the order or either version changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:roadside-decoration-site-receipt:v1")
                .put(FORMAT_VERSION).put(RoadsideDecorationSiteLimits.BUDGET_VERSION).put(outcome.name())
                .put(placementsSubmitted).put(placementsExamined).put(placementCellsSubmitted)
                .put(placementCellsExamined).put(footprintCellsPrepared).put(requirementsPrepared)
                .put(purposeAssignmentsPrepared).put(uniqueCellsPrepared).put(chunksPrepared).put(workUnits)
                .put(decorationPlanRootSha256).put(decorationReceiptRootSha256).put(corridorSetRootSha256)
                .put(turnProfileSetRootSha256).put(driveabilitySetRootSha256).put(exclusionIndexRootSha256)
                .put(placementIndexRootSha256).put(sourceChunkIndexRootSha256).put(decorationPolicyRootSha256)
                .put(decorationLimitsRootSha256).put(siteLimitsRootSha256).put(chunkIndexRootSha256)
                .finish();
    }
}
