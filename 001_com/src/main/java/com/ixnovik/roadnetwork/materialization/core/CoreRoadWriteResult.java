/*
 * Pairs an optional plan with a failure code, a detail string and its receipts, and allows only
 * two shapes. An accepted result has a plan, failure NONE and empty detail. A rejected result has
 * no plan, a non-NONE failure and non-empty detail. When a plan is present, its receipts must
 * match the ones stored here.
 */
package com.ixnovik.roadnetwork.materialization.core;

import java.util.Objects;
import java.util.Optional;

/** Binary result retaining every fixed-order receipt. */
public record CoreRoadWriteResult(Optional<CoreRoadWritePlan> plan,
        CoreRoadWriteFailure failure, String detail,
        CoreRoadWriteReceipt receipt,
        Optional<CorePhysicalSignMergeReceipt> physicalSignReceipt) {
    /** Overload without a physical-sign receipt. */
    public CoreRoadWriteResult(Optional<CoreRoadWritePlan> plan,
            CoreRoadWriteFailure failure, String detail,
            CoreRoadWriteReceipt receipt) {
        // Supplies an empty physical-sign receipt, so an accepted plan built through this overload
        // must itself carry an empty one.
        this(plan, failure, detail, receipt, Optional.empty());
    }

    public CoreRoadWriteResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        String checkedDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(physicalSignReceipt, "physicalSignReceipt");
        // A plan is present exactly when failure is NONE.
        if (plan.isPresent() != (failure == CoreRoadWriteFailure.NONE)) {
            throw new IllegalArgumentException(
                    "contradictory core-road write result");
        }
        // Detail must be empty exactly when failure is NONE.
        if ((failure == CoreRoadWriteFailure.NONE) != checkedDetail.isEmpty()) {
            throw new IllegalArgumentException("invalid core-road write detail");
        }
        // The core receipt is compared by rootSha256 rather than record equality; the
        // physical-sign receipt is compared with Optional.equals.
        if (plan.isPresent() && (!plan.orElseThrow()
                .receipt().rootSha256().equals(receipt.rootSha256()) ||
                !plan.orElseThrow().physicalSignReceipt()
                        .equals(physicalSignReceipt))) {
            throw new IllegalArgumentException(
                    "core-road write result does not bind its receipts");
        }
    }

    /**
     * The constructor ties this to failure == NONE.
     */
    public boolean accepted() {
        return plan.isPresent();
    }
}
