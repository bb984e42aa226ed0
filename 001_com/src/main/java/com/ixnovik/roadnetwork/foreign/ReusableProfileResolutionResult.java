/*
 * Models a reusable profile resolution outcome as either an accepted resolved profile or a
 * rejection, and both expose a receipt. Accepted takes its receipt from the resolved profile,
 * while Rejected carries its own receipt.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;

public sealed interface ReusableProfileResolutionResult
        permits ReusableProfileResolutionResult.Accepted,
        ReusableProfileResolutionResult.Rejected {
    ReusableProfileResolutionReceipt receipt();

    record Accepted(ResolvedReusableStructureProfile capability)
            implements ReusableProfileResolutionResult {
        public Accepted {
            Objects.requireNonNull(capability, "capability");
        }

        @Override
        public ReusableProfileResolutionReceipt receipt() {
            return capability.receipt();
        }
    }

    record Rejected(
            ReusableProfileResolutionFailure failure,
            String detail,
            ReusableProfileResolutionReceipt receipt
    ) implements ReusableProfileResolutionResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection can't use NONE, and its receipt must record the same failure: a Rejected
            // with WORK_BUDGET_EXCEEDED needs a receipt whose outcome is WORK_BUDGET_EXCEEDED, or
            // construction throws.
            if (failure == ReusableProfileResolutionFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException(
                        "INVALID_REUSABLE_PROFILE_REJECTION");
            }
        }
    }
}
