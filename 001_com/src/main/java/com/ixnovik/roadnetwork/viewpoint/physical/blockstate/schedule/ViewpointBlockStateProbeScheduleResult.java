/*
 * Pairs an optional schedule with its failure code, a short detail and the receipt, and the
 * constructor rejects any combination in which the schedule's presence, the failure code and the
 * receipt outcome disagree.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import java.util.Objects;
import java.util.Optional;

/** Exactly one of an accepted side-effect-free schedule or a fully accounted stable rejection. */
public record ViewpointBlockStateProbeScheduleResult(
    Optional<PreparedViewpointBlockStateProbeSchedule> schedule,
    ViewpointBlockStateProbeScheduleFailure failure,
    String detail,
    ViewpointBlockStateProbeScheduleReceipt receipt
) {
    /**
     * Schedule present exactly when failure is NONE. The receipt's outcome must equal failure, and
     * a present schedule must hold this same receipt instance (reference comparison). The detail
     * must be non-blank and at most 512 characters.
     */
    public ViewpointBlockStateProbeScheduleResult {
        final Optional<PreparedViewpointBlockStateProbeSchedule> optionalSchedule =
            Objects.requireNonNull(schedule, "schedule");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        if (
            detail == null
            || detail.isBlank()
            || detail.length() > 512
            || optionalSchedule.isPresent()
                != (failure == ViewpointBlockStateProbeScheduleFailure.NONE)
            || receipt.outcome() != failure
            || (optionalSchedule.isPresent()
                && optionalSchedule.orElseThrow().receipt() != receipt)
        ) {
            throw new IllegalArgumentException(
                "CONTRADICTORY_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_RESULT"
            );
        }
    }
}
