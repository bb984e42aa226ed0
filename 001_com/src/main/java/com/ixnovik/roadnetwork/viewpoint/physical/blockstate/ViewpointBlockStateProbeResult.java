/*
 * Holds the outcome of one compile call: an optional prepared demand, a failure code, a detail
 * string and the terminal receipt. The constructor rejects a demand present with a failure other
 * than NONE or absent with NONE, a receipt outcome differing from the failure, a blank or
 * over-512-character detail, and a demand whose receipt is not this same receipt instance.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import java.util.Objects;
import java.util.Optional;

/** Fail-closed result; an accepted prepared demand is descriptive only. */
public record ViewpointBlockStateProbeResult(
        Optional<PreparedViewpointBlockStateProbeDemand> demand,
        ViewpointBlockStateProbeFailure failure,
        String detail,
        ViewpointBlockStateProbeReceipt receipt) {
    public ViewpointBlockStateProbeResult {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        if (detail == null || detail.isBlank() || detail.length() > 512
                || demand.isPresent() != (failure == ViewpointBlockStateProbeFailure.NONE)
                || receipt.outcome() != failure
                || (demand.isPresent()
                        && demand.orElseThrow().receipt() != receipt)) {
            throw new IllegalArgumentException(
                    "CONTRADICTORY_VIEWPOINT_BLOCK_STATE_PROBE_RESULT");
        }
    }
}
