/*
 * Records the counters, outcome and source roots of one batch turn-verification run, and refuses
 * any combination of them that cannot be consistent. The compact constructor checks the counter
 * ranges and how they nest, and requires every root to pass CanonicalSha256.isSha256. An accepted
 * NONE outcome must have examined and compiled every submitted route with no route failure.
 * rootSha256 then hashes every field in declaration order under a versioned domain tag, so
 * receipts with equal fields yield equal roots.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/// Deterministic accounting and roots for one route-batch turn verification.
public record VehicleTurnProfileSetReceipt(
        int routesSubmitted,
        int routesExamined,
        int profilesCompiled,
        int turnsVerified,
        int sweepCellsVerified,
        long sourceLookups,
        long preflightWorkUnits,
        long childWorkUnits,
        long workUnits,
        VehicleTurnProfileSetFailure outcome,
        VehicleTurnProfileFailure routeFailure,
        String corridorSetRootSha256,
        String surfacePlanRootSha256,
        String physicalPlanRootSha256,
        String policyRootSha256,
        String limitsRootSha256,
        String profileIndexRootSha256) {
    public VehicleTurnProfileSetReceipt {
        // The counters must nest, with examined at most submitted and compiled at most examined.
        // Turns are capped at 65536 and sweep cells at 1,000,000. workUnits must equal preflight
        // plus child exactly: 120 and 380 require 500. A sum that overflows to a negative value
        // can never match the non-negative total, so it is rejected.
        if (routesSubmitted < 0
                || routesExamined < 0
                || routesExamined > routesSubmitted
                || profilesCompiled < 0
                || profilesCompiled > routesExamined
                || turnsVerified < 0
                || turnsVerified > 65536
                || sweepCellsVerified < 0
                || sweepCellsVerified > 1000000
                || sourceLookups < 0L
                || preflightWorkUnits < 0L
                || childWorkUnits < 0L
                || workUnits < 0L
                || workUnits != preflightWorkUnits + childWorkUnits) {
            throw new IllegalArgumentException("invalid vehicle turn set counters");
        }
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(routeFailure, "routeFailure");
        requireRoot(corridorSetRootSha256);
        requireRoot(surfacePlanRootSha256);
        requireRoot(physicalPlanRootSha256);
        requireRoot(policyRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(profileIndexRootSha256);
        // Acceptance means nothing was skipped. With 7 routes submitted, examined and compiled
        // must both be 7.
        if (outcome == VehicleTurnProfileSetFailure.NONE
                && (routesExamined != routesSubmitted
                || profilesCompiled != routesSubmitted
                || routeFailure != VehicleTurnProfileFailure.NONE)) {
            throw new IllegalArgumentException("incomplete accepted vehicle turn set");
        }
        // A non-NONE route failure is allowed only with these five outcomes. Any other outcome,
        // NONE included, must carry VehicleTurnProfileFailure.NONE.
        if (outcome != VehicleTurnProfileSetFailure.ROUTE_PROFILE_REJECTED
                && outcome != VehicleTurnProfileSetFailure.TURN_BUDGET_EXCEEDED
                && outcome != VehicleTurnProfileSetFailure.SWEEP_CELL_BUDGET_EXCEEDED
                && outcome != VehicleTurnProfileSetFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED
                && outcome != VehicleTurnProfileSetFailure.WORK_BUDGET_EXCEEDED
                && routeFailure != VehicleTurnProfileFailure.NONE) {
            throw new IllegalArgumentException("unexpected route turn failure");
        }
    }

    public String rootSha256() {
        // The order of the puts is part of the hash. Enums enter by name, so reordering enum
        // constants leaves roots unchanged, but renaming one changes them.
        return new CanonicalSha256("dtc-road-network:vehicle-turn-profile-set-receipt:v1")
                .put(routesSubmitted)
                .put(routesExamined)
                .put(profilesCompiled)
                .put(turnsVerified)
                .put(sweepCellsVerified)
                .put(sourceLookups)
                .put(preflightWorkUnits)
                .put(childWorkUnits)
                .put(workUnits)
                .put(outcome.name())
                .put(routeFailure.name())
                .put(corridorSetRootSha256)
                .put(surfacePlanRootSha256)
                .put(physicalPlanRootSha256)
                .put(policyRootSha256)
                .put(limitsRootSha256)
                .put(profileIndexRootSha256)
                .finish();
    }

    /**
     * Applies the same format check to all six roots. It does not compare them with any source.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid vehicle turn set root");
        }
    }
}
