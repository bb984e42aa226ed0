/*
 * Holds the counts and work units from one viewpoint/access structure compile and checks them on
 * construction. A receipt that exists has non-negative fields and consistent arithmetic between
 * them. rootSha256 hashes every field, in declared order, under a fixed domain tag.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointAccessStructureReceipt(
        int submittedSelections,
        int submittedReferences,
        int decodedAccessPlans,
        int unitsCompiled,
        int platformClaims,
        int pedestrianClaims,
        int vehicleClaims,
        int activeClaims,
        int transitionResolutions,
        int clippedClaims,
        int uniqueCells,
        int chunksCompiled,
        long reservedWorkUnits,
        long workUnits,
        String limitsRootSha256) {
    public ViewpointAccessStructureReceipt {
        // Every count must be zero or more, work spent may not exceed the reservation, and the
        // limits root must pass CanonicalSha256.isSha256; any breach throws
        // IllegalArgumentException before the cross-field checks run.
        if (submittedSelections < 0
                || submittedReferences < 0
                || decodedAccessPlans < 0
                || unitsCompiled < 0
                || platformClaims < 0
                || pedestrianClaims < 0
                || vehicleClaims < 0
                || activeClaims < 0
                || transitionResolutions < 0
                || clippedClaims < 0
                || uniqueCells < 0
                || chunksCompiled < 0
                || reservedWorkUnits < 0
                || workUnits < 0
                || workUnits > reservedWorkUnits
                || !CanonicalSha256.isSha256(limitsRootSha256)) {
            throw new IllegalArgumentException("invalid viewpoint/access structure receipt");
        }
        // The addExact calls add ints, so a sum past Integer.MAX_VALUE throws ArithmeticException
        // rather than IllegalArgumentException, even though the result is stored in a long.
        long sourceTotal = Math.addExact(
                platformClaims,
                Math.addExact(pedestrianClaims, vehicleClaims));
        // Active claims must equal source claims minus clipped ones: 3 platform + 4 pedestrian + 2
        // vehicle gives 9, and 2 clipped requires exactly 7 active. Clipping cannot exceed
        // transition resolutions, active claims must cover at least uniqueCells, and compiled
        // units cannot exceed submitted selections.
        if (activeClaims > sourceTotal
                || clippedClaims > transitionResolutions
                || activeClaims != Math.subtractExact(sourceTotal, clippedClaims)
                || activeClaims < uniqueCells
                || unitsCompiled > submittedSelections) {
            throw new IllegalArgumentException("inconsistent viewpoint/access structure receipt");
        }
    }

    /**
     * This is the same sum the constructor checked, so it cannot overflow on a constructed
     * receipt.
     */
    public int sourceClaims() {
        return Math.addExact(
                platformClaims,
                Math.addExact(pedestrianClaims, vehicleClaims));
    }

    /**
     * The hash depends on the order of the put calls, so reordering, adding or dropping a field
     * changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-access-structure-receipt:v1")
                .put(submittedSelections)
                .put(submittedReferences)
                .put(decodedAccessPlans)
                .put(unitsCompiled)
                .put(platformClaims)
                .put(pedestrianClaims)
                .put(vehicleClaims)
                .put(activeClaims)
                .put(transitionResolutions)
                .put(clippedClaims)
                .put(uniqueCells)
                .put(chunksCompiled)
                .put(reservedWorkUnits)
                .put(workUnits)
                .put(limitsRootSha256)
                .finish();
    }
}
