/*
 * Immutable record of one corridor-set verification: counters, both work parts, the set and route
 * outcomes, and five SHA-256 roots. The compact constructor rejects any mix of counters and
 * outcomes that one run could not produce. rootSha256 hashes every field in declaration order
 * under a fixed label.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Route-ordered aggregate proof-production receipt for vehicle driveability.
 *
 * <p>The index binds the accepted child proof roots in route order. Rejections
 * carry an unissued index root instead.</p>
 *
 * @param preflightWorkUnits route/budget preflight cost
 * @param childWorkUnits exact sum of completed child receipt work units
 * @param workUnits exact preflight plus child work
 */
public record VehicleDriveabilitySetReceipt(
    int routesSubmitted,
    int routesExamined,
    int proofsVerified,
    int stationsPlanned,
    int stationsExamined,
    int claimsPlanned,
    int claimsExamined,
    int transitionsExamined,
    int expectedSlotsExamined,
    int halfStepsExamined,
    long preflightWorkUnits,
    long childWorkUnits,
    long workUnits,
    VehicleDriveabilitySetFailure outcome,
    VehicleDriveabilityFailure routeFailure,
    String corridorSetRootSha256,
    String turnProfileSetRootSha256,
    String policyRootSha256,
    String limitsRootSha256,
    String proofIndexRootSha256
) {
    public VehicleDriveabilitySetReceipt {
        // Examined counts may not exceed planned or submitted counts, half-steps may not exceed
        // transitions, and workUnits must equal the exact sum of its parts; for example, 4
        // preflight units and 996 child units require workUnits of 1000.
        if (routesSubmitted < 0 || routesExamined < 0 || routesExamined > routesSubmitted
            || proofsVerified < 0 || proofsVerified > routesExamined || stationsPlanned < 0
            || stationsExamined < 0 || stationsExamined > stationsPlanned || claimsPlanned < 0
            || claimsExamined < 0 || claimsExamined > claimsPlanned || transitionsExamined < 0
            || expectedSlotsExamined < 0 || halfStepsExamined < 0 || halfStepsExamined > transitionsExamined
            || preflightWorkUnits < 0 || childWorkUnits < 0 || workUnits < 0
            || workUnits != preflightWorkUnits + childWorkUnits) {
            throw new IllegalArgumentException("invalid driveability set counters");
        }
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(routeFailure, "routeFailure");
        // Each of the five roots must pass CanonicalSha256.isSha256, including the index root of a
        // rejection.
        for (String root : new String[] {corridorSetRootSha256, turnProfileSetRootSha256,
            policyRootSha256, limitsRootSha256, proofIndexRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid driveability set root");
            }
        }
        // An accepted receipt must show every submitted route examined and proved and every
        // planned station and claim examined, with no route failure. Only route-rejection and
        // work-budget outcomes may carry a route failure; every other failure must pass NONE.
        if (outcome == VehicleDriveabilitySetFailure.NONE) {
            if (routesExamined != routesSubmitted || proofsVerified != routesSubmitted
                || stationsExamined != stationsPlanned || claimsExamined != claimsPlanned
                || routeFailure != VehicleDriveabilityFailure.NONE) {
                throw new IllegalArgumentException("incomplete accepted driveability set");
            }
        } else if (outcome == VehicleDriveabilitySetFailure.ROUTE_VERIFICATION_REJECTED
            || outcome == VehicleDriveabilitySetFailure.WORK_BUDGET_EXCEEDED) {
            // These outcomes may carry any route failure.
        } else if (routeFailure != VehicleDriveabilityFailure.NONE) {
            throw new IllegalArgumentException("unexpected route driveability failure");
        }
    }

    /** Canonical digest over every receipt field. */
    public String rootSha256() {
        // Field order in this chain is part of the digest, so reordering any put changes every
        // receipt root.
        return new CanonicalSha256("dtc-road-network:vehicle-driveability-set-receipt:v1")
            .put(routesSubmitted).put(routesExamined).put(proofsVerified).put(stationsPlanned)
            .put(stationsExamined).put(claimsPlanned).put(claimsExamined).put(transitionsExamined)
            .put(expectedSlotsExamined).put(halfStepsExamined).put(preflightWorkUnits)
            .put(childWorkUnits).put(workUnits).put(outcome.name()).put(routeFailure.name())
            .put(corridorSetRootSha256).put(turnProfileSetRootSha256).put(policyRootSha256)
            .put(limitsRootSha256).put(proofIndexRootSha256).finish();
    }
}
