/*
 * Records the counters and five plan and policy roots of one turn-profile attempt. The constructor
 * rejects any combination that is out of range or that claims acceptance without complete work,
 * and rootSha256 hashes every field into a canonical root.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Work receipt for one turn-profile attempt. */
public record VehicleTurnProfileReceipt(
        int stationsSubmitted,
        int stationsExamined,
        int transitionsExamined,
        int turnsPlanned,
        int turnsVerified,
        int sweepCellsVerified,
        long sourceLookups,
        long workUnits,
        VehicleTurnProfileFailure outcome,
        String surfacePlanRootSha256,
        String physicalPlanRootSha256,
        String policyRootSha256,
        String limitsRootSha256,
        String turnIndexRootSha256
) {

    public VehicleTurnProfileReceipt {
        // Counters are non-negative and nested. Examined stations never exceed submitted ones, and
        // transitions never exceed examined minus one, or zero when nothing was examined. Verified
        // turns never exceed planned ones, and sweep cells stay within 1,000,000.
        if (stationsSubmitted < 0
                || stationsExamined < 0 || stationsExamined > stationsSubmitted
                || transitionsExamined < 0
                || transitionsExamined > Math.max(0, stationsExamined - 1)
                || turnsPlanned < 0
                || turnsVerified < 0 || turnsVerified > turnsPlanned
                || sweepCellsVerified < 0
                || sweepCellsVerified > 1_000_000
                || sourceLookups < 0 || workUnits < 0) {
            throw new IllegalArgumentException("invalid vehicle turn receipt counters");
        }
        Objects.requireNonNull(outcome, "outcome");
        // All five roots must pass CanonicalSha256.isSha256.
        for (String root : new String[] {
                surfacePlanRootSha256, physicalPlanRootSha256, policyRootSha256,
                limitsRootSha256, turnIndexRootSha256
        }) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid vehicle turn receipt root");
            }
        }
        // An accepted outcome requires complete work, while failed outcomes may stop early. For
        // example, with 5 stations submitted, all 5 must be examined, exactly 4 transitions
        // examined and every planned turn verified.
        if (outcome == VehicleTurnProfileFailure.NONE
                && (stationsExamined != stationsSubmitted
                || transitionsExamined != Math.max(0, stationsSubmitted - 1)
                || turnsVerified != turnsPlanned)) {
            throw new IllegalArgumentException("incomplete accepted vehicle turn receipt");
        }
    }

    /**
     * Hash order follows the component order, with the outcome hashed by enum name.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-turn-profile-receipt:v1")
                .put(stationsSubmitted)
                .put(stationsExamined)
                .put(transitionsExamined)
                .put(turnsPlanned)
                .put(turnsVerified)
                .put(sweepCellsVerified)
                .put(sourceLookups)
                .put(workUnits)
                .put(outcome.name())
                .put(surfacePlanRootSha256)
                .put(physicalPlanRootSha256)
                .put(policyRootSha256)
                .put(limitsRootSha256)
                .put(turnIndexRootSha256)
                .finish();
    }
}
