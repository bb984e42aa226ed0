/*
 * Records the terminal accounting of one compile run: input counts, examined counts, prepared
 * counts, reserved and used work, the outcome, and five SHA-256 roots. The constructor rejects
 * negative counts, work above the reservation and examined or bound counts above their inputs, and
 * each root must pass CanonicalSha256.isSha256. rootSha256 hashes every component under a fixed
 * domain tag.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Complete ordered terminal accounting for the descriptive compiler. */
public record ViewpointBlockStateProbeReceipt(
        int inputIntents,
        int inputMaterialCells,
        int inputClearanceReservations,
        int intentsExamined,
        int materialCellsExamined,
        int clearanceReservationsExamined,
        int formsPrepared,
        int candidateReferences,
        int bindingsPrepared,
        long reservedWorkUnits,
        long workUnits,
        ViewpointBlockStateProbeFailure outcome,
        String materialPlanRootSha256,
        String paletteRootSha256,
        String limitsRootSha256,
        String requirementIndexRootSha256,
        String bindingIndexRootSha256) {
    /**
     * With 5 input intents, intentsExamined may be 0 to 5 and bindingsPrepared at most 5;
     * workUnits 40 with reservedWorkUnits 32 is rejected.
     */
    public ViewpointBlockStateProbeReceipt {
        if (inputIntents < 0
                || inputMaterialCells < 0
                || inputClearanceReservations < 0
                || intentsExamined < 0
                || materialCellsExamined < 0
                || clearanceReservationsExamined < 0
                || formsPrepared < 0
                || candidateReferences < 0
                || bindingsPrepared < 0
                || reservedWorkUnits < 0L
                || workUnits < 0L
                || workUnits > reservedWorkUnits
                || intentsExamined > inputIntents
                || materialCellsExamined > inputMaterialCells
                || clearanceReservationsExamined > inputClearanceReservations
                || bindingsPrepared > inputIntents) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_RECEIPT");
        }
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(materialPlanRootSha256);
        requireRoot(paletteRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(requirementIndexRootSha256);
        requireRoot(bindingIndexRootSha256);
    }

    public String rootSha256() {
        // Components are added in declaration order and the outcome by enum name, so renaming a
        // failure constant changes every receipt root.
        return new CanonicalSha256(
                        "dtc-road-network:viewpoint-block-state-probe-receipt:v1")
                .put(inputIntents)
                .put(inputMaterialCells)
                .put(inputClearanceReservations)
                .put(intentsExamined)
                .put(materialCellsExamined)
                .put(clearanceReservationsExamined)
                .put(formsPrepared)
                .put(candidateReferences)
                .put(bindingsPrepared)
                .put(reservedWorkUnits)
                .put(workUnits)
                .put(outcome.name())
                .put(materialPlanRootSha256)
                .put(paletteRootSha256)
                .put(limitsRootSha256)
                .put(requirementIndexRootSha256)
                .put(bindingIndexRootSha256)
                .finish();
    }

    /**
     * Always 0, matching the descriptive-only requirements, whose block-state and write flags are
     * all false.
     */
    public int exactBlockStatesResolved() {
        return 0;
    }

    public int blockWritesPrepared() {
        return 0;
    }

    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                    "INVALID_VIEWPOINT_BLOCK_STATE_PROBE_RECEIPT_ROOT");
        }
    }
}
