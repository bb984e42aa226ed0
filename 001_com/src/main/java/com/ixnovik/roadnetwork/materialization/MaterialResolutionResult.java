/*
 * Carries the outcome of a material resolution: a snapshot on success, or a failure code, an
 * optional unresolved slot and the count receipt. The constructor rejects contradictory
 * combinations.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

public record MaterialResolutionResult(Optional<MaterialPaletteSnapshot> snapshot,
    MaterialResolutionFailure failure,
    MaterialSlot unresolvedSlot,
    MaterialResolutionReceipt receipt) {
    public MaterialResolutionResult {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // A snapshot must be present exactly when the failure is NONE.
        if (snapshot.isPresent() != (failure == MaterialResolutionFailure.NONE)) {
            throw new IllegalArgumentException("CONTRADICTORY_MATERIAL_RESOLUTION_RESULT");
        }
        // An unresolved slot is required for the two unresolved failures and forbidden for every
        // other code.
        if ((failure == MaterialResolutionFailure.UNRESOLVED_ROLE
            || failure == MaterialResolutionFailure.UNRESOLVED_SLOT) != (unresolvedSlot != null)) {
            throw new IllegalArgumentException("CONTRADICTORY_UNRESOLVED_SLOT");
        }
    }

    public MaterialRole unresolvedRole() {
        return unresolvedSlot == null ? null : unresolvedSlot.role();
    }
}
