/*
 * Immutable tally of counts from a viewpoint material intent pass, checked for consistency when
 * built and reducible to one SHA-256 root. The constructor rejects impossible combinations, and
 * rootSha256 hashes every field in a fixed order under a versioned domain label, so equal receipts
 * yield equal roots.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record ViewpointMaterialIntentReceipt(int inputIntents,
        int inputSourceMaterials, int inputActiveSourceMaterials,
        int inputTransitions, int inputChunks, int sourceMaterialsDerived,
        int activeSourceMaterialsAttested, int transitionIntents,
        int outputIntents, int materialCells, int clearanceReservations,
        int fullCubeCells, int stairCells, int guardCells, int outputChunks,
        long reservedWorkUnits, long workUnits, String limitsRootSha256) {
    /**
     * Every count must be non-negative, work may not exceed its reservation, and each derived
     * count is capped by its input. Sums are widened to long so large ints cannot overflow past
     * the check. Example: 3 material cells plus 2 clearance reservations against 4 output intents
     * gives 5 > 4 and throws.
     */
    public ViewpointMaterialIntentReceipt {
        if (inputIntents < 0 || inputSourceMaterials < 0
                || inputActiveSourceMaterials < 0 || inputTransitions < 0
                || inputChunks < 0 || sourceMaterialsDerived < 0
                || activeSourceMaterialsAttested < 0
                || transitionIntents < 0 || outputIntents < 0
                || materialCells < 0 || clearanceReservations < 0
                || fullCubeCells < 0 || stairCells < 0 || guardCells < 0
                || outputChunks < 0 || reservedWorkUnits < 0L
                || workUnits < 0L || workUnits > reservedWorkUnits
                || sourceMaterialsDerived > inputSourceMaterials
                || activeSourceMaterialsAttested
                > inputActiveSourceMaterials
                || transitionIntents > inputTransitions
                || outputIntents > inputIntents
                || (long) materialCells + clearanceReservations > outputIntents
                || (long) fullCubeCells + stairCells + guardCells > materialCells
                || !CanonicalSha256.isSha256(limitsRootSha256)) {
            throw new IllegalArgumentException(
                    "invalid viewpoint material intent receipt");
        }
    }

    /**
     * Fixed at zero; no field records exact block states.
     */
    public int exactBlockStatesResolved() {
        return 0;
    }

    public int exactWritesResolved() {
        return 0;
    }

    /**
     * The put order fixes the digest, so reordering or adding fields changes every root. The two
     * literal zeros sit where exact-resolution counts would go.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-material-intent-receipt:v1")
                .put(inputIntents).put(inputSourceMaterials)
                .put(inputActiveSourceMaterials).put(inputTransitions)
                .put(inputChunks).put(sourceMaterialsDerived)
                .put(activeSourceMaterialsAttested)
                .put(transitionIntents).put(outputIntents)
                .put(materialCells).put(clearanceReservations)
                .put(fullCubeCells).put(stairCells).put(guardCells)
                .put(outputChunks).put(reservedWorkUnits).put(workUnits)
                .put(0L).put(0L).put(limitsRootSha256).finish();
    }
}
